/*
 * Writes batches of CDC entity changes into Elasticsearch and builds the JSON mappings its indices
 * use. sync cuts the incoming list into chunks of threadHandleBatch and runs each chunk on the
 * executor. Within a chunk, deleted entities go to deleteBatch and the rest to saveOrUpdate, with
 * upserts sent first. Both paths call handleTenantsBatchRows, which loads each entity's class,
 * picks its write index through ManageBocpMetadataService and groups rows by profile and then by
 * index, adding join markers, father-class rows and prefixed wide rows for to-one relations. Each
 * index group becomes one BulkRequest, and sumbitBulk sends each profile's requests on the
 * four-thread ForkJoinPool, reporting false on the first failure.
 */
package com.calnelor.ultraman.adapter.elasticsearch.service.impl;

import com.calnelor.ultraman.adapter.elasticsearch.service.ManageBocpMetadataService;
import com.calnelor.ultraman.adapter.elasticsearch.service.constant.FieldMappingType;
import com.calnelor.ultraman.adapter.elasticsearch.service.entity.FieldMapping;
import com.calnelor.ultraman.adapter.elasticsearch.service.utils.ElasticSearchMappingBuildUtils;
import com.calnelor.ultraman.adapter.elasticsearch.service.utils.ThreadPoolExecutorUtils;
import com.calnelor.ultraman.adapter.elasticsearch.transport.ElasticsearchTransportExecutor;
import com.calnelor.ultraman.adapter.elasticsearch.utils.DynamicConfigUtils;
import com.calnelor.ultraman.cdc.adapter.CDCFilter;
import com.calnelor.ultraman.cdc.adapter.EngineAdapterService;
import com.calnelor.ultraman.cdc.adapter.IndexUpsertBeforeCallBack;
import com.calnelor.ultraman.metadata.cdc.OqsEngineEntity;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.metadata.entity.FieldType;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.metadata.entity.IEntityField;
import com.calnelor.ultraman.metadata.entity.IRelation;
import com.calnelor.ultraman.sdk.core.datasource.route.TransportExecutor;
import com.calnelor.ultraman.sdk.core.datasource.route.dynamic.config.DynamicConfig;

import io.vavr.Tuple2;
import io.vavr.Tuple4;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.join.query.JoinQueryBuilders;
import org.elasticsearch.join.query.ParentIdQueryBuilder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Collaborators arrive by field injection or through the setters below; the constructor only takes
 * the sizing and retry settings.
 */
public class ElasticSearchServiceImpl implements EngineAdapterService {

    private static final Logger log = LoggerFactory.getLogger(ElasticSearchServiceImpl.class);

    @Autowired
    public EntityClassEngine entityClassEngine;

    @Autowired
    private DynamicConfig dynamicConfig;

    /**
     * Stays an empty list when no CDCFilter beans exist, because required = false skips injection
     * rather than setting null; getFilters hands out this same list.
     */
    @Autowired(required = false)
    private List<CDCFilter> filters = new ArrayList<>();

    /**
     * Seconds sync waits on each chunk's future. The waits run one after another, so three slow
     * chunks can together hold sync for close to 150 seconds.
     */
    private long writeTimeOut = 50L;

    @Autowired(required = false)
    private List<IndexUpsertBeforeCallBack> beforeCallBacks = new ArrayList<>();

    /**
     * Four-thread pool used only by sumbitBulk. The parallel bulk stream is started from a task in
     * this pool, so its work runs on these threads rather than on the common pool.
     */
    private ForkJoinPool pool = new ForkJoinPool(4);

    @Autowired
    private ManageBocpMetadataService manageBocpMetadataService;

    /**
     * Cast to ElasticsearchTransportExecutor wherever a client is needed; it supplies a
     * RestHighLevelClient per profile.
     */
    @Autowired
    private TransportExecutor elasticsearchTransportExecutor;

    /**
     * Running totals for the log line in sync: milliseconds spent and documents handled, counted
     * only for calls that fully succeed.
     */
    private volatile double sync_time = 0;

    private volatile long sync_docs = 0;
    private int shards;

    private int replicas;

    /**
     * Passed to every upsert, so Elasticsearch retries a version conflict on the same document
     * that many times before reporting a failure in the bulk response.
     */
    private int retryOnConflict;

    /**
     * Chunk size for sync. It must be positive, because sync divides by it and a zero throws
     * ArithmeticException.
     */
    private int threadHandleBatch = 1000;

    /**
     * Runs the per-chunk tasks submitted by submitThreadHandler; it comes from
     * ThreadPoolExecutorUtils, not from injection.
     */
    private ThreadPoolExecutor executor = ThreadPoolExecutorUtils.executor;

