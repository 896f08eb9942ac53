// Stand-in for the host SDK: the metadata runtime engine, only handed on by this project.
package com.calnelor.metadata.schema.runtime;

/**
 * Metadata runtime engine. This project only passes it on, so it has no members.
 */
public class MetadataEngine {
}
