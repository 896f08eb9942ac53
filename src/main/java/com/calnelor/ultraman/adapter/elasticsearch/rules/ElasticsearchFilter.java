/*
 * Turns a Calcite filter condition into the query part of an Elasticsearch search body. The
 * translator holds a Jackson mapper and the row type. translateMatch hands the condition and row
 * type to the predicate analyzer, which writes the query clause. It then returns the text
 * {"query": <clause>}.
 */
package com.calnelor.ultraman.adapter.elasticsearch.rules;

import com.calnelor.ultraman.adapter.elasticsearch.PredicateAnalyzer;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

/**
 * Filter translation for Elasticsearch searches.
 */
public class ElasticsearchFilter {

    /**
     * Turns a filter condition over a row type into a search body fragment {"query": ...}.
     */
    public static class PredicateAnalyzerTranslator {

        private final ObjectMapper mapper;

        private final RelDataType rowType;

        public PredicateAnalyzerTranslator(ObjectMapper mapper, RelDataType rowType) {
            this.mapper = mapper;
            this.rowType = rowType;
        }

        /**
         * If the analyzer rejects the condition, its exception propagates and no string is
         * returned. The try block closes the generator before the writer is read, which flushes
         * every token into the StringWriter.
         */
        public String translateMatch(RexNode condition) throws IOException, PredicateAnalyzer.ExpressionNotAnalyzableException {
            StringWriter writer = new StringWriter();
            try (JsonGenerator generator = mapper.getFactory().createGenerator(writer)) {
                generator.writeStartObject();
                generator.writeFieldName("query");
                PredicateAnalyzer.analyze(condition, rowType).writeJson(generator);
                generator.writeEndObject();
            }
            return writer.toString();
        }
    }
}
