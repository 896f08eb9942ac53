package com.calnelor.ultraman.adapter.elasticsearch;

/**
 * Names with a fixed meaning in Elasticsearch projections.
 */
public class ElasticsearchConstants {

    /**
     * True when the projected name stands for the whole document rather than one field.
     */
    public static boolean isSelectAll(String name) {
        return "_MAP".equals(name);
    }
}
