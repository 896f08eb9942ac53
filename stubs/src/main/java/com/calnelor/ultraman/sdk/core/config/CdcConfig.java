// Stand-in for the host SDK: the CDC include/exclude lists of entity class codes.
package com.calnelor.ultraman.sdk.core.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Entity class codes that CDC syncs (include) or skips (exclude).
 */
@Data
public class CdcConfig {

    private List<String> include = new ArrayList<>();

    private List<String> exclude = new ArrayList<>();
}
