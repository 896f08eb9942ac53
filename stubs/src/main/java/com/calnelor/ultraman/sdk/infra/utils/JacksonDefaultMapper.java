// Stand-in for the host SDK: the shared Jackson ObjectMapper.
package com.calnelor.ultraman.sdk.infra.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shared ObjectMapper.
 */
public class JacksonDefaultMapper {

    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JacksonDefaultMapper() {
    }
}
