// Stand-in for the host SDK: the reference to an entity class (id, code, app code, profile).
package com.calnelor.ultraman.metadata.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reference to an entity class within a profile (tenant).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EntityClassRef {

    private long id;

    private String code;

    private String appCode;

    private String profile;
}