    /**
     * Sets shard and replica counts, chunk size and the conflict retry count; collaborators are
     * injected after construction.
     */
    public ElasticSearchServiceImpl(int shards, int replicas, int threadHandleBatch, int retryOnConflict) {
        this.shards = shards;
        this.replicas = replicas;
        this.threadHandleBatch = threadHandleBatch;
        this.retryOnConflict = retryOnConflict;
    }

    public void setDynamicConfig(DynamicConfig dynamicConfig) {
        this.dynamicConfig = dynamicConfig;
    }

    public void setFilters(List<CDCFilter> filters) {
        this.filters = filters;
    }

    public void setBeforeCallBacks(List<IndexUpsertBeforeCallBack> beforeCallBacks) {
        this.beforeCallBacks = beforeCallBacks;
    }

    public void setManageBocpMetadataService(ManageBocpMetadataService manageBocpMetadataService) {
        this.manageBocpMetadataService = manageBocpMetadataService;
    }

    public void setElasticsearchTransportExecutor(TransportExecutor elasticsearchTransportExecutor) {
        this.elasticsearchTransportExecutor = elasticsearchTransportExecutor;
    }

    public void setEntityClassEngine(EntityClassEngine entityClassEngine) {
        this.entityClassEngine = entityClassEngine;
    }

    /**
     * 根据bocp元数据生成elastic mapping
     * @param allFields
     * @return
     * @throws IOException
     */
    private XContentBuilder getxContentBuilder(Collection<IEntityField> allFields, String prefixName) throws IOException {
        // The root turns on dynamic mapping, so fields skipped by the type switch are still mapped
        // from their first indexed value; properties is left open for the shared builder to fill.
        XContentBuilder properties = XContentFactory.jsonBuilder()
                .startObject().field("dynamic", "true")
                .field("properties")
                .startObject();
        // The overload fills properties, then the two endObject calls close properties and the
        // root, giving {"dynamic":"true","properties":{...}}.
        properties = getxContentBuilder(allFields, properties, prefixName);
        properties.endObject();
        properties.endObject();
        return  properties;
    }

    /**
     * 生成join域的mapping
     * @param relations
     * @param entityClassCode
     * @return
     * @throws IOException
     */
    private XContentBuilder getxContentBuilder(Set<String> relations, String entityClassCode) throws IOException {
        XContentBuilder properties = XContentFactory.jsonBuilder()
                .startObject().field("dynamic", "true")
                .field("properties")
                .startObject();
        // Produces
        // {"dynamic":"true","properties":{"<code>_join":{"type":"join","relations":{"<code>":[children]}}}};
        // for code customer with relations {order} that maps customer to [order] in customer_join.
        properties = properties.startObject(entityClassCode.concat("_join"))
                .field("type", "join")
                .startObject("relations");
        // A null or empty set leaves relations as an empty object, giving a join field with no
        // parent-child pairs.
        if (relations != null && relations.size() > 0) {
            properties = properties.field(entityClassCode, relations.toArray());
        }
        // These four closes match the four opens: relations, the join field, properties and the
        // root.
        properties.endObject();
        properties.endObject();
        properties.endObject();
        properties.endObject();
        return properties;
    }

