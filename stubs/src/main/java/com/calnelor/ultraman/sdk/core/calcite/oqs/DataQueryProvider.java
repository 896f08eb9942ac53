// Stand-in for the host SDK: a pluggable query backend, chosen per query by the strategies.
package com.calnelor.ultraman.sdk.core.calcite.oqs;

import com.calnelor.ultraman.metadata.entity.IEntityClass;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;

import org.apache.calcite.DataContext;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.StructKind;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.Pair;

/**
 * Runs a pushed-down query against one backend.
 */
public interface DataQueryProvider {

    /**
     * The kind of backend.
     */
    enum QueryProviderType {
        INDEX, MASTER
    }

    QueryProviderType type();

    List<Object> query(String app, IEntityClass entityClass, String profile, RelDataType type, List<RexNode> ops,
                       List<Map.Entry<String, Tuple2<StructKind, Class>>> fields,
                       List<Pair<RexNode, String>> projects,
                       List<Map.Entry<String, RelFieldCollation.Direction>> sort, Long offset, Long fetch,
                       List<String> groupBy, List<AggregateCall> aggs, List<RelHint> hints, RelNode rawTree,
                       DataContext dataContext);
}
