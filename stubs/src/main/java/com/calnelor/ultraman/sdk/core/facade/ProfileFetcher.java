// Stand-in for the host SDK: reads the current tenant profile from the context.
package com.calnelor.ultraman.sdk.core.facade;

import com.calnelor.tech.base.core.context.ContextKeys;

import java.util.Map;

/**
 * The profile is the context's tenant code.
 */
public class ProfileFetcher {

    /**
     * The tenant code in the context, or "" (no tenant) when absent.
     */
    public String getProfile(Map<String, Object> context) {
        Object tenant = context.get(ContextKeys.StringKeys.TENANTCODE_KEY.name());
        return tenant == null ? "" : tenant.toString();
    }
}
