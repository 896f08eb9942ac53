package com.calnelor.ultraman.adapter.elasticsearch;

import com.calnelor.metadata.schema.runtime.MetadataEngine;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.adapter.elasticsearch.service.ManageBocpMetadataService;
import com.calnelor.ultraman.adapter.elasticsearch.service.utils.BocpMetabaseCacheUtils;
import com.calnelor.ultraman.adapter.elasticsearch.transport.ElasticsearchTransportExecutor;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.sdk.core.datasource.route.TransportExecutor;
import com.calnelor.ultraman.sdk.core.facade.ProfileFetcher;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaFactory;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.elasticsearch.client.ElasticsearchTransport;
import org.elasticsearch.client.RestClient;

/**
 * Builds the Calcite schemas over the Elasticsearch indices: one schema per app code, holding one
 * table per entity class that the metadata cache has configured for sync.
 */
public class ElasticsearchSchemaFactory implements SchemaFactory {

    /**
     * Hits read per scroll page when a table lists its documents.
     */
    private static final int FETCH_SIZE = 1000;

    private final EntityClassEngine engine;

    private final ContextService contextService;

    private final TransportExecutor transportExecutor;

    private final ProfileFetcher fetcher;

    private final ManageBocpMetadataService manageBocpMetadataService;

    private final ObjectMapper mapper = new ObjectMapper();

    public ElasticsearchSchemaFactory(MetadataEngine metadataEngine, EntityClassEngine engine, ContextService contextService,
                                      TransportExecutor transportExecutor, ProfileFetcher fetcher,
                                      ManageBocpMetadataService manageBocpMetadataService) {
        this.engine = engine;
        this.contextService = contextService;
        this.transportExecutor = transportExecutor;
        this.fetcher = fetcher;
        this.manageBocpMetadataService = manageBocpMetadataService;
    }

    /**
     * Adds the app schemas to {@code parentSchema}, so "appCode.code" resolves from there, and
     * returns a schema holding the same. The classes are those configured at this moment, under
     * any profile; a table itself is built when a statement looks it up, for the profile in the
     * context then.
     */
    @Override
    public Schema create(SchemaPlus parentSchema, String name, Map<String, Object> operand) {
        Map<String, Set<String>> codes = new HashMap<>();
        for (String profile : BocpMetabaseCacheUtils.getBocpConfigAllKey()) {
            BocpMetabaseCacheUtils.getBocpConfig(profile).forEach((id, config) -> {
                if (config.isEnableSync()) {
                    engine.load(String.valueOf(id), profile).ifPresent(entityClass ->
                            codes.computeIfAbsent(entityClass.appCode(), appCode -> new HashSet<>()).add(entityClass.code()));
                }
            });
        }
        Map<String, Schema> schemas = new HashMap<>();
        codes.forEach((appCode, classCodes) -> {
            Map<String, Table> tables = Maps.asMap(classCodes, code -> table(appCode, code));
            Schema schema = new AbstractSchema() {
                @Override
                protected Map<String, Table> getTableMap() {
                    return tables;
                }
            };
            parentSchema.add(appCode, schema);
            schemas.put(appCode, schema);
        });
        return new AbstractSchema() {
            @Override
            protected Map<String, Schema> getSubSchemaMap() {
                return schemas;
            }
        };
    }

    /**
     * The table of one class over the client and search index of the current profile, as the
     * query provider builds it.
     */
    private Table table(String appCode, String code) {
        String profile = fetcher.getProfile(contextService.getAll());
        RestClient client = ((ElasticsearchTransportExecutor) transportExecutor).executor(profile).getLowLevelClient();
        ElasticsearchTransport transport = new ElasticsearchTransport(client, mapper,
                manageBocpMetadataService.getSearchSegmentIndex(profile, code), code.toLowerCase(Locale.ROOT), FETCH_SIZE);
        return new ElasticsearchTable(engine, transport, contextService, fetcher,
                manageBocpMetadataService.getIndexPrefix(profile, appCode));
    }
}
