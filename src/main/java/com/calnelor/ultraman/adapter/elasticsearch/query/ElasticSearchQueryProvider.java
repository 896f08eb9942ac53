/*
 * Answers a query on one entity from the index store by turning the Calcite plan into
 * Elasticsearch request fragments. query returns an empty list when the index name is null or
 * "$TEMP$", and also when ElasticCustomShuttle finds any join in the plan. Otherwise it builds an
 * ElasticsearchTable over a cached transport. ToElasticsearchQueryShuttle then walks the plan
 * bottom-up and fills one ElasticsearchRel.Implementor with filter, field, script, sort, group-by
 * and aggregation parts. query adds a default field list and an existence query, passes everything
 * to the table's find and flattens the rows it gets back.
 */
package com.calnelor.ultraman.adapter.elasticsearch.query;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.adapter.elasticsearch.ElasticsearchConstants;
import com.calnelor.ultraman.adapter.elasticsearch.ElasticsearchRel;
import com.calnelor.ultraman.adapter.elasticsearch.ElasticsearchRules;
import com.calnelor.ultraman.adapter.elasticsearch.ElasticsearchTable;
import com.calnelor.ultraman.adapter.elasticsearch.PredicateAnalyzer;
import com.calnelor.ultraman.adapter.elasticsearch.QueryBuilders;
import com.calnelor.ultraman.adapter.elasticsearch.query.utils.ParseSqlNodeUtils;
import com.calnelor.ultraman.adapter.elasticsearch.rules.ElasticsearchFilter;
import com.calnelor.ultraman.adapter.elasticsearch.service.ManageBocpMetadataService;
import com.calnelor.ultraman.adapter.elasticsearch.transport.ElasticsearchTransportExecutor;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.metadata.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.plus.storage.pojo.dto.select.SelectConfig;
import com.calnelor.ultraman.sdk.core.calcite.oqs.DataQueryProvider;
import com.calnelor.ultraman.sdk.core.calcite.oqs.OqsengineAggregate;
import com.calnelor.ultraman.sdk.core.calcite.oqs.OqsengineFilter;
import com.calnelor.ultraman.sdk.core.calcite.oqs.OqsengineProject;
import com.calnelor.ultraman.sdk.core.calcite.oqs.OqsengineSort;
import com.calnelor.ultraman.sdk.core.config.ExecutionConfig;
import com.calnelor.ultraman.sdk.core.datasource.route.TransportExecutor;
import com.calnelor.ultraman.sdk.core.facade.ProfileFetcher;

import io.micrometer.core.annotation.Timed;
import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.calcite.DataContext;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.StructKind;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.Pair;
import org.elasticsearch.client.ElasticsearchTransport;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

public class ElasticSearchQueryProvider implements DataQueryProvider {

    private static final Logger log = LoggerFactory.getLogger(ElasticSearchQueryProvider.class);

    @Lazy
    @Qualifier("elasticSearchDS")
    @Autowired
    private DataSource esDataSource;

    @Autowired
    private ContextService contextService;

    @Autowired
    private EntityClassEngine engine;

    @Lazy
    @Autowired
    private ExecutionConfig executionConfig;

    @Autowired
    private TransportExecutor transportExecutor;

    /**
     * Set only through the constructor and passed to every transport built in getSearchTable.
     */
    private int fetchSize;

    @Autowired
    private ManageBocpMetadataService manageBocpMetadataService;

    /**
     * Transports are cached by the pair (lowercased entity code, index name), so repeated queries
     * on the same index reuse one transport.
     */
    private Map<Tuple2<String, String>, ElasticsearchTransport> transportMap = new ConcurrentHashMap<>();


