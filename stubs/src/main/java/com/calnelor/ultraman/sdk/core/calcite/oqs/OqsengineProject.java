// Stand-in for the host SDK: the host's logical project node.
package com.calnelor.ultraman.sdk.core.calcite.oqs;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

/**
 * Logical project of the host's plans.
 */
public class OqsengineProject extends Project {

    public OqsengineProject(RelOptCluster cluster, RelTraitSet traitSet, List<RelHint> hints, RelNode input,
                            List<? extends RexNode> projects, RelDataType rowType) {
        super(cluster, traitSet, hints, input, projects, rowType);
    }

    @Override
    public Project copy(RelTraitSet traitSet, RelNode input, List<RexNode> projects, RelDataType rowType) {
        return new OqsengineProject(getCluster(), traitSet, hints, input, projects, rowType);
    }
}
