/*
 * Publishes metadata settings into a running host and checks what they configure: the CDC include
 * and exclude lists, the per-tenant config and index-mapping caches, the index mappings, and the
 * required and date-format validators. Most tests register entity classes, reset the service's
 * load-finish flag and publish a setting. They then wait for the flag and read back beans from the
 * shared context and the static caches of BocpMetabaseCacheUtils. That state outlives each test,
 * so tests reset what they later assert on. The last test instead starts a separate JVM and
 * expects it to exit with status 1.
 */
package com.calnelor.ultraman.adapter.elasticsearch;

import com.calnelor.ultraman.adapter.elasticsearch.service.ManageBocpMetadataService;
import com.calnelor.ultraman.adapter.elasticsearch.service.impl.ElasticSearchIndexImpl;
import com.calnelor.ultraman.adapter.elasticsearch.service.utils.BocpMetabaseCacheUtils;
import com.calnelor.ultraman.sdk.core.config.CdcConfig;
import com.calnelor.ultraman.sdk.core.datasource.DataSourceFactory;
import com.calnelor.ultraman.sdk.core.pipeline.operation.validator.dynamic.DynamicRegexChecked;
import com.calnelor.ultraman.sdk.core.pipeline.operation.validator.dynamic.DynamicRegexCheckedConfig;
import com.calnelor.ultraman.sdk.core.pipeline.operation.validator.dynamic.DynamicRequired;
import com.calnelor.ultraman.sdk.core.pipeline.operation.validator.dynamic.DynamicRequiredConfig;

import io.vavr.Tuple2;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.junit.jupiter.api.Test;

import static com.calnelor.ultraman.metadata.entity.FieldType.LONG;
import static com.calnelor.ultraman.metadata.entity.FieldType.STRING;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * The metadata event: an sdk20 setting, else the local configuration, configures sync, the
 * metadata cache, the indices and the validators; segments found at start-up are taken up; a
 * mapping that fails at start-up stops the host.
 */
class SdkMetadataListenerTest extends HostTest {

    @Test
    void sdk20SettingConfiguresIncludesCacheIndicesAndValidators() throws Exception {
        HostMetadata.register(context, 3001, "i3plain", "id", LONG, "title", STRING);
        HostMetadata.register(context, 3002, "i3dated", "id", LONG, "ts", LONG, "day", STRING);
        HostMetadata.register(context, 3003, "i3off", "id", LONG);
        CdcConfig cdcConfig = context.getBean(CdcConfig.class);
        // i3plain is also published with sync enabled, so the later empty exclude list shows the
        // event rebuilds the list rather than appending to it.
        cdcConfig.setExclude(new ArrayList<>(Collections.singletonList("i3plain")));
        ManageBocpMetadataService service = context.getBean(ManageBocpMetadataService.class);
        // Resetting the flag means the wait below can only pass once this event has been
        // processed.
        service.setLoadFinish(false);

        // 3999 loads no class: it is skipped and the configs after it still apply
        HostMetadata.publish(context, "SDK20", "{'enable_sync':true,'entity_class_id':3999}", "{'enable_sync':true,'entity_class_id':3001}",
                "{'enable_sync':true,'entity_class_id':3002,'self_segment_rule':{'enable_segment':true,'segment_field':'ts',"
                        + "'segment_field_type':'bigint','segment_rule':'year'},'elastic_tenant_profiles':[{'tenant_code':'i3t',"
                        + "'enable_segment':true,'segment_field':'day','segment_field_type':'string','segment_date_format':'yyyymmdd',"
                        + "'segment_rule':'quarter'}]}",
                "{'enable_sync':false,'entity_class_id':3003}");

        // JUnit calls the getter once in another thread and fails if it takes over five seconds;
        // the value it returns must then be true.
        assertThat(assertTimeoutPreemptively(Duration.ofSeconds(5), service::getLoadFinish)).isTrue();
        // i3off is published with enable_sync false, so it must not reach the include list.
        assertThat(cdcConfig.getInclude()).contains("i3plain", "i3dated").doesNotContain("i3off");
        assertThat(cdcConfig.getExclude()).isEmpty();
        // The default tenant's cache is keyed by entity class id; 3003 is absent because its sync
        // is disabled.
        assertThat(BocpMetabaseCacheUtils.getExactlyBocpConfig("default")).containsKeys(3001L, 3002L).doesNotContainKey(3003L);
        // The i3t tenant profile overrides 3002's own segment rule, so its date format comes from
        // the profile rather than the class.
        assertThat(BocpMetabaseCacheUtils.getExactlyBocpConfig("i3t").get(3002L).getSegmentDateFormat()).isEqualTo("yyyymmdd");
        // An unsegmented class maps its index name to itself, named "i3_" plus the class code.
        assertThat(BocpMetabaseCacheUtils.getExactlyIndexMapping("default").get(3001L)).containsOnly(entry("i3_i3plain", "i3_i3plain"));
        // The mapping types follow the field types: LONG becomes long and STRING becomes keyword.
        assertThat(context.getBean("indexService", ElasticSearchIndexImpl.class).getMappings("i3_i3plain", ""))
                .containsEntry("id", "long").containsEntry("title", "keyword");
        // Each tenant requires its own segment field: ts for the default tenant, day for i3t.
        DynamicRequired defaultRequired = (DynamicRequired) context.getBean(DynamicRequiredConfig.class).getTenant("default");
        DynamicRequired tenantRequired = (DynamicRequired) context.getBean(DynamicRequiredConfig.class).getTenant("i3t");
        assertThat(defaultRequired.isRequired("i3dated", "ts")).isTrue();
        assertThat(tenantRequired.isRequired("i3dated", "day")).isTrue();
        assertThat(tenantRequired.isRequired("i3dated", "ts")).isFalse();
        DynamicRegexCheckedConfig regexConfig = context.getBean(DynamicRegexCheckedConfig.class);
        assertThat(((DynamicRegexChecked) regexConfig.getTenant("i3t")).getDateFormat("i3dated", "day")).isEqualTo("yyyymmdd");
        // Only i3t's string segment field carries a date format, so the default tenant may have no
        // regex validator at all, or one without a format for ts.
        assertThat(regexConfig.getTenant("default") == null
                || ((DynamicRegexChecked) regexConfig.getTenant("default")).getDateFormat("i3dated", "ts") == null).isTrue();
    }

