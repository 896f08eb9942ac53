// Stand-in for the host SDK: the wrapper handed out instead of a raw JDBC connection.
package com.calnelor.ultraman.sdk.core.calcite.proxy;

import java.sql.Connection;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * Wraps a connection; commons-dbcp2 does the delegating.
 */
public class ProxyConnection extends DelegatingConnection<Connection> {

    public ProxyConnection(Connection connection) {
        super(connection);
    }
}
