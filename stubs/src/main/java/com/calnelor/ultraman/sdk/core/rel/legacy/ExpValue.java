// Stand-in for the host SDK: the values of a legacy query condition.
package com.calnelor.ultraman.sdk.core.rel.legacy;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Values a condition compares against.
 */
@Getter
public class ExpValue {

    private final List<Object> values;

    private ExpValue(List<?> values) {
        this.values = new ArrayList<>(values);
    }

    public static ExpValue from(List<Long> values) {
        return new ExpValue(values);
    }
}
