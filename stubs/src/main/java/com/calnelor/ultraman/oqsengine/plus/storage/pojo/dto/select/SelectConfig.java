// Stand-in for the host SDK: a pushed-down select (filters, fields, sort, paging, aggregations...).
package com.calnelor.ultraman.oqsengine.plus.storage.pojo.dto.select;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;

import lombok.Data;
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
 * Everything a query provider needs to run one pushed-down select.
 */
@Data
public class SelectConfig {

    private List<RexNode> rexNodes;

    private List<Map.Entry<String, Tuple2<StructKind, Class>>> fields;

    private RelDataType relDataType;

    private List<Map.Entry<String, RelFieldCollation.Direction>> sorts;

    private Integer offset;

    private Integer fetch;

    private List<Pair<RexNode, String>> projects;

    private List<AggregateCall> aggs;

    private List<String> groupBy;

    private List<RelHint> hints;

    private Map<String, Object> context;

    private RelNode rawTree;

    private String profile;

    private DataContext dataContext;
}
