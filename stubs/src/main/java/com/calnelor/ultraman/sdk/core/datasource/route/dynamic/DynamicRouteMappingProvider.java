// Stand-in for the host SDK: the route mapping taken from the dynamic config.
package com.calnelor.ultraman.sdk.core.datasource.route.dynamic;

import java.util.Map;

/**
 * Route mapping from the dynamic config's index routing (profile to data source name).
 */
public class DynamicRouteMappingProvider implements RouteMappingProvider {

    private final Map<String, String> indexRouting;

    public DynamicRouteMappingProvider(Map<String, String> indexRouting) {
        this.indexRouting = indexRouting;
    }

    @Override
    public String route(String profile) {
        return indexRouting.get(profile);
    }
}