    @Test
    void withoutAnSdk20SettingTheLocalConfigurationIsApplied() throws Exception {
        ManageBocpMetadataService service = context.getBean(ManageBocpMetadataService.class);
        // Removing t3 first means its presence afterwards can only come from this event.
        BocpMetabaseCacheUtils.removeBocpConfig("t3");
        service.setLoadFinish(false);

        // An "sdk10" setting is not an SDK20 one, so its 3001 entry is ignored and the local
        // configuration is applied instead.
        HostMetadata.publish(context, "sdk10", "{'enable_sync':true,'entity_class_id':3001}");

        assertThat(assertTimeoutPreemptively(Duration.ofSeconds(5), service::getLoadFinish)).isTrue();
        // The expected values come from the local configuration: tenant t3 with only class 102,
        // unsegmented, and the customer class included.
        assertThat(BocpMetabaseCacheUtils.getExactlyBocpConfig("t3")).containsOnlyKeys(102L);
        assertThat(BocpMetabaseCacheUtils.getExactlyBocpConfig("t3").get(102L).isEnableSegment()).isFalse();
        assertThat(context.getBean(CdcConfig.class).getInclude()).contains("customer");
    }

    @Test
    void segmentIndicesFoundAtStartUpAreUpdatedAndCached() throws Exception {
        RestHighLevelClient client = context.getBean(RestHighLevelClient.class);
        // The first two indices are default-tenant segments of i3year (one per year rule, one per
        // quarter rule); the third carries the i3s tenant prefix.
        for (String index : new String[]{"i3_i3year_2020_year", "i3_i3year_2020_3_quarter", "i3s_i3_i3year_2021_3_quarter"}) {
            client.indices().create(new CreateIndexRequest(index), RequestOptions.DEFAULT);
        }
        HostMetadata.register(context, 3010, "i3year", "id", LONG, "ts", LONG, "day", STRING);
        List<Tuple2<String, String>> errors = new ArrayList<>();

        // The search matches names that start with the base index, so the i3s index is not
        // returned for the default tenant.
        assertThat(context.getBean(CustomElasticSearchTransport.class).getMatchIndexs("i3_i3year", "", errors))
                .containsExactlyInAnyOrder("i3_i3year_2020_year", "i3_i3year_2020_3_quarter");
        // The default tenant segments by year on ts, while tenant i3s segments by quarter on day.
        // This is why each tenant takes up a different existing index.
        HostMetadata.publish(context, "sdk20", "{'enable_sync':true,'entity_class_id':3010,'self_segment_rule':{'enable_segment':true,"
                + "'segment_field':'ts','segment_field_type':'bigint','segment_rule':'year'},'elastic_tenant_profiles':[{"
                + "'tenant_code':'i3s','enable_segment':true,'segment_field':'day','segment_field_type':'string',"
                + "'segment_date_format':'yyyy-mm-dd','segment_rule':'quarter'}]}");

        assertThat(errors).isEmpty();
        // Only the index that fits the default year rule is taken up, keyed by its suffix after
        // the base name.
        assertThat(BocpMetabaseCacheUtils.getExactlyIndexMapping("default").get(3010L))
                .containsOnly(entry("2020_year", "i3_i3year_2020_year"));
        assertThat(BocpMetabaseCacheUtils.getExactlyIndexMapping("i3s").get(3010L))
                .containsOnly(entry("2021_3_quarter", "i3s_i3_i3year_2021_3_quarter"));
        ElasticSearchIndexImpl indices = context.getBean("indexService", ElasticSearchIndexImpl.class);
        assertThat(indices.getMappings("i3_i3year_2020_year", "")).containsEntry("day", "keyword");
        assertThat(indices.getMappings("i3s_i3_i3year_2021_3_quarter", "")).containsEntry("ts", "long");
        // The quarter-suffixed default index does not fit the year rule, so its mapping is left
        // empty.
        assertThat(indices.getMappings("i3_i3year_2020_3_quarter", "")).isEmpty();
    }

    @Test
    void aMappingFailureAtStartUpStopsTheHostWithAFailureStatus() throws Exception {
        int port;
        // The socket is closed before the port is used, so nothing listens there and the host's
        // index mapping at start-up fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File output = File.createTempFile("example-host", ".log");
        // A separate JVM on the same class path lets the host exit with a status without ending
        // the test's own JVM.
        Process host = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-D" + DataSourceFactory.PROPERTY + "=default=http://localhost:" + port, "example.ExampleHost")
                .redirectErrorStream(true).redirectOutput(output).start();

        assertThat(host.waitFor(3, TimeUnit.MINUTES)).isTrue();
        String log = new String(Files.readAllBytes(output.toPath()));
        // The log is attached as the description, so a wrong exit code shows what the host
        // printed.
        assertThat(host.exitValue()).as(log).isEqualTo(1);
        // The missing "synced" line shows that the host stopped before syncing anything.
        assertThat(log).contains("FATAL --- elasticsearch index mapping modification or creation failure").doesNotContain("synced");
    }
}
