// Stand-in for the host SDK: execution limits.
package com.calnelor.ultraman.sdk.core.config;

import lombok.Data;

/**
 * Execution limits.
 */
@Data
public class ExecutionConfig {

    private int maxConnection = 10;
}
