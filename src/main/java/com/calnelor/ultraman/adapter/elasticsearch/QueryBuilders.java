/*
 * Builds Elasticsearch query JSON lazily: each factory returns a QueryBuilder that writes nothing
 * until writeJson is handed a Jackson JsonGenerator. The compound builders, constant_score and
 * bool, call writeJson on their children in place, so a whole tree streams out as one nested
 * object. BoolQueryBuilder keeps its children in mutable lists, so clauses added after it has been
 * nested still appear when the tree is written.
 */
package com.calnelor.ultraman.adapter.elasticsearch;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A small writer for the Elasticsearch query DSL: each builder writes one query object.
 */
public class QueryBuilders {

    /**
     * A query that writes itself as one JSON object.
     */
    public interface QueryBuilder {

        /**
         * Each implementation writes exactly one complete object, opening and closing it, so it
         * can follow a field name or sit inside an array.
         */
        void writeJson(JsonGenerator generator) throws IOException;
    }

    /**
     * {"exists":{"field":field}}.
     */
    public static QueryBuilder existsQuery(String field) {
        return generator -> {
            generator.writeStartObject();
            generator.writeObjectFieldStart("exists");
            generator.writeStringField("field", field);
            generator.writeEndObject();
            generator.writeEndObject();
        };
    }

    /**
     * {"term":{field:value}}.
     */
    public static QueryBuilder termQuery(String field, Object value) {
        return fieldQuery("term", field, value);
    }

    /**
     * {"wildcard":{field:pattern}}, pattern using * and ?.
     */
    public static QueryBuilder wildcardQuery(String field, String pattern) {
        return fieldQuery("wildcard", field, pattern);
    }

    /**
     * {"range":{field:{operator:value}}}, operator one of gt, gte, lt, lte.
     */
    public static QueryBuilder rangeQuery(String field, String operator, Object value) {
        return generator -> {
            generator.writeStartObject();
            generator.writeObjectFieldStart("range");
            generator.writeObjectFieldStart(field);
            generator.writeFieldName(operator);
            // writeObject handles strings, numbers and booleans directly; any other value type
            // needs the generator to have an ObjectCodec.
            generator.writeObject(value);
            generator.writeEndObject();
            generator.writeEndObject();
            generator.writeEndObject();
        };
    }

    /**
     * {"constant_score":{"filter":filter}}.
     */
    public static QueryBuilder constantScoreQuery(QueryBuilder filter) {
        return generator -> {
            generator.writeStartObject();
            generator.writeObjectFieldStart("constant_score");
            generator.writeFieldName("filter");
            // The filter runs in filter context, so every matching document gets the same score.
            filter.writeJson(generator);
            generator.writeEndObject();
            generator.writeEndObject();
        };
    }

    public static BoolQueryBuilder boolQuery() {
        return new BoolQueryBuilder();
    }

    private static QueryBuilder fieldQuery(String type, String field, Object value) {
        return generator -> {
            generator.writeStartObject();
            generator.writeObjectFieldStart(type);
            // The field name becomes the key, as in {"term":{"status":"open"}}.
            generator.writeFieldName(field);
            generator.writeObject(value);
            generator.writeEndObject();
            generator.writeEndObject();
        };
    }

    /**
     * {"bool":{"must":[..],"should":[..],"must_not":[..]}}; empty clauses are left out.
     */
    public static class BoolQueryBuilder implements QueryBuilder {

        private final List<QueryBuilder> must = new ArrayList<>();

        private final List<QueryBuilder> should = new ArrayList<>();

        private final List<QueryBuilder> mustNot = new ArrayList<>();

        public BoolQueryBuilder must(QueryBuilder query) {
            must.add(query);
            return this;
        }

        public BoolQueryBuilder should(QueryBuilder query) {
            should.add(query);
            return this;
        }

        public BoolQueryBuilder mustNot(QueryBuilder query) {
            mustNot.add(query);
            return this;
        }

        @Override
        public void writeJson(JsonGenerator generator) throws IOException {
            // Clauses are always written in the order must, should, must_not, whatever order the
            // calls came in; a builder with no clauses writes {"bool":{}}, which Elasticsearch
            // treats as matching every document.
            generator.writeStartObject();
            generator.writeObjectFieldStart("bool");
            writeClause(generator, "must", must);
            writeClause(generator, "should", should);
            writeClause(generator, "must_not", mustNot);
            generator.writeEndObject();
            generator.writeEndObject();
        }

        private static void writeClause(JsonGenerator generator, String name, List<QueryBuilder> queries) throws IOException {
            // Leaving out empty lists means a bool with only must_not clauses, as NOT and IS NULL
            // build, is written with no must or should key.
            if (!queries.isEmpty()) {
                generator.writeArrayFieldStart(name);
                for (QueryBuilder query : queries) {
                    query.writeJson(generator);
                }
                generator.writeEndArray();
            }
        }
    }
}
