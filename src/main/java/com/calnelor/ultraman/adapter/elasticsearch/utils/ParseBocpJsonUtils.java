/*
 * Parses a setting string into BocpElasticsearchConfiguration with one shared static ObjectMapper.
 * Jackson's parse and binding errors become IllegalArgumentException, with the original kept as
 * the cause.
 */
package com.calnelor.ultraman.adapter.elasticsearch.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calnelor.ultraman.adapter.elasticsearch.config.BocpElasticsearchConfiguration;

/**
 * Reads the JSON of an sdk20 SDK setting into the Elasticsearch sync configuration.
 */
public class ParseBocpJsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * getOriginalMessage leaves out Jackson's location suffix, so the message holds only the
     * parser's own description.
     */
    public static BocpElasticsearchConfiguration parseBocpJson(String setting) {
        try {
            return MAPPER.readValue(setting, BocpElasticsearchConfiguration.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("sdk20 setting is not a valid elasticsearch configuration: " + e.getOriginalMessage(), e);
        }
    }
}
