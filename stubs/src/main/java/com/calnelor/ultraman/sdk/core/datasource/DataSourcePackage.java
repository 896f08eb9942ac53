// Stand-in for the host SDK: the bundle of data sources built at start.
package com.calnelor.ultraman.sdk.core.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * Index data sources by name, each being what an index resolver made.
 */
@Getter
public class DataSourcePackage {

    private final Map<String, Object> indexDataSources = new LinkedHashMap<>();
}
