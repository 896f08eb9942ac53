// Stand-in for the host SDK: the index and sync settings.
package com.calnelor.ultraman.sdk.core.datasource.route.index;

import lombok.Data;

/**
 * Index shards/replicas and sync batch settings.
 */
@Data
public class IndexConfig {

    private int shards = 1;

    private int replicas = 0;

    private int threadHandleBatch = 1000;

    private int retryOnConflict = 3;
}
