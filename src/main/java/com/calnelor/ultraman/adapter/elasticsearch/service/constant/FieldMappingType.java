package com.calnelor.ultraman.adapter.elasticsearch.service.constant;

/**
 * Values written into Elasticsearch mappings: the field types, and the analyzer used for text
 * fields.
 */
public enum FieldMappingType {

    TEXT("text"),

    KEYWORD("keyword"),

    LONG("long"),

    DOUBLE("double"),

    BOOLEAN("boolean"),

    SETANALYZER_IK_SMART("ik_smart");

    private final String type;

    FieldMappingType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
