/*
 * Turns a Calcite filter expression into a tree of QueryBuilders: analyze first rewrites SEARCH
 * calls, then translate walks the RexCall tree recursively, handing leaf comparisons to comparison
 * and resolving each column reference through field and each constant through literal and value.
 * Any node without a translation throws ExpressionNotAnalyzableException, and a failing operand
 * fails the whole condition, so the caller gets either a complete query or none.
 */
package com.calnelor.ultraman.adapter.elasticsearch;

import com.calnelor.ultraman.adapter.elasticsearch.QueryBuilders.BoolQueryBuilder;
import com.calnelor.ultraman.adapter.elasticsearch.QueryBuilders.QueryBuilder;

import java.math.BigDecimal;
import java.util.List;

import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;

/**
 * Translates a filter condition into an Elasticsearch query: comparisons of a column with a
 * literal, AND, OR, NOT, IS [NOT] NULL, LIKE and IN (Calcite's SEARCH). Field names are the row
 * type's, lower case with dots as underscores, as the index mapping names them.
 */
public class PredicateAnalyzer {

    /**
     * Shared by every call and used only to expand SEARCH, which needs a builder to create the
     * replacement comparison nodes.
     */
    private static final RexBuilder REX_BUILDER = new RexBuilder(new JavaTypeFactoryImpl());

    /**
     * Thrown when a condition has no Elasticsearch query form.
     */
    public static class ExpressionNotAnalyzableException extends Exception {

        /**
         * The message carries the string form of the node that failed, which may be a
         * sub-expression rather than the whole condition.
         */
        ExpressionNotAnalyzableException(RexNode node) {
            super("Cannot translate to an Elasticsearch query: " + node);
        }
    }

    /**
     * rowType must be the type of the input that the condition's RexInputRef indexes point into,
     * since field looks each index up in its field list.
     */
    public static QueryBuilder analyze(RexNode condition, RelDataType rowType) throws ExpressionNotAnalyzableException {
        // SEARCH (IN lists, ranges) becomes plain comparisons joined by AND/OR.
        return translate(RexUtil.expandSearch(REX_BUILDER, null, condition), rowType);
    }

    /**
     * A literal's value as written to JSON: numbers exact, timestamps as epoch milliseconds, the
     * way datetimes are stored.
     */
    static Object value(RexLiteral literal) {
        // For example a DECIMAL literal 12.50 stays a BigDecimal, while a character literal comes
        // back from getValue2 as a String.
        return literal.getValue() instanceof BigDecimal ? literal.getValue() : literal.getValue2();
    }

