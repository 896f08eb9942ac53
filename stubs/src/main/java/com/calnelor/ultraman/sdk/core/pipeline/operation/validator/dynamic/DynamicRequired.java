// Stand-in for the host SDK: a tenant's required-field validator.
package com.calnelor.ultraman.sdk.core.pipeline.operation.validator.dynamic;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * The fields each entity class requires for one tenant.
 */
public class DynamicRequired {

    @Getter
    private final String tenant;

    private final Map<String, Set<String>> required = new ConcurrentHashMap<>();

    public DynamicRequired(String tenant) {
        this.tenant = tenant;
    }

    public void addRequired(String entityCode, String fieldName) {
        required.computeIfAbsent(entityCode, k -> ConcurrentHashMap.newKeySet()).add(fieldName);
    }

    public boolean isRequired(String entityCode, String fieldName) {
        Set<String> fields = required.get(entityCode);
        return fields != null && fields.contains(fieldName);
    }
}
