package com.calnelor.ultraman.adapter.elasticsearch;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.metadata.entity.FieldType;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.metadata.entity.IEntityField;
import com.calnelor.ultraman.sdk.core.facade.ProfileFetcher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.calcite.DataContext;
import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.schema.ScannableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.Pair;
import org.elasticsearch.client.ElasticsearchTransport;

/**
 * The index of one entity class. {@link #find} runs a search built from JSON fragments; as a
 * Calcite table it lists every document and leaves filtering and sorting to Calcite.
 */
public class ElasticsearchTable extends AbstractTable implements ScannableTable {

    /**
     * Name of the composite aggregation that buckets documents by the group keys.
     */
    private static final String GROUP_BY = "group_by";

    public final ObjectMapper mapper;

    private final EntityClassEngine classEngine;

    private final ElasticsearchTransport transport;

    private final ContextService contextService;

    private final ProfileFetcher fetcher;

    public ElasticsearchTable(EntityClassEngine classEngine, ElasticsearchTransport transport, ContextService contextService,
                              ProfileFetcher fetcher, String indexPrefix) {
        this.classEngine = classEngine;
        this.transport = transport;
        this.contextService = contextService;
        this.fetcher = fetcher;
        this.mapper = transport.mapper;
    }

    /**
     * Where a script field reads the document's values.
     */
    public String scriptedFieldPrefix() {
        return "params._source";
    }

    /**
     * The entity class's fields, its fathers' included, named as the index mapping names them:
     * lower case, dots as underscores, and a "<name>@raw" text column after each STRINGS field.
     */
    @Override
    public RelDataType getRowType(RelDataTypeFactory typeFactory) {
        String profile = fetcher.getProfile(contextService.getAll());
        IEntityClass entityClass = classEngine.loadByCode(transport.entityCodeLower, profile).get();
        RelDataTypeFactory.Builder builder = typeFactory.builder();
        for (IEntityField field : classEngine.describe(entityClass, profile).getAllFields()) {
            String name = ElasticsearchRules.fieldName(field.name());
            builder.add(name, sqlType(field.type())).nullable(true);
            if (field.type() == FieldType.STRINGS) {
                builder.add(name.concat("@raw"), SqlTypeName.VARCHAR).nullable(true);
            }
        }
        return builder.build();
    }

