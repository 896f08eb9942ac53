// Stand-in for the host SDK: a field reference of the legacy query.
package com.calnelor.ultraman.sdk.core.rel.legacy;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Field reference by name.
 */
@Getter
@AllArgsConstructor
public class ExpField {

    public static final ExpField ID = new ExpField("id");

    private final String name;
}
