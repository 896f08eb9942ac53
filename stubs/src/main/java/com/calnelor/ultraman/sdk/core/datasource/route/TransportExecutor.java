// Stand-in for the host SDK: the marker type of the executor routing work to a data source per profile.
package com.calnelor.ultraman.sdk.core.datasource.route;

/**
 * Routes execution to a data source per profile; nothing calls a member of this type.
 */
public interface TransportExecutor {
}