    @Override
    public Enumerable<Object[]> scan(DataContext root) {
        JavaTypeFactory typeFactory = root.getTypeFactory();
        List<Map.Entry<String, Class>> fields = new ArrayList<>();
        for (RelDataTypeField field : getRowType(typeFactory).getFieldList()) {
            fields.add(Pair.of(field.getName(), (Class) typeFactory.getJavaClass(field.getType())));
        }
        try {
            return find(Collections.emptyList(), fields, Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyMap(), null, null, null, root)
                    .select(row -> (Object[]) row);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs one search and returns its rows as Object[] in the order of {@code fields}, each value
     * converted to the field's class. The fragments in {@code ops} are merged into one body, and
     * all of their queries must hold. With group keys or aggregations there is one row per
     * bucket; otherwise one per hit, and without {@code fetch} every hit is read.
     */
    public Enumerable<Object> find(List<String> ops, List<Map.Entry<String, Class>> fields,
                                   List<Map.Entry<String, RelFieldCollation.Direction>> sort, List<String> groupBy,
                                   List<Map.Entry<String, String>> aggregations, Map<String, String> expressionItemMap,
                                   Long offset, Long fetch, RelNode rawTree, DataContext dataContext) throws IOException {
        ObjectNode body = mapper.createObjectNode();
        ArrayNode queries = mapper.createArrayNode();
        for (String op : ops) {
            ObjectNode fragment = (ObjectNode) mapper.readTree(op);
            JsonNode query = fragment.remove("query");
            if (query != null) {
                queries.add(query);
            }
            // Stacked projections each give "fields" and "script_fields"; they add up.
            fragment.fields().forEachRemaining(entry -> {
                JsonNode merged = body.get(entry.getKey());
                if (merged instanceof ArrayNode && entry.getValue().isArray()) {
                    ((ArrayNode) merged).addAll((ArrayNode) entry.getValue());
                } else if (merged instanceof ObjectNode && entry.getValue().isObject()) {
                    ((ObjectNode) merged).setAll((ObjectNode) entry.getValue());
                } else {
                    body.set(entry.getKey(), entry.getValue());
                }
            });
        }
        if (queries.size() > 0) {
            body.putObject("query").putObject("bool").set("must", queries);
        }
        Map<String, String> items = new HashMap<>();
        expressionItemMap.forEach((alias, expression) -> items.put(alias.toLowerCase(Locale.ROOT), expression));
        long from = offset == null ? 0 : offset;
        List<Object> rows = groupBy.isEmpty() && aggregations.isEmpty()
                ? hits(body, fields, sort, items, from, fetch)
                : buckets(body, fields, sort, groupBy, aggregations, items, from, fetch);
        return Linq4j.asEnumerable(rows);
    }

    private List<Object> hits(ObjectNode body, List<Map.Entry<String, Class>> fields,
                              List<Map.Entry<String, RelFieldCollation.Direction>> sort, Map<String, String> items,
                              long from, Long fetch) throws IOException {
        if (!sort.isEmpty()) {
            ArrayNode sorts = body.putArray("sort");
            sort.forEach(s -> sorts.addObject().put(ElasticsearchRules.fieldName(s.getKey()), s.getValue().isDescending() ? "desc" : "asc"));
        }
        // Script fields alone would drop the source, where the values of fields not requested
        // (e.g. those behind a cast) are read from.
        if (!body.has("_source")) {
            body.put("_source", true);
        }
        List<JsonNode> hits = new ArrayList<>();
        if (fetch == null) {
            // A scroll cannot start at an offset, so the first hits are skipped here.
            List<JsonNode> all = transport.searchAll(body);
            hits.addAll(all.subList((int) Math.min(from, all.size()), all.size()));
        } else {
            body.put("from", from).put("size", fetch);
            transport.search(body).path("hits").path("hits").forEach(hits::add);
        }
        List<Object> rows = new ArrayList<>();
        for (JsonNode hit : hits) {
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < row.length; i++) {
                String name = fields.get(i).getKey();
                name = items.getOrDefault(name.toLowerCase(Locale.ROOT), name);
                // Requested and script fields come under "fields", everything else from the source.
                JsonNode value = hit.path("fields").get(name);
                row[i] = convert(value != null ? value : hit.path("_source").path(ElasticsearchRules.fieldName(name)), fields.get(i).getValue());
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Group keys become a composite aggregation read page by page, aggregations its metric
     * sub-aggregations; a count of "_id" (COUNT(*)) is the bucket's document count. Buckets are
     * sorted and cut to offset and fetch here.
     */
    private List<Object> buckets(ObjectNode body, List<Map.Entry<String, Class>> fields,
                                 List<Map.Entry<String, RelFieldCollation.Direction>> sort, List<String> groupBy,
                                 List<Map.Entry<String, String>> aggregations, Map<String, String> items,
                                 long from, Long fetch) throws IOException {
        body.put("size", 0);
        ObjectNode metrics = mapper.createObjectNode();
        List<String> columns = new ArrayList<>(groupBy);
        for (Map.Entry<String, String> aggregation : aggregations) {
            columns.add(aggregation.getKey());
            ObjectNode json = (ObjectNode) mapper.readTree(aggregation.getValue());
            ObjectNode spec = (ObjectNode) json.elements().next();
            if (!"_id".equals(spec.path("field").asText())) {
                spec.put("field", ElasticsearchRules.fieldName(spec.path("field").asText()));
                metrics.set(aggregation.getKey(), json);
            }
        }
        List<JsonNode[]> buckets = new ArrayList<>();
        if (groupBy.isEmpty()) {
            body.put("track_total_hits", true);
            if (metrics.size() > 0) {
                body.set("aggregations", metrics);
            }
            JsonNode response = transport.search(body);
            buckets.add(bucket(groupBy, aggregations, metrics, response.path("aggregations"), response.path("hits").path("total").path("value")));
        } else {
            ArrayNode sources = mapper.createArrayNode();
            for (String key : groupBy) {
                sources.addObject().putObject(key).putObject("terms").put("field", ElasticsearchRules.fieldName(key)).put("missing_bucket", true);
            }
            ObjectNode group = body.putObject("aggregations").putObject(GROUP_BY);
            ObjectNode composite = group.putObject("composite").put("size", transport.fetchSize);
            composite.set("sources", sources);
            if (metrics.size() > 0) {
                group.set("aggregations", metrics);
            }
            while (true) {
                JsonNode result = transport.search(body).path("aggregations").path(GROUP_BY);
                for (JsonNode bucket : result.path("buckets")) {
                    buckets.add(bucket(groupBy, aggregations, metrics, bucket, bucket.path("doc_count")));
                }
                if (result.path("buckets").size() < transport.fetchSize || !result.has("after_key")) {
                    break;
                }
                composite.set("after", result.get("after_key"));
            }
        }
        Comparator<JsonNode[]> order = null;
        for (Map.Entry<String, RelFieldCollation.Direction> s : sort) {
            int column = indexOf(columns, s.getKey());
            if (column >= 0) {
                Comparator<JsonNode[]> byColumn = (a, b) -> compare(a[column], b[column]);
                byColumn = s.getValue().isDescending() ? byColumn.reversed() : byColumn;
                order = order == null ? byColumn : order.thenComparing(byColumn);
            }
        }
        if (order != null) {
            buckets.sort(order);
        }
        int to = fetch == null ? buckets.size() : (int) Math.min(buckets.size(), from + fetch);
        List<Object> rows = new ArrayList<>();
        for (JsonNode[] bucket : buckets.subList((int) Math.min(from, to), to)) {
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < row.length; i++) {
                // A field is found by its name, by the name it aliases, else by its position.
                String name = fields.get(i).getKey();
                int column = indexOf(columns, name);
                column = column >= 0 ? column : indexOf(columns, items.get(name.toLowerCase(Locale.ROOT)));
                column = column >= 0 ? column : i;
                row[i] = column < bucket.length ? convert(bucket[column], fields.get(i).getValue()) : null;
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * One bucket's values: the group keys, then each aggregation's value.
     */
    private static JsonNode[] bucket(List<String> groupBy, List<Map.Entry<String, String>> aggregations, ObjectNode metrics,
                                     JsonNode bucket, JsonNode docCount) {
        JsonNode[] values = new JsonNode[groupBy.size() + aggregations.size()];
        for (int i = 0; i < groupBy.size(); i++) {
            values[i] = bucket.path("key").path(groupBy.get(i));
        }
        for (int i = 0; i < aggregations.size(); i++) {
            String name = aggregations.get(i).getKey();
            JsonNode aggregation = bucket.path(name);
            // A terms aggregation (ANY_VALUE) gives its first key.
            values[groupBy.size() + i] = !metrics.has(name) ? docCount
                    : aggregation.has("buckets") ? aggregation.path("buckets").path(0).path("key") : aggregation.path("value");
        }
        return values;
    }

    private static int indexOf(List<String> columns, String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Nulls sort after every value, as Calcite orders them by default.
     */
    private static int compare(JsonNode a, JsonNode b) {
        boolean aNull = a.isNull() || a.isMissingNode();
        boolean bNull = b.isNull() || b.isMissingNode();
        if (aNull || bNull) {
            return Boolean.compare(aNull, bNull);
        }
        return a.isNumber() && b.isNumber() ? a.decimalValue().compareTo(b.decimalValue()) : a.asText().compareTo(b.asText());
    }

    /**
     * A JSON value as the given class; a one-element array (as the "fields" section gives values)
     * counts as its element.
     */
    private Object convert(JsonNode value, Class type) {
        if (value.isNull() || value.isMissingNode()) {
            return null;
        }
        if (value.isArray() && value.size() == 1) {
            value = value.get(0);
        }
        if (type == String.class && value.isContainerNode()) {
            return value.toString();
        }
        return mapper.convertValue(value, type);
    }

    private static SqlTypeName sqlType(FieldType type) {
        switch (type) {
            case BOOLEAN:
                return SqlTypeName.BOOLEAN;
            case LONG:
            case DATETIME:
                return SqlTypeName.BIGINT;
            case DECIMAL:
                return SqlTypeName.DOUBLE;
            default:
                return SqlTypeName.VARCHAR;
        }
    }
}