    private static QueryBuilder translate(RexNode node, RelDataType rowType) throws ExpressionNotAnalyzableException {
        if (!(node instanceof RexCall)) {
            throw new ExpressionNotAnalyzableException(node);
        }
        // Only calls get this far, so a bare column or literal used as a whole condition, such as
        // a boolean column alone, is refused.
        List<RexNode> operands = ((RexCall) node).getOperands();
        switch (node.getKind()) {
            case AND:
            case OR:
                // Each operand becomes one clause: under AND every clause must match, under OR the
                // bool holds only should clauses, so at least one must match.
                BoolQueryBuilder bool = QueryBuilders.boolQuery();
                for (RexNode operand : operands) {
                    QueryBuilder query = translate(operand, rowType);
                    if (node.getKind() == SqlKind.AND) {
                        bool.must(query);
                    } else {
                        bool.should(query);
                    }
                }
                return bool;
            case NOT:
                // NOT has a single operand, which is negated as a whole.
                return QueryBuilders.boolQuery().mustNot(translate(operands.get(0), rowType));
            case IS_NULL:
                // Written as the absence of the field, so a document lacking the field and one
                // holding JSON null both match.
                return QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(field(node, operands.get(0), rowType)));
            case IS_NOT_NULL:
                return QueryBuilders.existsQuery(field(node, operands.get(0), rowType));
            case LIKE:
                // LIKE with an ESCAPE clause arrives with three operands; its escape character has
                // no mapping here, so it is refused.
                if (operands.size() != 2) {
                    throw new ExpressionNotAnalyzableException(node);
                }
                // Only a literal pattern is accepted; a pattern taken from a column or expression
                // throws in literal.
                return QueryBuilders.wildcardQuery(field(node, operands.get(0), rowType),
                        wildcard(literal(node, operands.get(1)).getValueAs(String.class)));
            case EQUALS:
            case NOT_EQUALS:
            case LESS_THAN:
            case LESS_THAN_OR_EQUAL:
            case GREATER_THAN:
            case GREATER_THAN_OR_EQUAL:
                return comparison(node, operands, rowType);
            default:
                throw new ExpressionNotAnalyzableException(node);
        }
    }

    private static QueryBuilder comparison(RexNode node, List<RexNode> operands, RelDataType rowType) throws ExpressionNotAnalyzableException {
        // Casts are dropped on both sides, so CAST(age AS BIGINT) = 5 still queries the stored
        // field age.
        RexNode column = RexUtil.removeCast(operands.get(0));
        RexNode literal = RexUtil.removeCast(operands.get(1));
        SqlKind kind = node.getKind();
        // "5 < age" is read as "age > 5".
        if (column instanceof RexLiteral) {
            // Swap the operands and mirror the operator: 10 >= x becomes x <= 10, giving an lte
            // range with 10; EQUALS and NOT_EQUALS are unchanged by reverse.
            column = literal;
            literal = RexUtil.removeCast(operands.get(0));
            kind = kind.reverse();
        }
        String field = field(node, column, rowType);
        // A comparison with a NULL literal is refused by literal, because no term or range query
        // can express it.
        Object value = value(literal(node, literal));
        switch (kind) {
            case EQUALS:
                return QueryBuilders.termQuery(field, value);
            case NOT_EQUALS:
                // As in SQL, a missing value is not "different".
                return QueryBuilders.boolQuery().must(QueryBuilders.existsQuery(field))
                        .mustNot(QueryBuilders.termQuery(field, value));
            case LESS_THAN:
                return QueryBuilders.rangeQuery(field, "lt", value);
            case LESS_THAN_OR_EQUAL:
                return QueryBuilders.rangeQuery(field, "lte", value);
            case GREATER_THAN:
                return QueryBuilders.rangeQuery(field, "gt", value);
            // Only GREATER_THAN_OR_EQUAL reaches here, since the six kinds translate accepts map
            // onto these six under reverse.
            default:
                return QueryBuilders.rangeQuery(field, "gte", value);
        }
    }

    private static String field(RexNode node, RexNode operand, RelDataType rowType) throws ExpressionNotAnalyzableException {
        // A column may be wrapped in a cast; anything else, such as an arithmetic expression, has
        // no index field to name.
        RexNode column = RexUtil.removeCast(operand);
        if (!(column instanceof RexInputRef)) {
            throw new ExpressionNotAnalyzableException(node);
        }
        return ElasticsearchRules.fieldName(rowType.getFieldList().get(((RexInputRef) column).getIndex()).getName());
    }

    private static RexLiteral literal(RexNode node, RexNode operand) throws ExpressionNotAnalyzableException {
        if (!(operand instanceof RexLiteral) || ((RexLiteral) operand).isNull()) {
            throw new ExpressionNotAnalyzableException(node);
        }
        return (RexLiteral) operand;
    }

    /**
     * SQL LIKE pattern to wildcard pattern: % to *, _ to ?, and the wildcard's own * ? \ escaped.
     */
    private static String wildcard(String like) {
        StringBuilder pattern = new StringBuilder();
        // For example LIKE 'a_b%*' becomes a?b*\*: the underscore and percent turn into wildcards
        // and the literal star is escaped so it matches only itself.
        for (char c : like.toCharArray()) {
            if (c == '%') {
                pattern.append('*');
            } else if (c == '_') {
                pattern.append('?');
            } else {
                if (c == '*' || c == '?' || c == '\\') {
                    pattern.append('\\');
                }
                pattern.append(c);
            }
        }
        return pattern.toString();
    }
}