    public ElasticSearchQueryProvider(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public void setEsDataSource(DataSource esDataSource) {
        this.esDataSource = esDataSource;
    }

    public void setContextService(ContextService contextService) {
        this.contextService = contextService;
    }

    public void setEngine(EntityClassEngine engine) {
        this.engine = engine;
    }

    public void setExecutionConfig(ExecutionConfig executionConfig) {
        this.executionConfig = executionConfig;
    }

    @Override
    public QueryProviderType type() {
        return QueryProviderType.INDEX;
    }

    @Autowired
    private ProfileFetcher fetcher;

    @Autowired
    private ObjectMapper mapper;

    /**
     * The engine given to every ElasticsearchTable built in getSearchTable.
     */
    @Autowired
    private EntityClassEngine classEngine;

    @Timed(value = "oqs.process.delay.latency", percentiles = {0.5, 0.9, 0.99}, extraTags = {"query","es"})
    @Override
    public List<Object> query(String app, IEntityClass entityClass,
                              String profile, RelDataType type, List<RexNode> ops, List<Map.Entry<String, Tuple2<StructKind, Class>>> fields,
                              List<Pair<RexNode, String>> projects, List<Map.Entry<String, RelFieldCollation.Direction>> sort,
                              Long offset, Long fetch, List<String> groupBy, List<AggregateCall> aggs, List<RelHint> hints,
                              RelNode rawTree, DataContext dataContext) {
        // Marks the shared context as an index invocation before any lookup, so the entry is set
        // even when the method returns early.
        contextService.getAll().put("invocation", "index");

        // A missing offset means start at the first row; find receives this value, not the offset
        // from the plan's sort.
        if (offset == null) {
            offset = 0L;
        }

        Tuple2<String, String> searchIndex = manageBocpMetadataService.getSearchSegmentIndex(profile,entityClass.code());

        // A null tuple skips this check and the query continues.
        if (searchIndex != null) {
            if (searchIndex._2 == null || searchIndex._2.equalsIgnoreCase("$TEMP$")) { //如果是temp索引，则直接返回空置
                return Collections.emptyList();
            }
        }

        ParseSqlNodeUtils.getSelectConfig(profile, type, ops, fields, projects, sort, offset, fetch, groupBy, aggs, hints, rawTree, dataContext);

        ElasticCustomShuttle elasticCustomShuttle = new ElasticCustomShuttle();

        // Can throw ElasticSqlValidatorException when too many joins are stacked above a table
        // scan.
        rawTree.accept(elasticCustomShuttle);

        List<Object> retList = new ArrayList<>();

        // Any join in the plan gives an empty result and sends no request.
        if(elasticCustomShuttle.getJoinsCounter()){
            return Collections.emptyList();
        }

        ElasticsearchTable searchTable = getSearchTable(app, entityClass.code());

        ElasticsearchRel.Implementor implementor = new ElasticsearchRel.Implementor();

        implementor.elasticsearchTable = searchTable;

        // Only this walk fills the implementor, so everything read from it below comes from the
        // plan nodes it handled.
        rawTree.accept(new ToElasticsearchQueryShuttle(implementor));

        try {
            // Copied so the fragments added next do not go into the implementor's own list.
            List<String> targetFields = new ArrayList<>(implementor.list);
            // With no projections, every field of the entity is requested by its lowercased name;
            // fields Name and Age give {"fields" : ["name","age"]}.
            if (projects.isEmpty()) {
                Collection<IEntityField> allSelfFields = entityClass.fields();
                String findString = allSelfFields.stream()
                        .map(x -> "\"".concat(x.name().toLowerCase()).concat("\""))
                        .collect(Collectors.joining(","));
                targetFields.add("{\"fields\" : [".concat(findString).concat("]}"));
            }

            StringWriter writer = new StringWriter();
            JsonGenerator generator = mapper.getFactory().createGenerator(writer);
            // Adds a constant_score query whose bool must clause requires a create_time field,
            // wrapped as a "query" fragment.
            QueryBuilders.constantScoreQuery(QueryBuilders.boolQuery().must(QueryBuilders.existsQuery("create_time"))).writeJson(generator);
            // Flushed before writer.toString so all buffered JSON is in the text.
            generator.flush();
            generator.close();
            targetFields.add("{\"query\":".concat(writer.toString()).concat("}"));

            // Field types are keyed by lowercased name to match the names requested above; fetch
            // comes from the plan's sort, while offset is the local value.
            Enumerable<Object> objects = searchTable.find(
                    targetFields,
                    fields.stream().map(x -> Pair.of(x.getKey().toLowerCase(), x.getValue()._2)).collect(Collectors.toList()),
                    implementor.sort,
                    implementor.groupBy,
                    implementor.aggregations,
                    implementor.expressionItemMap,
                    offset,
                    implementor.fetch,
                    rawTree,
                    dataContext
            );

            Iterator<Object> iterator = objects.iterator();

            while (iterator.hasNext()) {
                Object[] next = (Object[]) iterator.next();
                // A row with one column is unwrapped to its value, so ["a"] becomes "a"; rows with
                // more columns stay arrays.
                if (next.length > 1) {
                    retList.add(next);
                } else {
                    retList.add(next[0]);
                }
            }

        } catch (IOException e) {
            // Only JSON generation throws IOException in this block; it is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return retList;
    }


    /**
     * Turns each plan node of the four Oqsengine kinds into parts of the shared implementor; for
     * other node types the walk only visits their inputs.
     */
    class ToElasticsearchQueryShuttle extends RelShuttleImpl {

        private ElasticsearchRel.Implementor implementor;

        public ToElasticsearchQueryShuttle(ElasticsearchRel.Implementor implementor) {
            this.implementor = implementor;
        }

        @Override
        public RelNode visit(RelNode other) {
            // super.visit handles the inputs first, so children are translated before their
            // parent; the alias mappings of a projection are in place before a sort or aggregate
            // above it reads expressionItemMap.
            RelNode relNode = super.visit(other);
            if (relNode instanceof OqsengineAggregate) { //select sum("age") from "issue_test" group by "state"
                genGroupBy(implementor, (OqsengineAggregate) relNode);
            } else if (relNode instanceof OqsengineProject) { //select *
                genProject(implementor, (OqsengineProject) relNode);
            } else if (relNode instanceof OqsengineFilter) { //filter
                genFilter(implementor, (OqsengineFilter) relNode);
            } else if (relNode instanceof OqsengineSort) {
                genSort(implementor, (OqsengineSort) relNode);
            }
            return relNode;
        }
    }

    /**
     * Sort names come from this node's row type and are replaced by the raw expression when a
     * projection below gave them an alias.
     */
    private void genSort(ElasticsearchRel.Implementor implementor, OqsengineSort relNode) {
        List<RelDataTypeField> fields = relNode.getRowType().getFieldList();
        for (RelFieldCollation fieldCollation : relNode.collation.getFieldCollations()) {
            final String name = fields.get(fieldCollation.getFieldIndex()).getName();
            String rawName = implementor.expressionItemMap.getOrDefault(name, name);
            implementor.addSort(rawName, fieldCollation.getDirection());
        }
        // Offset and fetch are cast to RexLiteral, so they must be literal values; a dynamic
        // parameter would fail the cast.
        if (relNode.offset != null) {
            implementor.offset(((RexLiteral) relNode.offset).getValueAs(Long.class));
        }
        if (relNode.fetch != null) {
            implementor.fetch(((RexLiteral) relNode.fetch).getValueAs(Long.class));
        }
    }

    /**
     * Translates the filter condition into one query fragment using the table's mapper; a
     * condition the analyzer cannot handle fails the whole query with an unchecked exception.
     */
    private void genFilter(ElasticsearchRel.Implementor implementor, OqsengineFilter relNode) {
        ObjectMapper mapper = implementor.elasticsearchTable.mapper;
        ElasticsearchFilter.PredicateAnalyzerTranslator translator = new ElasticsearchFilter.PredicateAnalyzerTranslator(mapper, relNode.getRowType());
        try {
            implementor.add(translator.translateMatch(relNode.getCondition()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (PredicateAnalyzer.ExpressionNotAnalyzableException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sorts each named projection by kind: an item is mapped and also fetched as a field; another
     * expression is only mapped; an expression equal to its alias, ignoring case, is fetched under
     * its lowercased name; the rest become script fields.
     */
    private void genProject(ElasticsearchRel.Implementor implementor, OqsengineProject oqsengineProject) {
        List<String> inFields = ElasticsearchRules.elasticsearchFieldNames(oqsengineProject.getInput().getRowType());
        ElasticsearchRules.RexToElasticsearchTranslator translator = new ElasticsearchRules.RexToElasticsearchTranslator(new JavaTypeFactoryImpl(), inFields);
        final List<String> fields = new ArrayList<>();
        final List<String> scriptFields = new ArrayList<>();
        boolean hasSelectStar = false;
        for (Pair<RexNode, String> pair : oqsengineProject.getNamedProjects()) {
            final String name = pair.right;
            final String expr = pair.left.accept(translator);
            // Alias mappings are recorded in this loop, before the select-all return below, so
            // sort and group-by can still resolve them.
            hasSelectStar |= ElasticsearchConstants.isSelectAll(name);

            if (ElasticsearchRules.isItem(pair.left)) {
                implementor.addExpressionItemMapping(name, expr);
                fields.add(expr);
            } else if (ElasticsearchRules.isExpr(pair.left)) {
                implementor.addExpressionItemMapping(name, expr);
            } else if (expr.equalsIgnoreCase(name)) {
                fields.add(name.toLowerCase());
            } else {
                // A literal becomes a script with the text after the first colon. For example,
                // "literal":"42" for alias x gives "x":{"script": "42"}.
                if (expr.matches("\"literal\":.+")) {
                    scriptFields.add(
                            ElasticsearchRules.quote(name) + ":{\"script\": " + expr.substring(expr.indexOf(':') + 1) + "}");
                } else {
                    // Any other expression is mapped and then read through the table's
                    // scripted-field prefix, indexed by the expression.
                    implementor.addExpressionItemMapping(name, expr);
                    scriptFields.add(
                            ElasticsearchRules.quote(name) + ":{\"script\":\""
                                    + implementor.elasticsearchTable.scriptedFieldPrefix() + "['" + expr + "']\"}");
                }
            }
        }

        // A select-all projection adds no fields or script_fields fragment at all.
        if (hasSelectStar) {
            return;
        }

        final StringBuilder query = new StringBuilder();

        // _id is left out of the fields list.
        final List<String> newList = fields.stream()
                .filter(f -> !"_id".equals(f))
                .map(ElasticsearchRules::quote)
                .collect(Collectors.toList());

        final String findString = String.join(", ", newList);

        query.append("\"fields\" : [").append(findString).append("],");

        query.append("\"script_fields\": {" + String.join(", ", scriptFields) + "}");
        // Fragments that start with a "_source" key are removed before the new fields fragment is
        // added.
        implementor.list.removeIf(l -> l.startsWith("\"_source\""));
        implementor.add("{" + query + "}");
    }

    private void genGroupBy(ElasticsearchRel.Implementor implementor, OqsengineAggregate agg) {
        // Group keys and call arguments are indexes into the aggregate's input row type.
        final List<String> inputFields = fieldNames(agg.getInput().getRowType());
        for (Integer group : agg.getGroupSet()) {
            // Dots become underscores only in group keys, so a key a.b is looked up as a_b;
            // aggregate arguments keep their dots.
            final String name = inputFields.get(group).replace(".", "_");
            implementor.addGroupBy(implementor.expressionItemMap.getOrDefault(name, name));
        }
        final ObjectMapper mapper = implementor.elasticsearchTable.mapper;
        for (AggregateCall aggCall : agg.getAggCallList()) {
            final List<String> names = new ArrayList<>();
            for (Integer arg : aggCall.getArgList()) {
                names.add(inputFields.get(arg));
            }
            final ObjectNode aggregation = mapper.createObjectNode();
            // Each call becomes one object keyed by its Elasticsearch type; SUM(age) gives
            // {"sum":{"field":"age"}} when age has no mapping.
            final ObjectNode field = aggregation.with(toElasticAggregate(aggCall));
            // A call with no arguments, such as COUNT(*), counts over _id.
            final String name = names.isEmpty() ? "_id" : names.get(0);
            field.put("field", implementor.expressionItemMap.getOrDefault(name, name));

            if (aggCall.getAggregation().getKind() == SqlKind.ANY_VALUE) {
                // ANY_VALUE becomes a terms aggregation limited to a single bucket.
                field.put("size", 1);
            }
            implementor.addAggregation(aggCall.getName(), aggregation.toString());
        }
    }

    private static List<String> fieldNames(final RelDataType relDataType) {
        final List<String> names = new ArrayList<>();
        for (RelDataTypeField rdtf : relDataType.getFieldList()) {
            names.add(rdtf.getName());
        }
        return names;
    }

    private static String toElasticAggregate(AggregateCall call) {
        final SqlKind kind = call.getAggregation().getKind();
        switch (kind) {
            case COUNT:
                // A count becomes cardinality only when it is both distinct and approximate; an
                // exact COUNT(DISTINCT x) is sent as value_count.
                return (call.isDistinct() && call.isApproximate()) ? "cardinality" : "value_count";
            case SUM:
                return "sum";
            case MIN:
                return "min";
            case MAX:
                return "max";
            case AVG:
                return "avg";
            case ANY_VALUE:
                return "terms";
            default:
                // Any other aggregate kind cannot be translated and fails the query.
                throw new IllegalArgumentException("Unknown aggregation kind " + kind + " for " + call);
        }
    }

    private boolean hasCount(SelectConfig selectConfig) {

        // Hint names are compared ignoring case.
        return selectConfig.getHints().stream().anyMatch(x -> x.hintName.equalsIgnoreCase("show_count"));

    }

    private ElasticsearchTable getSearchTable(String appCode, String  code) {

        // The profile is read again from the context; query's profile argument is not used here.
        String profile = fetcher.getProfile(contextService.getAll());

        // transportExecutor must be an ElasticsearchTransportExecutor, or the cast fails.
        RestClient client = ((ElasticsearchTransportExecutor)transportExecutor).executor(profile).getLowLevelClient();

        Tuple2<String, String> searchIndex = manageBocpMetadataService.getSearchSegmentIndex(profile, code  );
        // Needs a non-null tuple from the lookup; the key pairs the lowercased code with the index
        // name.
        Tuple2<String, String> key = Tuple.of(code.toLowerCase(Locale.ROOT), searchIndex._2);
        ElasticsearchTransport elasticsearchTransport = transportMap.get(key);
        String prefix = manageBocpMetadataService.getIndexPrefix(profile, appCode);
        ElasticsearchTransport transport;
        // The first call for a key builds a transport with the current client and stores it; later
        // calls reuse that transport along with the client it was built with.
        if (elasticsearchTransport == null) {
            transport = new ElasticsearchTransport(client, mapper,searchIndex, code.toLowerCase(Locale.ROOT),fetchSize);
            transportMap.put(key, transport);
        } else {
            transport = elasticsearchTransport;
        }
        // A new table wraps the transport on every call; only the transport is cached.
        return new ElasticsearchTable(classEngine, transport, contextService, fetcher, prefix);
    }
}
