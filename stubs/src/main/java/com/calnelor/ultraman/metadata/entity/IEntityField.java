// Stand-in for the host SDK: the metadata of an entity field.
package com.calnelor.ultraman.metadata.entity;

/**
 * Entity field metadata.
 */
public interface IEntityField {

    String name();

    FieldType type();

    FieldConfig config();
}
