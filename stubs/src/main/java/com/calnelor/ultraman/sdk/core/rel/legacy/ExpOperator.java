// Stand-in for the host SDK: the operators of the legacy query.
package com.calnelor.ultraman.sdk.core.rel.legacy;

/**
 * Legacy query operators.
 */
public enum ExpOperator {
    IN, EQUALS
}
