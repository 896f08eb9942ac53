package com.calnelor.ultraman.adapter.elasticsearch.utils;

import com.calnelor.ultraman.sdk.core.datasource.route.dynamic.config.DynamicConfig;

import java.util.Locale;

/**
 * Tenant-aware index names. A tenant that the dynamic config isolates gets its code in front of
 * the name; every other tenant shares the plain name. Names are lower case, as Elasticsearch
 * requires.
 */
public class DynamicConfigUtils {

    /**
     * Index name of an entity class, e.g. "app_order", or "t1_app_order" for isolated tenant t1.
     */
    public static String insulateTenant(DynamicConfig dynamicConfig, String tenant, String entityCode, String appCode) {
        return insulateTenant(dynamicConfig, tenant, appCode).concat("_").concat(entityCode).toLowerCase(Locale.ROOT);
    }

    /**
     * Index prefix of an app, e.g. "app", or "t1_app" for isolated tenant t1.
     */
    public static String insulateTenant(DynamicConfig dynamicConfig, String tenant, String appCode) {
        if (tenant != null && dynamicConfig != null && dynamicConfig.getIsolatedTenants().contains(tenant)) {
            return tenant.concat("_").concat(appCode).toLowerCase(Locale.ROOT);
        }
        return appCode.toLowerCase(Locale.ROOT);
    }
}
