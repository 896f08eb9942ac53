// Stand-in for the host SDK: a plain entity field.
package com.calnelor.ultraman.metadata.entity;

import lombok.Builder;

/**
 * Plain entity field; without a config it gets one with no fuzzy type.
 */
@Builder
public class EntityField implements IEntityField {

    private final String name;

    private final FieldType type;

    @Builder.Default
    private final FieldConfig config = new FieldConfig();

    @Override
    public String name() {
        return name;
    }

    @Override
    public FieldType type() {
        return type;
    }

    @Override
    public FieldConfig config() {
        return config;
    }
}
