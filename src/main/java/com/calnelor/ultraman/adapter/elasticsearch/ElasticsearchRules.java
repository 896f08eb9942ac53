package com.calnelor.ultraman.adapter.elasticsearch;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;

/**
 * Helpers that turn projected expressions into Elasticsearch field names.
 */
public class ElasticsearchRules {

    /**
     * The row type's field names as the index mapping names them: lower case, dots as underscores.
     */
    public static List<String> elasticsearchFieldNames(RelDataType rowType) {
        return rowType.getFieldNames().stream().map(ElasticsearchRules::fieldName).collect(Collectors.toList());
    }

    /**
     * A field name as the index mapping names it: lower case, dots as underscores.
     */
    public static String fieldName(String name) {
        return name.toLowerCase(Locale.ROOT).replace(".", "_");
    }

    /**
     * True for an item access such as {@code _MAP['name']}.
     */
    public static boolean isItem(RexNode node) {
        return node.getKind() == SqlKind.ITEM;
    }

    /**
     * True for any call, i.e. anything but a plain column or literal.
     */
    public static boolean isExpr(RexNode node) {
        return node instanceof RexCall;
    }

    public static String quote(String s) {
        return "\"" + s + "\"";
    }

    /**
     * Translates a projected expression: a column gives its field name, an item access its key, a
     * cast its operand, and a literal {@code "literal":"<Painless literal>"}. Other calls are rejected.
     */
    public static class RexToElasticsearchTranslator extends RexVisitorImpl<String> {

        private final List<String> inFields;

        public RexToElasticsearchTranslator(RelDataTypeFactory typeFactory, List<String> inFields) {
            super(true);
            this.inFields = inFields;
        }

        @Override
        public String visitInputRef(RexInputRef inputRef) {
            return inFields.get(inputRef.getIndex());
        }

        @Override
        public String visitLiteral(RexLiteral literal) {
            // The value becomes the source of a script field, so it is a Painless literal written
            // as a JSON string: Elasticsearch takes a script as a string or an object only.
            Object value = PredicateAnalyzer.value(literal);
            String source = value instanceof String
                    ? "'" + ((String) value).replace("\\", "\\\\").replace("'", "\\'") + "'"
                    : String.valueOf(value);
            return "\"literal\":" + quote(new String(JsonStringEncoder.getInstance().quoteAsString(source)));
        }

        @Override
        public String visitCall(RexCall call) {
            switch (call.getKind()) {
                case ITEM:
                    return ((RexLiteral) call.getOperands().get(1)).getValueAs(String.class);
                case CAST:
                    return call.getOperands().get(0).accept(this);
                default:
                    throw new IllegalArgumentException("Translation of " + call + " is not supported by Elasticsearch");
            }
        }
    }
}
