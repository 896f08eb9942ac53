// Stand-in for the host SDK: the host's logical sort/limit node.
package com.calnelor.ultraman.sdk.core.calcite.oqs;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rex.RexNode;

/**
 * Logical sort (with offset and fetch) of the host's plans. The collation is put into the traits.
 */
public class OqsengineSort extends Sort {

    public OqsengineSort(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, RelCollation collation,
                         RexNode offset, RexNode fetch) {
        super(cluster, traitSet.replace(collation), input, collation, offset, fetch);
    }

    @Override
    public Sort copy(RelTraitSet traitSet, RelNode newInput, RelCollation newCollation, RexNode offset,
                     RexNode fetch) {
        return new OqsengineSort(getCluster(), traitSet, newInput, newCollation, offset, fetch);
    }
}
