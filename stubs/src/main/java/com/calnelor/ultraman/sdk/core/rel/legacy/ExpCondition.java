// Stand-in for the host SDK: a condition of the legacy query.
package com.calnelor.ultraman.sdk.core.rel.legacy;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * Operator applied to a field and values.
 */
@Getter
public class ExpCondition {

    private final ExpOperator operator;

    private final ExpField field;

    private final List<ExpValue> values;

    private ExpCondition(ExpOperator operator, ExpField field, List<ExpValue> values) {
        this.operator = operator;
        this.field = field;
        this.values = values;
    }

    public static ExpCondition call(ExpOperator operator, ExpField field, ExpValue... values) {
        return new ExpCondition(operator, field, Arrays.asList(values));
    }
}