    /**
     * commond构造es mapping filed基础方法
     * @param allFields
     * @param properties
     * @return
     * @throws IOException
     */
    private XContentBuilder getxContentBuilder(Collection<IEntityField> allFields, XContentBuilder properties, String prefixName) throws IOException {
        // Field types come from ElasticSearchMappingBuildUtils.getFieldInfos. Types other than
        // text, keyword, long, double and boolean get no entry here and are left to dynamic
        // mapping.
        for (FieldMapping field : ElasticSearchMappingBuildUtils.getFieldInfos(allFields)) {
            // Dots become underscores so each field name is one key. With prefix order, a field
            // addr.city ends as order.addr_city, where the only dot joins the prefix, matching the
            // code.key names that generateRelationOqsEngine writes into wide rows.
            String filedName = field.getField().contains(".") ? field.getField().replace(".", "_") : field.getField();
            filedName = StringUtils.isNotEmpty(prefixName) ?
                    prefixName.concat(".").concat(filedName) : filedName;
            // Text fields carry the analyzer from FieldMapping and enable fielddata, which lets
            // Elasticsearch sort and aggregate on analyzed text.
            if (StringUtils.equalsIgnoreCase(field.getType(), FieldMappingType.TEXT.getType())) {
                properties = properties.startObject(filedName)
                        .field("type", FieldMappingType.TEXT.getType())
                        .field("analyzer", field.getAnalyzer())
                        .field("fielddata", "true")
                        .endObject();
            } else if (StringUtils.equalsIgnoreCase(field.getType(), FieldMappingType.KEYWORD.getType())) {
                properties = properties.startObject(filedName)
                        .field("type", FieldMappingType.KEYWORD.getType())
                        .endObject();
                // A STRINGS field is mapped as keyword for exact matching and also gets a sibling
                // text field; for example, tags yields tags as keyword and tags@raw as text.
                if (field.getOriginField().type() == FieldType.STRINGS) {
                    properties = properties.startObject(filedName.concat("@raw"))
                            .field("type", FieldMappingType.TEXT.getType())
                            .endObject();
                }
            } else if (StringUtils.equalsIgnoreCase(field.getType(), FieldMappingType.LONG.getType())) {
                properties = properties.startObject(filedName)
                        .field("type", FieldMappingType.LONG.getType())
                        .endObject();
            } else if (StringUtils.equalsIgnoreCase(field.getType(), FieldMappingType.DOUBLE.getType())) {
                properties = properties.startObject(filedName)
                        .field("type", FieldMappingType.DOUBLE.getType())
                        .endObject();
            } else if (StringUtils.equalsIgnoreCase(field.getType(), FieldMappingType.BOOLEAN.getType())) {
                properties = properties.startObject(filedName)
                        .field("type", FieldMappingType.BOOLEAN.getType())
                        .endObject();
            }
        }
        return  properties;
    }


    @Override
    public List<CDCFilter> getFilters() {
        return this.filters;
    }

    @Override
    public List<IndexUpsertBeforeCallBack> getCallBacks() {
        return this.beforeCallBacks;
    }

    @Override
    public boolean initMetadataInitStatus() {
        // Reports whether ManageBocpMetadataService has finished loading; the same service answers
        // checkPassage and getWriteSegmentIndex during batching.
        return manageBocpMetadataService.getLoadFinish();
    }

    @Override
    public boolean sync(List<OqsEngineEntity> oqsEngineEntities) {
        // Futures are collected in chunk order and awaited only after every chunk is submitted, so
        // all chunks run concurrently before any result is read.
        List<Future> futures = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        // The loop runs size/threadHandleBatch + 1 times. With batch 1000, 2500 entities give
        // [0,1000), [1000,2000) and [2000,2500); 2000 entities give a third, empty chunk
        // [2000,2000). An empty list gives one empty chunk, and an empty chunk succeeds with
        // nothing to write.
        for(int i = 0; i <= oqsEngineEntities.size()/ threadHandleBatch; i++) {
            int endSubIndex = (i * threadHandleBatch + threadHandleBatch);
            // Clamps the last chunk's end to the list size so subList stays in range.
            endSubIndex = endSubIndex > oqsEngineEntities.size() ? oqsEngineEntities.size() : endSubIndex;
            // Chunks are subList views of the caller's list, so that list must not be changed
            // structurally while tasks are still running.
            this.submitThreadHandler(oqsEngineEntities.subList(i * threadHandleBatch, endSubIndex), futures);
        }
        for (Future future: futures) {
            try {
                // The first false result, or any exception including a timeout after writeTimeOut
                // seconds, makes sync return false at once. Chunks still running are neither
                // awaited nor cancelled, and the counters below stay unchanged.
                boolean status = (boolean) future.get(writeTimeOut, TimeUnit.SECONDS);
                if (!status) {
                    return false;
                }
            } catch (Exception e) {
                log.error(e.getMessage());
                return false;
            }
        }
        // Only a fully successful call reaches here; the elapsed time covers splitting, writing
        // and waiting.
        long elapsedTime = System.currentTimeMillis() - startTime;
        this.sync_time = this.sync_time +  elapsedTime;
        this.sync_docs = this.sync_docs + oqsEngineEntities.size();
        log.info("elastc_sync(单位毫秒)-------elastic总共同步时间time:({})----总共同步记录:docs({})-----当前批次同步数docs:({}) 当前批次处理时间time:({})",
                this.sync_time, this.sync_docs, oqsEngineEntities.size(), elapsedTime);
        return true;
    }

