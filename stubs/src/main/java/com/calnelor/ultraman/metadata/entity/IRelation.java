// Stand-in for the host SDK: a relation from an entity class to another class.
package com.calnelor.ultraman.metadata.entity;

/**
 * Relation to another entity class; the relation type is e.g. "TO_ONE".
 */
public interface IRelation {

    String getName();

    long getEntityClassId();

    String getRelationType();
}
