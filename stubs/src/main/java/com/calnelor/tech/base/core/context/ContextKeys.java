// Stand-in for the host SDK: the keys of the request context.
package com.calnelor.tech.base.core.context;

/**
 * Keys of the request context held by {@link ContextService}.
 */
public class ContextKeys {

    /**
     * Keys whose values are strings.
     */
    public enum StringKeys {
        TENANTCODE_KEY
    }
}
