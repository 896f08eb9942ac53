/*
 * Exercises index administration on the live node. It creates an index from field definitions and
 * reads back its settings and mappings. It extends a mapping with the fields a relation brings and
 * picks a client by route. It also checks that the periodic task rebuilds an index deleted while
 * its class is still configured for sync. Mappings come back from the service as maps from field
 * name to type, and index names given in mixed case resolve to their lower-case form.
 */
package com.calnelor.ultraman.adapter.elasticsearch;

import com.calnelor.ultraman.adapter.elasticsearch.service.ManageBocpMetadataService;
import com.calnelor.ultraman.adapter.elasticsearch.service.impl.ElasticSearchIndexImpl;
import com.calnelor.ultraman.adapter.elasticsearch.transport.ElasticIndexResolver;
import com.calnelor.ultraman.adapter.elasticsearch.transport.ElasticsearchTransportExecutor;
import com.calnelor.ultraman.metadata.entity.EntityField;
import com.calnelor.ultraman.metadata.entity.FieldConfig;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.metadata.entity.IEntityField;
import com.calnelor.ultraman.metadata.entity.Relation;
import com.calnelor.ultraman.sdk.core.datasource.DataSourceFactory;
import com.calnelor.ultraman.sdk.core.datasource.DataSourcePackage;
import com.calnelor.ultraman.sdk.core.datasource.route.TransportExecutor;
import com.calnelor.ultraman.sdk.core.datasource.route.dynamic.DynamicRouteMappingProvider;

import io.vavr.Tuple2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.junit.jupiter.api.Test;

import static com.calnelor.ultraman.metadata.entity.FieldType.BOOLEAN;
import static com.calnelor.ultraman.metadata.entity.FieldType.DATETIME;
import static com.calnelor.ultraman.metadata.entity.FieldType.DECIMAL;
import static com.calnelor.ultraman.metadata.entity.FieldType.LONG;
import static com.calnelor.ultraman.metadata.entity.FieldType.STRING;
import static com.calnelor.ultraman.metadata.entity.FieldType.STRINGS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

/**
 * Index administration against the node through the indexService bean, the client routing of the
 * transport executor, and the periodic task that re-creates missing indices.
 */
class IndexAdministrationTest extends HostTest {

    @Test
    void createsIndexWithSettingsAndMappingListsReadsAndDeletesIt() throws IOException {
        ElasticSearchIndexImpl indices = context.getBean("indexService", ElasticSearchIndexImpl.class);
        // One field of each handled type. a.b shows that dots in names become underscores (a_b) in
        // the index.
        List<IEntityField> fields = HostMetadata.fields("qty", LONG, "amount", DECIMAL, "paid", BOOLEAN, "at", DATETIME,
                "code", STRING, "tags", STRINGS, "a.b", STRING);
        // A SEGMENTATION fuzzy config maps remark as analysed text with ik_smart instead of
        // keyword.
        fields.add(EntityField.builder().name("remark").type(STRING)
                .config(new FieldConfig(FieldConfig.FuzzyType.SEGMENTATION)).build());

        assertThat(indices.createIndexAndCreateMapping("i3_admin", fields, "")).isTrue();

        // Names are lower-cased before lookup, so I3_Admin finds i3_admin. In the varargs form,
        // one missing name (i3_absent) makes the result false.
        assertThat(indices.indexExists("I3_Admin", "")).isTrue();
        assertThat(indices.indexExists("", "i3_admin", "app_orders")).isTrue();
        assertThat(indices.indexExists("", "i3_admin", "i3_absent")).isFalse();
        assertThat(indices.getAllIndex("")).contains("i3_admin", "app_orders");
        // Types seen: LONG and DATETIME become long, DECIMAL becomes double, STRING becomes
        // keyword, and STRINGS becomes a keyword plus a tags@raw text field.
        assertThat(indices.getMappings("i3_admin", "")).containsOnly(entry("qty", "long"), entry("amount", "double"),
                entry("paid", "boolean"), entry("at", "long"), entry("code", "keyword"), entry("tags", "keyword"),
                entry("tags@raw", "text"), entry("a_b", "keyword"), entry("remark", "text"));
        GetIndexResponse index = context.getBean(RestHighLevelClient.class).indices()
                .get(new GetIndexRequest("i3_admin"), RequestOptions.DEFAULT);
        // The index is created with the script and docvalue field limits raised to 1000 and a
        // single shard.
        assertThat(index.getSetting("i3_admin", "index.max_script_fields")).isEqualTo("1000");
        assertThat(index.getSetting("i3_admin", "index.max_docvalue_fields_search")).isEqualTo("1000");
        assertThat(index.getSetting("i3_admin", "index.number_of_shards")).isEqualTo("1");
        // dynamic is true, so Elasticsearch adds fields missing from the mapping when a document
        // first carries them.
        assertThat(index.getMappings().get("i3_admin").sourceAsMap()).containsEntry("dynamic", "true")
                .extractingByKey("properties").extracting("remark")
                .isEqualTo(Map.of("type", "text", "analyzer", "ik_smart", "fielddata", true));

        // After deletion the lookup no longer sees the index; the mixed-case pass shows that
        // create and delete lower-case the name too.
        assertThat(indices.deleteIndex("i3_admin", "")).isTrue();
        assertThat(indices.indexExists("i3_admin", "")).isFalse();
        assertThat(indices.createIndexAndCreateMapping("I3_Mixed", fields, "")).isTrue();
        assertThat(indices.getMappings("i3_mixed", "")).containsEntry("qty", "long");
        assertThat(indices.deleteIndex("I3_Mixed", "")).isTrue();
        assertThat(indices.indexExists("i3_mixed", "")).isFalse();
    }

