/*
 * Creates, inspects, extends and deletes Elasticsearch indices for entity fields. Every request
 * goes through a RestHighLevelClient that the injected transport executor picks for each profile.
 * Index creation applies shard and replica settings from buildSetting and a field mapping from the
 * getxContentBuilder overloads, which turn the field descriptions from
 * ElasticSearchMappingBuildUtils into JSON property definitions. putMapping adds fields to an
 * existing index after getMappings reports which top-level names are already mapped, and
 * joinMapping adds a parent-child join field. Failures are logged and rethrown as
 * RuntimeException, so callers get either an acknowledgement flag or an unchecked exception.
 */
package com.calnelor.ultraman.adapter.elasticsearch.service.impl;

import com.calnelor.ultraman.adapter.elasticsearch.service.IndexOperation;
import com.calnelor.ultraman.adapter.elasticsearch.service.constant.FieldMappingType;
import com.calnelor.ultraman.adapter.elasticsearch.service.constant.SettingProperties;
import com.calnelor.ultraman.adapter.elasticsearch.service.entity.FieldMapping;
import com.calnelor.ultraman.adapter.elasticsearch.service.utils.ElasticSearchMappingBuildUtils;
import com.calnelor.ultraman.adapter.elasticsearch.transport.ElasticsearchTransportExecutor;
import com.calnelor.ultraman.metadata.entity.FieldType;
import com.calnelor.ultraman.metadata.entity.IEntityField;
import com.calnelor.ultraman.sdk.core.datasource.route.TransportExecutor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.client.indices.GetMappingsResponse;
import org.elasticsearch.client.indices.PutMappingRequest;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ElasticSearchIndexImpl implements IndexOperation {

    private static final Logger log = LoggerFactory.getLogger(ElasticSearchIndexImpl.class);

    /**
     * Shard and replica counts that every index creation passes to buildSetting; when both are
     * zero, the SettingProperties defaults are used instead.
     */
    private int shards;

    private int replicas;

    private int retryOnConflict;

    private int threadHandleBatch = 1000;


    /**
     * Each call casts this to ElasticsearchTransportExecutor and asks it for the client of a
     * profile, so the injected bean must be that type or every operation fails with a
     * ClassCastException.
     */
    @Autowired
    private TransportExecutor elasticsearchTransportExecutor;


    public ElasticSearchIndexImpl(int shards, int replicas, int threadHandleBatch, int retryOnConflict) {
        this.shards = shards;
        this.replicas = replicas;
        this.retryOnConflict = retryOnConflict;
        this.threadHandleBatch = threadHandleBatch;
    }

    /**
     * Writes index settings into the request. The defaults replace the arguments only when both
     * are zero: (0, 0) takes both SettingProperties values, while (3, 0) is sent as three shards
     * and no replicas. The two limits of 1000 raise how many script fields and doc-value fields a
     * single search may request.
     */
    public static void buildSetting(CreateIndexRequest request, int number_of_shards, int number_of_replicas) {
        if (number_of_shards == 0 && number_of_replicas == 0) {
            number_of_replicas = SettingProperties.NUMBER_OF_REPLICAS;
            number_of_shards = SettingProperties.NUMBER_OF_SHARDS;
        }

        request.settings(Settings.builder()
                .put("index.number_of_shards", number_of_shards)
                .put("index.number_of_replicas", number_of_replicas)
                .put("index.max_script_fields", 1000)
                .put("index.max_docvalue_fields_search", 1000)
        );
    }

    //创建索引及映射
    @Override
    public boolean createIndexAndCreateMapping(String idxName, Collection<IEntityField> allFields, String profile) {
        // An existing index is left as it is, mapping included, and reported as success; new
        // fields reach it only through putMapping.
        try {
            //如果存在 index ，不用创建
            if (this.indexExists(idxName, profile)) {
                return true;
            }
            // The index is created under the lowercased name, matching the lowercased lookups in
            // indexExists and deleteIndex.
            CreateIndexRequest request = new CreateIndexRequest(idxName.toLowerCase(Locale.ROOT));
            //创建index的settings
            buildSetting(request, shards, replicas);
            //首先把多个field查询出来一个list，从list转成json格式


            //index的mapping，这样可以全文搜索
            request.mapping(getxContentBuilder(allFields, null));
            // The mapping is built with no prefix, so every field becomes a top-level property.
            RestHighLevelClient client = ((ElasticsearchTransportExecutor) elasticsearchTransportExecutor).executor(profile);
            // Returns the acknowledgement flag; an error from the cluster surfaces as an exception
            // and is logged and wrapped below.
            CreateIndexResponse res = client.indices().create(request, RequestOptions.DEFAULT);
            return res.isAcknowledged();
        } catch (Exception ex) {
            log.error(ex.getMessage());
            throw new RuntimeException(ex);
        }
    }


    //索引是否存在
    @Override
    public boolean indexExists(String idxName, String profile) {
        try {
            // Elasticsearch index names are lowercase, so the lookup lowercases the name, as
            // creation and deletion do.
            GetIndexRequest request = new GetIndexRequest(new String[]{idxName.toLowerCase(Locale.ROOT)});
            return ((ElasticsearchTransportExecutor) elasticsearchTransportExecutor).executor(profile).indices()
                    .exists(request, RequestOptions.DEFAULT);
        } catch (Exception ex) {
            log.error(ex.getMessage());
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean indexExists(String profile, String... idxNames) {
        try {
            // Lowercases every name into a new array of equal length, so one existence request
            // covers all of the names at once.
            String[] lowercaseIndices = new String[idxNames.length];
            int index = 0;
            for (String idxName : idxNames) {
                lowercaseIndices[index++] = idxName.toLowerCase(Locale.ROOT);
            }

            GetIndexRequest request = new GetIndexRequest(lowercaseIndices);
            return ((ElasticsearchTransportExecutor) elasticsearchTransportExecutor).executor(profile).indices()
                    .exists(request, RequestOptions.DEFAULT);
        } catch (Exception ex) {
            log.error(ex.getMessage());
            throw new RuntimeException(ex);
        }
    }




    //获得所有索引
    @Override
    public Set<String> getAllIndex(String profile) {
        try {
            // The wildcard asks for every index visible to the profile's client; the names come
            // back as a set, so the order of the response is not kept.
            GetIndexRequest request = new GetIndexRequest(new String[]{"*"});
            GetIndexResponse response = ((ElasticsearchTransportExecutor) elasticsearchTransportExecutor).executor(profile).indices().get(request, RequestOptions.DEFAULT);
            String[] indices = response.getIndices();
            return new HashSet<>(Arrays.asList(indices));
        } catch (Exception ex) {
            log.error(ex.getMessage());
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean joinMapping(String indexName, Set<String> relations, String entityClassCode, String profile) {
        try {
            // Adds a join field to an existing index; the index name is passed as given, with no
            // existence check first.
            PutMappingRequest putMappingRequest = new PutMappingRequest(indexName);

            AcknowledgedResponse acknowledgedResponse = ((ElasticsearchTransportExecutor) elasticsearchTransportExecutor).executor(profile).indices().putMapping(
                    putMappingRequest.source(getxContentBuilder(relations, entityClassCode)), RequestOptions.DEFAULT);
            return acknowledgedResponse.isAcknowledged();
        } catch (Exception ex) {
            log.error(ex.getMessage());
            throw new RuntimeException(ex);
        }
    }

    /**
     * Wraps the field definitions in the root mapping object with dynamic mapping turned on. The
     * two endObject calls close the properties object and then the root, and the builder must be
     * balanced before it is used as a request source.
     */
    private XContentBuilder getxContentBuilder(Collection<IEntityField> allFields, String prefixName) throws IOException {
        XContentBuilder properties = XContentFactory.jsonBuilder()
                .startObject()
                .field("dynamic", "true")
                .field("properties").startObject();

        properties = this.getxContentBuilder(allFields, properties,prefixName);
        properties.endObject();
        properties.endObject();
        return properties;
    }

    /**
     * Builds a mapping whose only property is a join field named after the entity class code plus
     * "_join". For entityClassCode "order" and relations {"line"}, the result is
     * properties.order_join = {type: join, relations: {order: [line]}}. With null or empty
     * relations, the relations object stays empty.
     */
    private XContentBuilder getxContentBuilder(Set<String> relations, String entityClassCode) throws IOException {
        XContentBuilder properties = XContentFactory.jsonBuilder()
                .startObject()
                .field("dynamic", "true")
                .field("properties").startObject();

        //line.relation = ["doc","order"]
        properties = properties.startObject(entityClassCode.concat("_join"))
                .field("type", "join")
                .startObject("relations");
        if (relations != null && relations.size() > 0) {
            properties = properties.field(entityClassCode, relations.toArray());
        }

        //relation
        properties.endObject();
        // With the one before it, these four closes end, in order, the relations object, the join
        // field, properties and the root.
        properties.endObject();

        properties.endObject();
        properties.endObject();

        return properties;
    }

    /**
     * Appends one property per field description and returns the same builder, still inside the
     * properties object for the caller to close. Dots in a field name become underscores so that
     * the name is not read as an object path, and then a prefix is joined with a dot: prefix
     * "addr" and field "city.name" give "addr.city_name", which Elasticsearch maps as city_name
     * inside an addr object.
     */
    private XContentBuilder getxContentBuilder(Collection<IEntityField> allFields, XContentBuilder properties, String prefixName) throws IOException {
        for (FieldMapping field : ElasticSearchMappingBuildUtils.getFieldInfos(allFields)) {
            String fieldName = field.getField().contains(".") ? field.getField().replace(".", "_")  : field.getField();
            fieldName = StringUtils.isNotEmpty(prefixName) ? prefixName.concat(".").concat(fieldName) : fieldName;
            // Text fields carry the analyzer from the field description and turn fielddata on,
            // which lets sorting and aggregations run on analyzed text.
            if (StringUtils.equalsIgnoreCase(field.getType(), FieldMappingType.TEXT.getType())) {
                properties = properties.startObject(fieldName)
                        .field("type", FieldMappingType.TEXT.getType())
                        .field("analyzer", field.getAnalyzer())
                        .field("fielddata", "true");
                properties.endObject();
            } else if (StringUtils.equalsIgnoreCase(field.getType(), FieldMappingType.KEYWORD.getType())) {
                properties = properties.startObject(fieldName).field("type", FieldMappingType.KEYWORD.getType()).endObject();

                // For a field whose entity type is STRINGS, a sibling "@raw" text property is
                // added next to the keyword one; it sets no analyzer, so the index default
                // analyzer applies.
                if (field.getOriginField().type() == FieldType.STRINGS) {
                    properties = properties.startObject(fieldName.concat("@raw")).field("type", FieldMappingType.TEXT.getType()).endObject();
                }
            } else if (StringUtils.equalsIgnoreCase(field.getType(), FieldMappingType.LONG.getType())) {
                properties = properties.startObject(fieldName).field("type", FieldMappingType.LONG.getType()).endObject();
            } else if (StringUtils.equalsIgnoreCase(field.getType(), FieldMappingType.DOUBLE.getType())) {
                properties = properties.startObject(fieldName).field("type", FieldMappingType.DOUBLE.getType()).endObject();
            } else if (StringUtils.equalsIgnoreCase(field.getType(), FieldMappingType.BOOLEAN.getType())) {
                properties = properties.startObject(fieldName).field("type", FieldMappingType.BOOLEAN.getType()).endObject();
            }
        }

        return properties;
    }


    //删除index
    public boolean deleteIndex(String idxName, String profile) {
        try {
            // A missing index counts as deleted: it is logged and true is returned without sending
            // a request.
            if (!this.indexExists(idxName, profile)) {
                log.error(" idxName={} \u4e0d\u5b58\u5728", idxName);
                return true;
            }
            // Deletion uses the lowercased name, so a mixed-case name removes the index that
            // createIndexAndCreateMapping created for it.
            AcknowledgedResponse delete = ((ElasticsearchTransportExecutor) elasticsearchTransportExecutor).executor(profile).indices().delete(
                    new DeleteIndexRequest(idxName.toLowerCase(Locale.ROOT)),
                    RequestOptions.DEFAULT
            );

            return delete.isAcknowledged();
        } catch (Exception ex) {
            log.error(ex.getMessage());
            throw new RuntimeException(ex);
        }
    }


    @Override
    public boolean putMapping(String idxName, Collection<IEntityField> appendFields, String prefixName, String profile) {

        // Only IOException is caught here, so runtime errors from the client or the mapping lookup
        // reach the caller unwrapped and are not logged.
        try {
            // Names are compared as written (lowercase, dots as underscores) against top-level
            // mapped names. Fields already mapped are dropped so put-mapping does not try to
            // redefine them; prefixed fields sit below their prefix, so none of them is dropped.
            Map<String, String> mappings = getMappings(idxName, profile);
            List<IEntityField> filterFields = appendFields.stream().filter(fields -> StringUtils.isNotEmpty(prefixName) ||
                    mappings.get(fields.name().toLowerCase(Locale.ROOT).replace(".", "_")) == null
            ).collect(Collectors.toList());
            PutMappingRequest putMappingRequest = new PutMappingRequest(idxName);

            AcknowledgedResponse acknowledgedResponse = ((ElasticsearchTransportExecutor) elasticsearchTransportExecutor).executor(profile).indices().putMapping(
                    putMappingRequest.source(getxContentBuilder(filterFields, prefixName)), RequestOptions.DEFAULT);
            return acknowledgedResponse.isAcknowledged();
        } catch (IOException ex) {
            log.error(ex.getMessage());
            throw new RuntimeException(ex);
        }

    }

    /**
     * Returns the top-level fields of the index mapping as lowercased name to mapping type,
     * looking up the response by idxName exactly as passed. Object fields that hold their own
     * properties and no type map to null. For a source {properties: {Name: {type: keyword}}}, the
     * result is {name=keyword}.
     */
    public Map<String, String> getMappings(String idxName, String profile) throws IOException {
        Map<String, String> fieldTypes = new HashMap<>();
        GetMappingsRequest getMappings = new GetMappingsRequest().indices(idxName);
        GetMappingsResponse getMappingResponse = ((ElasticsearchTransportExecutor) elasticsearchTransportExecutor).executor(profile).indices().getMapping(getMappings,RequestOptions.DEFAULT);
        Map<String, MappingMetadata> mappings = getMappingResponse.mappings();

        Map<String, Object> indexFields = mappings.get(idxName).sourceAsMap();

        // Only the properties entry is read; dynamic and other root settings are skipped, and
        // nested properties are not walked.
        indexFields.entrySet().stream().filter(x -> "properties".equalsIgnoreCase(x.getKey())).forEach(entry -> {

            Map<String, Map> fieldProperties = (Map<String, Map>) entry.getValue();

            fieldProperties.entrySet().stream().forEach(field -> {

                fieldTypes.put(field.getKey().toLowerCase(Locale.ROOT), (String) field.getValue().get("type"));
            });
        });
        return fieldTypes;
    }
}