    /**
     * cdc消息分片后开启多线程同步
     * @param batchHandlerEntities
     * @param futures
     */
    private void submitThreadHandler(List<OqsEngineEntity> batchHandlerEntities, List<Future> futures) {
        // The task returns false instead of throwing, so sync sees every failure in a chunk as a
        // false result.
        Future<Boolean> future = this.executor.submit(() -> {
            try {
                List<OqsEngineEntity> threadBatchDeletes = new ArrayList<>();
                List<OqsEngineEntity> threadBatchUpserts = new ArrayList<>();
                // Entities are split by isDeleted, and each list keeps their relative order.
                batchHandlerEntities.forEach(entity -> {
                    if (entity.isDeleted()) {
                        threadBatchDeletes.add(entity);
                    } else {
                        threadBatchUpserts.add(entity);
                    }
                });
                // Upserts run before deletes; if the upserts fail, the deletes in this chunk are
                // not sent.
                if (threadBatchUpserts.size() > 0 && !this.saveOrUpdate(threadBatchUpserts)) {
                    return false;
                }
                if (threadBatchDeletes.size() > 0 && !this.deleteBatch(threadBatchDeletes)) {
                    return false;
                }
            } catch (Exception e) {
                // Exceptions, including the RuntimeException that handleTenantsBatchRows throws,
                // are logged with their message only and reported as a failed chunk.
                log.error("FAILURE,elasticsearch submitThreadHandler method execute failed!,cause by:{}", e.getMessage());
                return false;
            }
            return true;
        });
        futures.add(future);
    }

    /**
     * 新增或更新处理
     * @param oqsEngineEntitys
     * @return
     * @throws IOException
     */
    @Override
    public boolean saveOrUpdate(List<OqsEngineEntity> oqsEngineEntitys) throws IOException {
        // Holds one list of BulkRequests per profile key, with one request per target index, for
        // sumbitBulk.
        Map<String, List<BulkRequest>> tenantBulkRequests = new HashMap<>();
        //batchRows分租户分索引构造后，再分别为每个索引写入数据
        Map<String, Map<String, List<OqsEngineEntity>>>
                handleBatchRows = this.handleTenantsBatchRows(oqsEngineEntitys);
        // By now, handleTenantsBatchRows has dropped entities whose class fails to load or to
        // pass, or whose index cannot be resolved, and has added father and wide rows. Every row
        // here therefore goes to the index it is keyed under.
        handleBatchRows.entrySet().stream().forEach(tenantEngineEntitys -> {
            List<BulkRequest> bulkRequests = new ArrayList<>();
            tenantEngineEntitys.getValue().entrySet().stream().forEach(oqsEngineEntities -> {
                BulkRequest bulkRequest = new BulkRequest();
                oqsEngineEntities.getValue().forEach(oqsEngineEntity -> {
                    // The update uses the same id and routing as the inner index request. With
                    // docAsUpsert, the attributes are merged into an existing document, or stored
                    // as a new one if none exists.
                    UpdateRequest updateRequest = new UpdateRequest(oqsEngineEntities.getKey(),
                            String.valueOf(oqsEngineEntity.getId()));
                    IndexRequest indexRequest = new IndexRequest(oqsEngineEntities.getKey()).source(oqsEngineEntity.getAttributes(), XContentType.JSON);
                    indexRequest.id(String.valueOf(oqsEngineEntity.getId()));
                    // Wide rows carry the parent id as routing, which places a join child on its
                    // parent's shard as the join field requires; rows without routing use default
                    // id routing.
                    if (oqsEngineEntity.getRoutingId() != null) {
                        indexRequest.routing(oqsEngineEntity.getRoutingId());
                        updateRequest.routing(oqsEngineEntity.getRoutingId());
                    }
                    updateRequest.doc(indexRequest);
                    updateRequest.retryOnConflict(retryOnConflict);
                    updateRequest.docAsUpsert(true);
                    bulkRequest.add(updateRequest);
                });
                bulkRequests.add(bulkRequest);
            });
            tenantBulkRequests.put(tenantEngineEntitys.getKey(), bulkRequests);
        });
        return sumbitBulk(tenantBulkRequests);
    }

