package com.calnelor.ultraman.adapter.elasticsearch.service.constant;

/**
 * Type of a segment field's value: epoch milliseconds (BIGINT) or a date string (STRING).
 */
public enum SegmentFieldType {

    STRING,

    BIGINT
}
