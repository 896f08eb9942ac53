// Stand-in for the host SDK: the data types of entity fields.
package com.calnelor.ultraman.metadata.entity;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Entity field data types; STRINGS is a multi-value string.
 */
public enum FieldType {
    ENUM(String.class),
    STRING(String.class),
    BOOLEAN(Boolean.class),
    LONG(Long.class),
    DATETIME(Long.class),
    DECIMAL(BigDecimal.class),
    STRINGS(String.class);

    private final Class<?> javaType;

    FieldType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /**
     * The lower-case name, e.g. "string".
     */
    public String getType() {
        return name().toLowerCase(Locale.ROOT);
    }
}