    /**
     * 多线程提交处理bulk
     * @param tenantBulkRequests
     * @return
     */
    private boolean sumbitBulk(Map<String, List<BulkRequest>> tenantBulkRequests ){
        // Profiles are written one after another. The first failing profile stops the loop, so
        // later profiles are not sent while earlier ones stay written.
        for(Map.Entry<String, List<BulkRequest>> bulkRequests: tenantBulkRequests.entrySet()) {
            Boolean result = null;
            try {
                result = pool.submit(() -> {
                    // The key default, in any case, selects the executor's null profile, undoing
                    // getProfile's mapping of an empty profile; a tenant literally named default
                    // shares that client.
                    String profile = StringUtils.equalsIgnoreCase(bulkRequests.getKey(),"default") ? null : bulkRequests.getKey();
                    // Requests for one profile run in parallel. filter keeps failures and findAny
                    // returns one if present, so the result is true only when no request failed,
                    // including when the list is empty.
                    return bulkRequests.getValue().stream().parallel()
                            .map(x -> {
                                // IMMEDIATE refresh makes written documents searchable as soon as
                                // bulk returns, at the cost of one refresh per request.
                                x.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
                                BulkResponse bulk = null;
                                try {
                                    // An IOException from the client counts as a failed request;
                                    // item-level failures inside a returned response are caught by
                                    // hasFailures below.
                                    bulk = ((ElasticsearchTransportExecutor) elasticsearchTransportExecutor).executor(profile).bulk(x, RequestOptions.DEFAULT);
                                } catch (IOException e1) {
                                    log.error("{}", e1);
                                    return false;
                                }
                                if (bulk.hasFailures()) {
                                    log.error("FAILURE,elasticsearch sumbitBulk method execute failed!,cause by:{}", bulk.buildFailureMessage());
                                    return false;
                                }
                                return true;
                            }).filter(x -> !x).findAny().orElse(true);
                }).get();
            } catch (InterruptedException | ExecutionException e) {
                log.error("{}", e);
                return false;
            }
            if (!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * 构造请求集合
     * @param oqsEngineEntitys
     * @return
     */
    public Map<String, Map<String, List<OqsEngineEntity>>> handleTenantsBatchRows(List<OqsEngineEntity> oqsEngineEntitys) {
        try {
            // The result maps profile key to index name to rows. The outer map is concurrent,
            // while the inner maps are plain HashMaps filled on this thread.
            ConcurrentHashMap<String, Map<String, List<OqsEngineEntity>>> batchRows = new ConcurrentHashMap<>();
            for (OqsEngineEntity oqsEngineEntity : oqsEngineEntitys) {
                // A new map is created for every entity but kept only when its profile key has no
                // bucket yet.
                Map<String, List<OqsEngineEntity>> orDefault = new HashMap<>();
                String profile = oqsEngineEntity.getEntityClassRef().getProfile();
                IEntityClass iEntityClass = entityClassEngine.load(String.valueOf(oqsEngineEntity.getEntityClassRef().getId()), profile).orElse(null);
                // Entities whose class does not load or fails checkPassage are left out of the batch.
                if (null == iEntityClass || !manageBocpMetadataService.checkPassage(profile, iEntityClass)) {
                   continue;
                }
                String prefixEntitysKey = this.getProfile(profile);
                // putIfAbsent returns null when orDefault was inserted, so the next line picks
                // whichever map is actually stored. The bucket is added before the index check, so
                // a profile whose rows all fail that check still appears with an empty map.
                Map<String, List<OqsEngineEntity>> tenantEngineEntities = batchRows.putIfAbsent(prefixEntitysKey, orDefault);
                tenantEngineEntities = tenantEngineEntities == null ? orDefault : tenantEngineEntities;
                List<OqsEngineEntity> defaultTenantEntities = new ArrayList<>();
                // The index is chosen from the entity's own attributes; on failure
                // getWriteSegmentIndex logs a warning and only this entity is skipped.
                Tuple2<Boolean, String> writeSegmentIndex = this.getWriteSegmentIndex(profile, oqsEngineEntity.getAttributes(), iEntityClass);
                if (!writeSegmentIndex._1) {
                    continue;
                }
                String indexName = writeSegmentIndex._2;
                // Same putIfAbsent pattern one level down: rows for one index share a single list.
                List<OqsEngineEntity> oqsEngineEntities = tenantEngineEntities.putIfAbsent(indexName, defaultTenantEntities);
                oqsEngineEntities = oqsEngineEntities == null ? defaultTenantEntities : oqsEngineEntities;
                // A class with relations gets <code>_join set to {name: code} in the entity's own
                // attribute map. This marks the document as the parent type in the join mapping
                // built for that class.
                if (iEntityClass.relations().size() > 0) {
                     Map<String, String> relationMap = new HashMap<>();
                     relationMap.put("name", iEntityClass.code());
                     oqsEngineEntity.getAttributes().put(iEntityClass.code().concat("_join"),  relationMap);
                }
                oqsEngineEntities.add(oqsEngineEntity);
                // Father and wide rows go into the same profile bucket as the entity, but under
                // the index that their own class resolves to.
                this.buildFatherAttributes(oqsEngineEntity, tenantEngineEntities);
                this.buildWideAttributes(oqsEngineEntity, iEntityClass, tenantEngineEntities);
            }
            return batchRows;
        } catch (Throwable e) {
            // Any failure, including one from the class engine or the metadata service, aborts the
            // whole batch as a RuntimeException; submitThreadHandler catches it and marks the
            // chunk failed.
            log.error("FAILURE,elasticsearch handleTenantsBatchRows method failed,cause by:{}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @NotNull
    private String getProfile(String profile) {
        // A null or empty profile becomes the key default; sumbitBulk maps it back to a null
        // profile.
        String prefixEntitysKey = "default";
        if (!StringUtils.isEmpty(profile)) {
            prefixEntitysKey = profile;
        }
        return prefixEntitysKey;
    }

    /**
     * 构造父写宽表请求
     * @param oqsEngineEntity
     * @param tenantEngineEntities
     */
    private void buildFatherAttributes(OqsEngineEntity oqsEngineEntity,
                                       Map<String, List<OqsEngineEntity>> tenantEngineEntities) {
        // Only live entities with a non-zero father class id get a father row. No father row is
        // built for a deleted entity, so deleteBatch sends no delete to the father's index.
        if (oqsEngineEntity.getFather() != 0 && !oqsEngineEntity.isDeleted()) {
            String profile = oqsEngineEntity.getEntityClassRef().getProfile();
            List<OqsEngineEntity> defaultFatherEntities = new ArrayList<>();
            // getFather holds a class id, which is loaded under the child's profile; a missing or
            // rejected father class adds nothing.
            IEntityClass fatherEntityClass = entityClassEngine.load(String.valueOf(oqsEngineEntity.getFather()), profile).orElse(null);
            if (fatherEntityClass != null && manageBocpMetadataService.checkPassage(profile, fatherEntityClass)) {
                Map<String, Object> fatherAttributes = new HashMap<>();
                // Copies one value per father field. Names have dots turned into underscores, any
                // field named id gets the child's id, and the others take the child's attribute of
                // that name, or null when the child lacks it.
                for (IEntityField field : fatherEntityClass.fields()) {
                    String fieldName = field.name().replace(".", "_");
                    if (StringUtils.equalsIgnoreCase(fieldName, "id")) {
                        fatherAttributes.put(fieldName, oqsEngineEntity.getId());
                    } else {
                        fatherAttributes.put(fieldName, oqsEngineEntity.getAttributes().get(fieldName));
                    }
                }
                // The father row keeps the child's id and has no routing, so it is upserted onto
                // the document with that id in the father's index, carrying only the father's
                // fields.
                OqsEngineEntity fatherOqsEngineEntity = new OqsEngineEntity();
                fatherOqsEngineEntity.setId(oqsEngineEntity.getId());
                fatherOqsEngineEntity.setAttributes(fatherAttributes);

                // The father's write index is chosen from the child's full attributes, evaluated
                // against the father class.
                Tuple2<Boolean, String> writeSegmentIndex = this.getWriteSegmentIndex(profile, oqsEngineEntity.getAttributes(), fatherEntityClass);
                if (!writeSegmentIndex._1) {
                    return;
                }
                String segmentIndex = writeSegmentIndex._2;
                List<OqsEngineEntity> fatherOqsEngineEntities = tenantEngineEntities.putIfAbsent(segmentIndex, defaultFatherEntities);
                fatherOqsEngineEntities = fatherOqsEngineEntities == null ? defaultFatherEntities : fatherOqsEngineEntities;
                fatherOqsEngineEntities.add(fatherOqsEngineEntity);
            }
        }
    }

    /**
     * 组装不同元数据域中分别构造的数据
     * @param oqsEngineEntity
     * @param iEntityClass
     * @param tenantEngineEntities
     */
    private void buildWideAttributes(OqsEngineEntity oqsEngineEntity, IEntityClass iEntityClass, Map<String, List<OqsEngineEntity>> tenantEngineEntities) throws CloneNotSupportedException {
        this.generateRelationOqsEngine(oqsEngineEntity, iEntityClass, tenantEngineEntities);
    }

    /**
     * 构造父表宽表請求
     * @param oqsEngineEntity
     * @param iEntityClass
     * @param engineEntities
     */
    private void generateRelationOqsEngine(OqsEngineEntity oqsEngineEntity, IEntityClass iEntityClass, Map<String, List<OqsEngineEntity>> engineEntities) throws CloneNotSupportedException {
        // Related attributes are keyed by related class code. If two tuples share a class code,
        // the later one wins.
        List<Tuple4<String, String, String, Tuple2<Long, Map<String, Object>>>> toOneRelatedList = oqsEngineEntity.getToOneRelatedList();
        String profile = oqsEngineEntity.getEntityClassRef().getProfile();
        Map<String, Map<String, Object>> relationAttributesMap = new HashMap<>();
        String prefixCode = iEntityClass.code();
        Collection<IRelation> cdcRelation = iEntityClass.relations();
        // These related attribute maps are used only to pick the related class's write index
        // below.
        toOneRelatedList.forEach(tuple4 -> {
            relationAttributesMap.put(tuple4._1, tuple4._4._2);
        });
        if (!cdcRelation.isEmpty()) {
            for (IRelation iRelation : cdcRelation) {
                IEntityClass relatedEntityClass = entityClassEngine.load(String.valueOf(iRelation.getEntityClassId()), profile).orElse(null);
                // Only TO_ONE relations, in any case, whose target class loads and passes
                // checkPassage produce wide rows.
                if (StringUtils.equalsIgnoreCase(iRelation.getRelationType(), "TO_ONE") && relatedEntityClass != null) {
                    if (!manageBocpMetadataService.checkPassage(profile, relatedEntityClass)) {
                        continue;
                    }
                    //通过对象元数据中是否出现外键反向关联来判定是否为冗余对象
                    Collection<IRelation> reverseRelations = relatedEntityClass.relations();
                    // The target class must also have a relation whose class id equals this
                    // class's id; a one-way to-one reference produces no wide row.
                    List<IRelation> reversedRelation = reverseRelations.stream()
                            .filter(x -> x.getEntityClassId() == iEntityClass.id())
                            .collect(Collectors.toList());
                    if (reversedRelation.isEmpty()) {
                        continue;
                    }

                    String iRelationName = iRelation.getName();
                    // The parent id comes from the attribute named <relation name>_id. For
                    // example, relation customer reads customer_id, and a null or empty value
                    // skips this relation.
                    String relationIdName = iRelationName.concat("_").concat("id");
                    Object relationIdVal = oqsEngineEntity.getAttributes().get(relationIdName);
                    if (relationIdVal != null && StringUtils.isNotEmpty(String.valueOf(relationIdVal))) {
                        String parentId = String.valueOf(relationIdVal);
                        // Each wide row starts from a clone of the entity and then receives its
                        // own attribute map and routing.
                        OqsEngineEntity.Builder builder = (OqsEngineEntity.Builder) oqsEngineEntity.clone();
                        OqsEngineEntity wideOqsEngineEntity = builder.build();
                        // The related class's index is chosen from the related attributes
                        // collected above. If none were supplied, the map passed is null; a
                        // resolution failure skips only this relation.
                        Tuple2<Boolean, String> writeSegmentIndex = this.getWriteSegmentIndex(profile, relationAttributesMap.get(relatedEntityClass.code()), relatedEntityClass);
                        if (!writeSegmentIndex._1) {
                            continue;
                        }
                        String indexName = writeSegmentIndex._2;
                        Map<String, Object> attributes = new HashMap<>();
                        // The join marker set in handleTenantsBatchRows is dropped so it is not
                        // copied into the wide row under the prefix.
                        if (wideOqsEngineEntity.getAttributes().containsKey(prefixCode.concat("_").concat("join"))) {
                            wideOqsEngineEntity.getAttributes().remove(prefixCode.concat("_").concat("join"));
                        }
                        // Every key is stored as code.key, and id is also stored unprefixed. For
                        // class order with id 7 and amount 9, the row gets id 7, order.id 7 and
                        // order.amount 9.
                        wideOqsEngineEntity.getAttributes().keySet().stream().forEach(key -> {
                            if (StringUtils.equalsIgnoreCase("id", key)) {
                                attributes.put(key, wideOqsEngineEntity.getAttributes().get(key));
                            }
                            attributes.put(prefixCode.concat(".").concat(key), wideOqsEngineEntity.getAttributes().get(key));
                        });

                        // The related class's join field names this row as a child of type code
                        // under parentId. With customer_id 42 this gives customer_join {name:
                        // order, parent: "42"}, routed by "42".
                        Map<String, String> relationMap = new HashMap<>();
                        relationMap.put("name", prefixCode);
                        relationMap.put("parent", parentId);
                        attributes.put(relatedEntityClass.code().concat("_join"), relationMap);
                        wideOqsEngineEntity.setAttributes(attributes);
                        wideOqsEngineEntity.setRoutingId(parentId);
                        // The wide row goes into the related class's index bucket within the same
                        // profile map.
                        this.commondBuildWideRow(wideOqsEngineEntity, engineEntities, indexName);
                    }
                }
            }
        }
    }

    private Tuple2<Boolean, String>  getWriteSegmentIndex(String profile,
                                                          Map<String, Object> attribute,
                                                          IEntityClass iEntityClass) {
        try {
            // Any exception from index resolution becomes (false, null) with a warning, so callers
            // skip just that row.
            String indexName = manageBocpMetadataService.getWriteSegmentIndex(profile, iEntityClass, attribute);
            return new Tuple2<>(true, indexName);
        } catch (Exception e) {
            log.warn(e.getMessage());
            return new Tuple2<>(false, null);
        }
    }

    /**
     * 父表对象删除时，明细从parentId删除
     *
     * @param oqsEngineEntity
     * @param iEntityClass
     * @param relationClass
     * @param profile
     */
    @SuppressWarnings("all")
    private void parentIdQueryDelete(OqsEngineEntity oqsEngineEntity, IEntityClass relationClass, IEntityClass iEntityClass, String profile) {
        try {
            // The index comes from DynamicConfigUtils.insulateTenant, using the profile, the class
            // code and its app code, not from ManageBocpMetadataService.
            String indexName = DynamicConfigUtils.insulateTenant(dynamicConfig, profile, iEntityClass.code(), iEntityClass.ref().getAppCode());
            // Matches child documents of join type relationClass.code() whose parent is this
            // entity's id. Routing by that same id sends the query to the shard where those
            // children were routed.
            ParentIdQueryBuilder parentIdQuery = JoinQueryBuilders.parentId(relationClass.code(), String.valueOf(oqsEngineEntity.getId()));
            DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest();
            deleteByQueryRequest.setRouting(String.valueOf(oqsEngineEntity.getId()));
            deleteByQueryRequest.setQuery(parentIdQuery);
            deleteByQueryRequest.indices(indexName);
            // proceed keeps deleting past version conflicts instead of aborting the request.
            deleteByQueryRequest.setConflicts("proceed");
            RestHighLevelClient client = ((ElasticsearchTransportExecutor) elasticsearchTransportExecutor).executor(profile);
            BulkByScrollResponse deleteResponse = client.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
            if (deleteResponse.getDeleted() >= 1) {
                log.info("delete parent-child 冗余明细明细文档成立,删除文档条数: " + deleteResponse.getDeleted() + ",indexName：" + indexName);
            }
        } catch (Throwable e) {
            // Any failure, including a client error, is logged and rethrown as a RuntimeException.
            log.error("FAILURE,elasticsearch parentIdQueryDelete method failed,cause by:{}", e.getMessage());
            throw new RuntimeException(e);
        }
    }


    private void commondBuildWideRow(OqsEngineEntity oqsEngineEntity, Map<String, List<OqsEngineEntity>> tenantEngineEntities, String indexName) {
        List<OqsEngineEntity> defaultChildEntities = new ArrayList<>();
        // Same putIfAbsent pattern as handleTenantsBatchRows: reuse the stored list or insert the
        // new one, then append.
        List<OqsEngineEntity> oqsEngineEntities = tenantEngineEntities.putIfAbsent(indexName, defaultChildEntities);
        oqsEngineEntities = oqsEngineEntities == null ? defaultChildEntities : oqsEngineEntities;
        oqsEngineEntities.add(oqsEngineEntity);
    }

    /**
     * 批量删除数据
     * @param oqsEngineEntitys
     * @return
     * @throws IOException
     */
    private Boolean deleteBatch(List<OqsEngineEntity> oqsEngineEntitys) throws IOException {
        // Deletes pass through the same grouping as upserts, so checkPassage, index resolution and
        // wide rows all apply; father rows are not built for deleted entities.
        Map<String, List<BulkRequest>> tenantBulkRequests = new HashMap<>();
        Map<String, Map<String, List<OqsEngineEntity>>>
                handleBatchRows = this.handleTenantsBatchRows(oqsEngineEntitys);
        handleBatchRows.entrySet().stream().forEach(tenantEngineEntitys -> {
            List<BulkRequest> bulkRequests = new ArrayList<>();
            tenantEngineEntitys.getValue().entrySet().stream().forEach(oqsEngineEntities -> {
                BulkRequest bulkRequest = new BulkRequest();
                oqsEngineEntities.getValue().forEach(oqsEngineEntity -> {
                    // Each row becomes a delete by id in its index, and wide rows keep their
                    // parent routing so the delete reaches the shard the child was written to.
                    DeleteRequest deleteRequest = new DeleteRequest(oqsEngineEntities.getKey())
                            .id(String.valueOf(oqsEngineEntity.getId()));
                    if (oqsEngineEntity.getRoutingId() != null) {
                        deleteRequest.routing(oqsEngineEntity.getRoutingId());
                    }
                    bulkRequest.add(deleteRequest);
                });
                bulkRequests.add(bulkRequest);
            });
            tenantBulkRequests.put(tenantEngineEntitys.getKey(), bulkRequests);
        });
        // Deletes use the same sumbitBulk path, so they also refresh immediately and stop at the
        // first failing profile.
        return sumbitBulk(tenantBulkRequests);
    }

}