    @Test
    void putMappingSkipsMappedFieldsAndRelatedFieldsGetTheirCodeAndAJoin() throws IOException {
        ElasticSearchIndexImpl indices = context.getBean("indexService", ElasticSearchIndexImpl.class);
        // 3102 has a TO_ONE relation to 3101, so the mapping of i3item gains an object field named
        // after the owner's code and a join field.
        HostMetadata.register(context, 3101, "i3owner", "id", LONG, "name", STRING, "level", LONG);
        IEntityClass item = HostMetadata.register(context, 3102, "i3item",
                Collections.singletonList(new Relation("owner", 3101, "TO_ONE")), HostMetadata.fields("id", LONG, "name", STRING, "x.y", STRING));
        List<Tuple2<String, String>> errors = new ArrayList<>();

        // Problems are collected in the list rather than thrown; here it must stay empty.
        context.getBean(ManageBocpMetadataService.class).createOrUpdateIndexMapping(errors, item, "", "i3_i3item");
        // Fields already mapped, name and x.y, keep keyword although LONG is asked; only the new
        // paid is added.
        assertThat(indices.putMapping("i3_i3item", HostMetadata.fields("name", LONG, "x.y", LONG, "paid", BOOLEAN), null, "")).isTrue();

        assertThat(errors).isEmpty();
        // The object field i3owner has properties rather than a type, so the type map reports null
        // for it.
        assertThat(indices.getMappings("i3_i3item", "")).containsEntry("name", "keyword").containsEntry("x_y", "keyword").containsEntry("paid", "boolean")
                .containsEntry("i3item_join", "join").containsEntry("i3owner", null);
        Map<String, Object> properties = (Map<String, Object>) context.getBean(RestHighLevelClient.class).indices()
                .get(new GetIndexRequest("i3_i3item"), RequestOptions.DEFAULT).getMappings().get("i3_i3item").sourceAsMap().get("properties");
        assertThat(properties).extracting("i3owner").extracting("properties").isEqualTo(Map.of(
                "id", Map.of("type", "long"), "name", Map.of("type", "keyword"), "level", Map.of("type", "long")));
        // In the join field's relations, i3item is the parent name and i3owner the child name,
        // with eager global ordinals.
        assertThat(properties).extracting("i3item_join").isEqualTo(Map.of("type", "join", "eager_global_ordinals", true,
                "relations", Map.of("i3item", "i3owner")));
    }

    @Test
    void executorGivesTheClientOfTheRoutedDataSourceElseTheDefault() throws IOException {
        // The factory reads data sources from this system property as name=address entries. The
        // test points both default and other at the node's address and restores the original value
        // in finally, so later tests see the usual setting.
        String setting = System.getProperty(DataSourceFactory.PROPERTY);
        String address = setting.substring(setting.indexOf('=') + 1);
        System.setProperty(DataSourceFactory.PROPERTY, "default=" + address + ",other=" + address);
        DataSourcePackage sources;
        try {
            sources = DataSourceFactory.build(false, false, Collections.singletonList(new ElasticIndexResolver()));
        } finally {
            System.setProperty(DataSourceFactory.PROPERTY, setting);
        }
        Map<String, Object> clients = sources.getIndexDataSources();
        // Routes: i3r to other, and i3gone to a source name that was never built.
        ElasticsearchTransportExecutor executor = new ElasticsearchTransportExecutor(sources,
                new DynamicRouteMappingProvider(Map.of("i3r", "other", "i3gone", "absent")));

        // A route to a built source yields that source's client; an unrouted index and a route to
        // an unknown source both fall back to default.
        assertThat(executor.executor("i3r")).isSameAs(clients.get("other")).isNotSameAs(clients.get("default"));
        assertThat(executor.executor("i3x")).isSameAs(clients.get("default"));
        assertThat(executor.executor("i3gone")).isSameAs(clients.get("default"));
        // Both clients reach the running node, so ping succeeds; the context's own executor
        // reaches it for i3r as well.
        assertThat(executor.executor("i3r").ping(RequestOptions.DEFAULT)).isTrue();
        assertThat(((ElasticsearchTransportExecutor) context.getBean(TransportExecutor.class)).executor("i3r")
                .ping(RequestOptions.DEFAULT)).isTrue();
        // These clients were built outside the context, so the test closes them itself.
        for (Object client : clients.values()) {
            ((RestHighLevelClient) client).close();
        }
    }

    @Test
    void periodicTaskRecreatesADeletedNonSegmentedIndex() throws Exception {
        ElasticSearchIndexImpl indices = context.getBean("indexService", ElasticSearchIndexImpl.class);
        // Publishing sync for 3103 creates its index, as the delete returning true shows; deleting
        // it gives the periodic task something to restore.
        HostMetadata.register(context, 3103, "i3kept", "id", LONG);
        HostMetadata.publish(context, "sdk20", "{'enable_sync':true,'entity_class_id':3103}");
        assertThat(indices.deleteIndex("i3_i3kept", "")).isTrue();
        assertThat(indices.indexExists("i3_i3kept", "")).isFalse();

        // initSync starts the periodic task; the loop polls up to 25 times at 200 ms, about 5
        // seconds, for the index to come back.
        context.getBean(ManageBocpMetadataService.class).initSync();
        for (int i = 0; i < 25 && !indices.indexExists("i3_i3kept", ""); i++) {
            Thread.sleep(200);
        }

        assertThat(indices.indexExists("i3_i3kept", "")).isTrue();
        assertThat(indices.getMappings("i3_i3kept", "")).containsEntry("id", "long");
    }
}
