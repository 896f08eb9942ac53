// Stand-in for the host SDK: the marker type of query strategy beans.
package com.calnelor.ultraman.sdk.core.calcite.oqs.strategy;

/**
 * Query strategy bean type; nothing in this project calls a member of it.
 */
public interface QueryStrategy {
}
