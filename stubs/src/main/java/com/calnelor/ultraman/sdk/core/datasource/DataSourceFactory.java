// Stand-in for the host SDK: builds the data source package from the settings.
package com.calnelor.ultraman.sdk.core.datasource;

import com.calnelor.ultraman.sdk.core.datasource.resolver.IndexResolver;

import java.util.List;

/**
 * Builds the index data sources named by the setting {@value #PROPERTY} (Java system property,
 * else environment variable {@value #ENV}): {@code name=address[,name=address...]}, e.g.
 * {@code default=http://127.0.0.1:9200}. Each pair goes to each resolver; what they make is kept
 * under the name.
 */
public class DataSourceFactory {

    public static final String PROPERTY = "ultraman.index.datasources";

    public static final String ENV = "ULTRAMAN_INDEX_DATASOURCES";

    private DataSourceFactory() {
    }

    /**
     * The two flags and the active profiles choose host data source kinds that this stand-in does
     * not build; they are ignored.
     */
    public static DataSourcePackage build(boolean first, boolean second, List<? extends IndexResolver<?>> resolvers,
                                          String... activeProfiles) {
        DataSourcePackage dataSourcePackage = new DataSourcePackage();
        String setting = System.getProperty(PROPERTY, System.getenv(ENV));
        if (setting == null || setting.trim().isEmpty()) {
            return dataSourcePackage;
        }
        for (String entry : setting.split(",")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            int eq = entry.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("Bad entry in " + PROPERTY + ", expected name=address: " + entry);
            }
            String name = entry.substring(0, eq).trim();
            String address = entry.substring(eq + 1).trim();
            for (IndexResolver<?> resolver : resolvers) {
                Object made = resolver.resolve(name, address);
                if (made != null) {
                    dataSourcePackage.getIndexDataSources().put(name, made);
                }
            }
        }
        return dataSourcePackage;
    }
}
