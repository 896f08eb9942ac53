package com.calnelor.ultraman.adapter.elasticsearch.service.constant;

/**
 * Period of a segmented index. The rule name is the index-name suffix, e.g.
 * "<base>_2024_year" or "<base>_2024_2_quarter".
 */
public enum SegmentIndexRule {

    QUARTER("quarter"),

    YEAR("year");

    private final String segmentRuleName;

    SegmentIndexRule(String segmentRuleName) {
        this.segmentRuleName = segmentRuleName;
    }

    public String getSegmentRuleName() {
        return segmentRuleName;
    }
}
