package com.calnelor.ultraman.adapter.elasticsearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.util.Pair;

/**
 * Holds the state gathered from a plan before it is run as one Elasticsearch search.
 */
public interface ElasticsearchRel {

    /**
     * Collects query fragments, sort keys, group keys, aggregations, alias mappings and paging
     * while the plan is walked; {@link ElasticsearchTable#find} turns them into the search.
     */
    class Implementor {

        /**
         * JSON objects, each holding top-level entries of the search body.
         */
        public final List<String> list = new ArrayList<>();

        public final List<Map.Entry<String, RelFieldCollation.Direction>> sort = new ArrayList<>();

        public final List<String> groupBy = new ArrayList<>();

        /**
         * Aggregation name and its JSON, e.g. "s" and {"sum":{"field":"age"}}.
         */
        public final List<Map.Entry<String, String>> aggregations = new ArrayList<>();

        /**
         * Output alias to the field or expression it stands for.
         */
        public final Map<String, String> expressionItemMap = new HashMap<>();

        public Long offset;

        public Long fetch;

        public ElasticsearchTable elasticsearchTable;

        public void add(String json) {
            list.add(json);
        }

        public void addSort(String field, RelFieldCollation.Direction direction) {
            sort.add(Pair.of(field, direction));
        }

        public void offset(Long offset) {
            this.offset = offset;
        }

        public void fetch(Long fetch) {
            this.fetch = fetch;
        }

        public void addExpressionItemMapping(String alias, String expression) {
            expressionItemMap.put(alias, expression);
        }

        public void addGroupBy(String field) {
            groupBy.add(field);
        }

        public void addAggregation(String name, String json) {
            aggregations.add(Pair.of(name, json));
        }
    }
}
