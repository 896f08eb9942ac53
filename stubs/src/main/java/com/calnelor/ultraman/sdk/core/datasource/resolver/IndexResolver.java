// Stand-in for the host SDK: the extension point that turns an index data source setting into a client.
package com.calnelor.ultraman.sdk.core.datasource.resolver;

/**
 * Makes the client of one index data source from its name and address, or null when the address
 * is not its kind.
 */
public interface IndexResolver<T> {

    T resolve(String name, String address);
}
