// Stand-in for the host SDK: a strategy scoring the query providers for one query.
package com.calnelor.ultraman.sdk.core.calcite.oqs.strategy;

import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.sdk.core.calcite.oqs.DataQueryProvider;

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
 * Scores candidate providers for a query; the host runs it on the best scored one.
 */
public interface QueryProviderSelectStrategy {

    String name();

    Map<DataQueryProvider, Double> score(String schemaName, IEntityClass entityClass, String tableName,
                                         RelDataType relDataType, List<RexNode> filters,
                                         List<Map.Entry<String, Tuple2<StructKind, Class>>> projectFields,
                                         List<Pair<RexNode, String>> projects,
                                         List<Map.Entry<String, RelFieldCollation.Direction>> sorts, Long offset,
                                         Long fetch, List<String> groupByFields, List<AggregateCall> aggregateCalls,
                                         List<RelHint> hints, RelNode relNode, DataContext dataContext,
                                         List<DataQueryProvider> dataQueryProviders);
}
