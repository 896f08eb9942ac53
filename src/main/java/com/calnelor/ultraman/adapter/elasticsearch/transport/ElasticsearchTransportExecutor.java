/*
 * Maps a profile to a client on each call and caches nothing. It reads the package's index data
 * sources and the route mapping fresh every time. Fallbacks are tried in order, and an error is
 * thrown only when the map yields nothing.
 */
package com.calnelor.ultraman.adapter.elasticsearch.transport;

import com.calnelor.ultraman.sdk.core.datasource.DataSourcePackage;
import com.calnelor.ultraman.sdk.core.datasource.route.TransportExecutor;
import com.calnelor.ultraman.sdk.core.datasource.route.dynamic.RouteMappingProvider;

import java.util.Map;

import org.elasticsearch.client.RestHighLevelClient;

/**
 * Picks the Elasticsearch client of a profile: the data source that the route mapping names for
 * it, else the one named "default", else the first one.
 */
public class ElasticsearchTransportExecutor implements TransportExecutor {

    private final DataSourcePackage dataSourcePackage;

    private final RouteMappingProvider routeMappingProvider;

    public ElasticsearchTransportExecutor(DataSourcePackage dataSourcePackage, RouteMappingProvider routeMappingProvider) {
        this.dataSourcePackage = dataSourcePackage;
        this.routeMappingProvider = routeMappingProvider;
    }

    public RestHighLevelClient executor(String profile) {
        Map<String, Object> clients = dataSourcePackage.getIndexDataSources();
        String route = routeMappingProvider.route(profile);
        // A null route skips the lookup. A route that names no registered data source also gives
        // null, so both cases go to the fallback below.
        Object client = route == null ? null : clients.get(route);
        if (client == null) {
            // The first-value fallback is evaluated even when "default" exists. Which value counts
            // as first depends on the map's iteration order. With an empty map both lookups give
            // null.
            client = clients.getOrDefault("default", clients.values().stream().findFirst().orElse(null));
        }
        if (client == null) {
            throw new IllegalStateException("no elasticsearch data source is configured for profile " + profile);
        }
        // The map holds Objects, so a data source stored under the chosen name that is not a
        // RestHighLevelClient fails here with ClassCastException.
        return (RestHighLevelClient) client;
    }
}
