// Stand-in for the host SDK: the dynamic routing and tenant configuration.
package com.calnelor.ultraman.sdk.core.datasource.route.dynamic.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * Index routing (profile/tenant to index data source name) and the tenants whose index names get
 * their tenant code in front.
 */
@Data
public class DynamicConfig {

    private Map<String, String> indexRouting = new HashMap<>();

    private Set<String> isolatedTenants = new HashSet<>();
}
