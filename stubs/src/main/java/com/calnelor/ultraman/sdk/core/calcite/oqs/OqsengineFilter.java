// Stand-in for the host SDK: the host's logical filter node.
package com.calnelor.ultraman.sdk.core.calcite.oqs;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rex.RexNode;

/**
 * Logical filter of the host's plans.
 */
public class OqsengineFilter extends Filter {

    public OqsengineFilter(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, RexNode condition) {
        super(cluster, traitSet, input, condition);
    }

    @Override
    public Filter copy(RelTraitSet traitSet, RelNode input, RexNode condition) {
        return new OqsengineFilter(getCluster(), traitSet, input, condition);
    }
}
