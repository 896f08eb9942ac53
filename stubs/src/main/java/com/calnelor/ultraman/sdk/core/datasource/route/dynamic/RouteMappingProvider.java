// Stand-in for the host SDK: the profile to data source mapping.
package com.calnelor.ultraman.sdk.core.datasource.route.dynamic;

/**
 * Maps a profile to a data source name.
 */
public interface RouteMappingProvider {

    /**
     * Name of the data source for the profile, or null when none is mapped.
     */
    String route(String profile);
}
