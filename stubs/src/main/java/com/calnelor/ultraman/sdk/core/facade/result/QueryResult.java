// Stand-in for the host SDK: the result of a failed query.
package com.calnelor.ultraman.sdk.core.facade.result;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Failed query result with its message.
 */
@Getter
@AllArgsConstructor
public class QueryResult {

    private final String message;
}
