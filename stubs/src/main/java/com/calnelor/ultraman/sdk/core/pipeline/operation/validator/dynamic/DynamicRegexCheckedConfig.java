// Stand-in for the host SDK: the per-tenant registry of regex (date format) validators.
package com.calnelor.ultraman.sdk.core.pipeline.operation.validator.dynamic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * One regex-check validator per tenant.
 */
public class DynamicRegexCheckedConfig {

    private final Map<String, Object> tenants = new ConcurrentHashMap<>();

    /**
     * The tenant's validator, created with the factory when there is none yet.
     */
    public Object buildTenant(String tenant, Function<String, ?> factory) {
        return tenants.computeIfAbsent(tenant, factory);
    }

    /**
     * The tenant's validator, or null.
     */
    public Object getTenant(String tenant) {
        return tenants.get(tenant);
    }
}
