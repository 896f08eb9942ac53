/*
 * Plans a SQL string with Calcite against the connection's schema, swaps each logical filter,
 * project, sort, aggregate and join for its Oqsengine counterpart, then walks that tree to collect
 * the conditions, projections, sort keys, paging, grouping and aggregate calls that a
 * DataQueryProvider takes as separate arguments. query matches only Oqsengine node types, so its
 * tree must come from plan; a plain Calcite tree would leave every collected list empty. The tree
 * itself is passed along too, so the provider gets both the pieces and the whole plan.
 */
package example;

import com.calnelor.ultraman.adapter.elasticsearch.query.utils.ParseSqlNodeUtils;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.sdk.core.calcite.oqs.DataQueryProvider;
import com.calnelor.ultraman.sdk.core.calcite.oqs.OqsengineAggregate;
import com.calnelor.ultraman.sdk.core.calcite.oqs.OqsengineFilter;
import com.calnelor.ultraman.sdk.core.calcite.oqs.OqsengineJoin;
import com.calnelor.ultraman.sdk.core.calcite.oqs.OqsengineProject;
import com.calnelor.ultraman.sdk.core.calcite.oqs.OqsengineSort;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.sql.Connection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.type.StructKind;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.util.Pair;

/**
 * The host's part of a query: it plans SQL over the elasticSearchDS schema, turns the logical
 * nodes into its own Oqsengine nodes and hands the tree, with the pieces it pushes down, to a
 * DataQueryProvider.
 */
public final class HostQuery {

    /**
     * Shared by every query call to map each output field's SQL type to a Java class.
     */
    private static final JavaTypeFactory TYPES = new JavaTypeFactoryImpl();

    private HostQuery() {
    }

    public static RelNode plan(Connection connection, String sql) throws Exception {
        // The framework config is built from the connection, so names resolve as the connection's
        // schemas give them, e.g. app.orders.
        Planner planner = Frameworks.getPlanner(ParseSqlNodeUtils.buildFrameworkConfig(connection));
        // parse, validate and rel must run in this order on one Planner; project() reduces the
        // RelRoot to its top node before conversion.
        return toOqs(planner.rel(planner.validate(planner.parse(sql))).project());
    }

    public static List<Object> query(DataQueryProvider provider, IEntityClass entityClass, String profile, RelNode tree) {
        List<RexNode> ops = new ArrayList<>();
        List<Pair<RexNode, String>> projects = new ArrayList<>();
        List<Map.Entry<String, RelFieldCollation.Direction>> sort = new ArrayList<>();
        List<String> groupBy = new ArrayList<>();
        List<AggregateCall> aggs = new ArrayList<>();
        // Slot 0 holds the offset and slot 1 the fetch; both stay null when the plan has no sort
        // node.
        Long[] page = new Long[2];
        // Each node is recorded before super.visit descends into its children, so the lists fill
        // top-down and a plan with two filters contributes both conditions.
        tree.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(RelNode other) {
                if (other instanceof OqsengineFilter) {
                    ops.add(((OqsengineFilter) other).getCondition());
                } else if (other instanceof OqsengineProject) {
                    projects.addAll(((OqsengineProject) other).getNamedProjects());
                } else if (other instanceof OqsengineSort) {
                    OqsengineSort node = (OqsengineSort) other;
                    // Sort keys are named through the sort's own row type, e.g. ORDER BY amount
                    // over (code, amount) gives index 1, hence "amount" with ASCENDING.
                    node.getCollation().getFieldCollations().forEach(c -> sort.add(new AbstractMap.SimpleEntry<>(
                            node.getRowType().getFieldNames().get(c.getFieldIndex()), c.getDirection())));
                    // Offset and fetch are read as literals, as in LIMIT 10 OFFSET 5; with several
                    // sort nodes, the deepest one visited sets them last.
                    page[0] = node.offset == null ? null : ((RexLiteral) node.offset).getValueAs(Long.class);
                    page[1] = node.fetch == null ? null : ((RexLiteral) node.fetch).getValueAs(Long.class);
                } else if (other instanceof OqsengineAggregate) {
                    OqsengineAggregate node = (OqsengineAggregate) other;
                    // Group keys are named from the input's row type, because the group set
                    // indexes the input's fields, not the aggregate's output.
                    node.getGroupSet().forEach(i -> groupBy.add(node.getInput().getRowType().getFieldNames().get(i)));
                    aggs.addAll(node.getAggCallList());
                }
                return super.visit(other);
            }
        });
        // Each output field maps to the Java class of its SQL type, e.g. a DECIMAL amount to
        // BigDecimal and a VARCHAR code to String.
        List<Map.Entry<String, Tuple2<StructKind, Class>>> fields = tree.getRowType().getFieldList().stream()
                .map(f -> new AbstractMap.SimpleEntry<String, Tuple2<StructKind, Class>>(f.getName(),
                        Tuple.of(StructKind.FULLY_QUALIFIED, (Class) TYPES.getJavaClass(f.getType()))))
                .collect(Collectors.toList());
        // Joins are not split into arguments; the provider sees them only through the tree. The
        // empty list and null fill the two trailing parameters.
        return provider.query(entityClass.appCode(), entityClass, profile, tree.getRowType(), ops, fields, projects, sort,
                page[0], page[1], groupBy, aggs, Collections.emptyList(), tree, null);
    }

    /**
     * Replaces Calcite's logical nodes by the host's nodes of the same kind.
     */
    private static RelNode toOqs(RelNode logical) {
        // Each override converts its input before rebuilding itself, so the tree is rebuilt
        // bottom-up; nodes without an override, such as table scans, go through RelShuttleImpl's
        // default, which visits their children and keeps the node's kind.
        return logical.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalFilter filter) {
                RelNode input = filter.getInput().accept(this);
                return new OqsengineFilter(filter.getCluster(), filter.getTraitSet(), input, filter.getCondition());
            }

            @Override
            public RelNode visit(LogicalProject project) {
                RelNode input = project.getInput().accept(this);
                return new OqsengineProject(project.getCluster(), project.getTraitSet(), project.getHints(), input,
                        project.getProjects(), project.getRowType());
            }

            @Override
            public RelNode visit(LogicalSort sort) {
                RelNode input = sort.getInput().accept(this);
                // Offset and fetch carry over as the same expressions; query later reads them back
                // as literals.
                return new OqsengineSort(sort.getCluster(), sort.getTraitSet(), input, sort.getCollation(), sort.offset, sort.fetch);
            }

            @Override
            public RelNode visit(LogicalAggregate aggregate) {
                RelNode input = aggregate.getInput().accept(this);
                return new OqsengineAggregate(aggregate.getCluster(), aggregate.getTraitSet(), aggregate.getHints(), input,
                        aggregate.getGroupSet(), aggregate.getGroupSets(), aggregate.getAggCallList());
            }

            @Override
            public RelNode visit(LogicalJoin join) {
                // Both sides are converted before the join is rebuilt, keeping the same condition,
                // variables and join type.
                return new OqsengineJoin(join.getCluster(), join.getTraitSet(), join.getHints(), join.getLeft().accept(this),
                        join.getRight().accept(this), join.getCondition(), join.getVariablesSet(), join.getJoinType());
            }
        });
    }
}
