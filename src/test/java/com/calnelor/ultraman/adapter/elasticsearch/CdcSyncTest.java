/*
 * Feeds CDC batches into the auto-configured adapter and checks the results by reading
 * Elasticsearch directly with the high-level client. Some tests go through feed, which is the
 * host's full path. Others call adapter.sync or a single named callback bean, so only that step
 * runs. All tests share one context and one cluster, and each test uses its own id range.
 */
package com.calnelor.ultraman.adapter.elasticsearch;

import com.calnelor.ultraman.adapter.elasticsearch.service.utils.ThreadPoolExecutorUtils;
import com.calnelor.ultraman.cdc.adapter.CDCBeforeCallback;
import com.calnelor.ultraman.cdc.adapter.CDCFilter;
import com.calnelor.ultraman.cdc.adapter.EngineAdapterService;
import com.calnelor.ultraman.cdc.adapter.IndexUpsertBeforeCallBack;
import com.calnelor.ultraman.metadata.cdc.OqsEngineEntity;
import com.calnelor.ultraman.metadata.domain.record.Record;
import com.calnelor.ultraman.metadata.engine.InMemoryEntityClassEngine;
import com.calnelor.ultraman.metadata.entity.EntityClass;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.sdk.core.datasource.route.index.IndexConfig;
import com.calnelor.ultraman.sdk.core.facade.InMemoryEntityFacade;

import example.ExampleHost;
import example.Fixture;

import io.vavr.Tuple2;
import io.vavr.Tuple4;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * CDC batches fed to the auto-configured adapter as the host feeds them (filters, CDC callbacks in
 * order, upsert callbacks, sync), read back from Elasticsearch.
 */
class CdcSyncTest extends HostTest {

    /**
     * A class that no sync setting configures.
     */
    private static final IEntityClass UNSYNCED = EntityClass.builder().id(4100).code("unsynced").appCode(Fixture.APP).build();

    /**
     * Calling sync on this bean directly skips whatever ExampleHost.sync runs around it.
     */
    @Autowired
    private EngineAdapterService adapter;

    @Autowired
    private RestHighLevelClient client;

    /**
     * The entities are handed over in a resizable ArrayList rather than the fixed-size
     * Arrays.asList view. A step that adds or removes entries therefore does not fail with
     * UnsupportedOperationException.
     */
    private boolean feed(OqsEngineEntity... entities) {
        return ExampleHost.sync(context, new ArrayList<>(Arrays.asList(entities)));
    }

    /**
     * A null routing reads by id alone. A join child row is stored on its parent's shard, so
     * reading it needs the parent id as routing, as in get("app_customer", 4011, "4001").
     */
    private GetResponse get(String index, long id, String routing) throws IOException {
        return client.get(new GetRequest(index, String.valueOf(id)).routing(routing), RequestOptions.DEFAULT);
    }

    /**
     * The index name may be a plain index or a concrete segment index such as
     * "t1_app_invoice_2021_2_quarter".
     */
    private long count(String index, QueryBuilder query) throws IOException {
        return client.count(new CountRequest(index).query(query), RequestOptions.DEFAULT).getCount();
    }

    @Test
    void syncWritesOwnFatherAndJoinChildRowsPerTenantAndIndexAndDeletesWithTheirRouting() throws IOException {
        // The four entities are: customer 4001, an order of that customer, an invoice of tenant t1
        // dated 2021-05-06, and an invoice of the default tenant with no date.
        assertThat(feed(Fixture.entity(Fixture.CUSTOMER, "", 4001L, "name", "Cy"),
                Fixture.entity(Fixture.ORDERS, "", 4011L, "code", "D-11", "qty", 2L, "customer_id", 4001L, "create_time", 5L),
                Fixture.entity(Fixture.INVOICE, "t1", 4021L, "invoice_no", "I-21", "issue_date", "2021-05-06"),
                Fixture.entity(Fixture.INVOICE, "", 4022L, "invoice_no", "I-22"))).isTrue();

        // In its own index the order is a root document of the join, so its join field has a name
        // and no parent.
        assertThat(get("app_orders", 4011, null).getSourceAsMap())
                .containsEntry("code", "D-11").containsEntry("orders_join", Map.of("name", "orders"));
        // isEqualTo proves the base index keeps only id, code and create_time. Fields such as qty
        // and customer_id are not stored there.
        assertThat(get("app_base", 4011, null).getSourceAsMap())
                .isEqualTo(Map.of("id", 4011, "code", "D-11", "create_time", 5));
        // The same order is also written into the customer index as an "orders" child of 4001,
        // with its fields prefixed "orders.".
        GetResponse wide = get("app_customer", 4011, "4001");
        assertThat(wide.getSourceAsMap()).containsEntry("id", 4011).containsEntry("orders.code", "D-11")
                .containsEntry("customer_join", Map.of("name", "orders", "parent", "4001"));
        // The routing is the parent id as a string, which puts the child on the parent's shard.
        assertThat(wide.getField("_routing").<String>getValue()).isEqualTo("4001");
        // searchable at once: each bulk refreshes
        assertThat(count("t1_app_invoice_2021_2_quarter", QueryBuilders.idsQuery().addIds("4021"))).isEqualTo(1);
        // Tenant t1 is isolated, so its invoice index starts with "t1_". May 2021 falls in quarter
        // 2 of 2021. The default tenant's invoice is found under the plain name app_invoice.
        assertThat(count("app_invoice", QueryBuilders.idsQuery().addIds("4022"))).isEqualTo(1);

        // an upsert merges into the document
        assertThat(feed(Fixture.entity(Fixture.ORDERS, "", 4011L, "code", "D-11b"))).isTrue();
        // qty was not part of the second feed and still reads 2. Numbers in the source map come
        // back as Integer, hence 2 rather than 2L.
        assertThat(get("app_orders", 4011, null).getSourceAsMap()).containsEntry("code", "D-11b").containsEntry("qty", 2);

        // The delete carries customer_id 4001. Afterwards both the order's own document and its
        // child row under routing 4001 are gone.
        OqsEngineEntity deleted = Fixture.entity(Fixture.ORDERS, "", 4011L, "customer_id", 4001L);
        deleted.setDeleted(true);
        assertThat(feed(deleted)).isTrue();
        assertThat(get("app_orders", 4011, null).isExists()).isFalse();
        assertThat(get("app_customer", 4011, "4001").isExists()).isFalse();
    }

    @Test
    void syncSplitsTheBatchIntoChunksOfThreadHandleBatchOnTheSharedExecutor() throws IOException {
        int threadHandleBatch = context.getBean(IndexConfig.class).getThreadHandleBatch();
        List<OqsEngineEntity> batch = new ArrayList<>();
        // The loop runs threadHandleBatch + 1 times. Ids repeat every 600 because of i % 600. For
        // example, with threadHandleBatch 1000 there are 1001 entities with ids 4300..4899, giving
        // 600 distinct customers.
        for (int i = 0; i <= threadHandleBatch; i++) {
            batch.add(Fixture.entity(Fixture.CUSTOMER, "", 4300 + i % 600, "name", "c" + i));
        }
        // The task count is taken as a baseline so that only this sync's submissions are measured.
        // One chunk of threadHandleBatch entities plus one of a single entity means two tasks.
        long tasks = ThreadPoolExecutorUtils.executor.getTaskCount();

        assertThat(adapter.sync(batch)).isTrue();

        assertThat(ThreadPoolExecutorUtils.executor.getTaskCount() - tasks).isEqualTo(2);
        // The range 4300..4999 covers every id written above, and duplicate ids overwrite one
        // document, so 600 remain.
        assertThat(count("app_customer", QueryBuilders.rangeQuery("id").gte(4300).lt(5000))).isEqualTo(600);
    }

    @Test
    void errorPathsLeaveEntitiesOutOrUnchangedAndAFailedBulkAnswersFalse() throws IOException {
        // Once registered, the engine can load UNSYNCED, but no sync setting covers it.
        context.getBean(InMemoryEntityClassEngine.class).register(UNSYNCED);
        // 4199 is a class that the host's engine does not load
        assertThat(adapter.sync(Arrays.asList(Fixture.entity(UNSYNCED, "", 4101L, "code", "x"),
                Fixture.entity(EntityClass.builder().id(4199).code("gone").appCode(Fixture.APP).build(), "", 4104L),
                Fixture.entity(Fixture.CUSTOMER, "", 4002L, "name", "Di")))).isTrue();
        // The batch still answers true. The configured customer is written, while the unsynced
        // class gets no index and the unloaded class 4199 is left out.
        assertThat(get("app_customer", 4002, null).isExists()).isTrue();
        assertThat(client.indices().exists(new GetIndexRequest("app_unsynced"),
                RequestOptions.DEFAULT)).isFalse();

        // a value that the long mapping of qty refuses fails the bulk
        assertThat(feed(Fixture.entity(Fixture.ORDERS, "", 4012L, "qty", "many"))).isFalse();

        // the facade has no records of the class and answers Left
        OqsEngineEntity notIntact = Fixture.entity(UNSYNCED, "", 4102L, "code", "x");
        // Not intact makes the "complete" callback try to reload the entity from the facade.
        notIntact.setIntact(false);
        context.getBean("complete", CDCBeforeCallback.class).mutate(Collections.singletonList(notIntact));
        // Fixture.entity stores the id among the attributes, so the unchanged map still holds id
        // and code.
        assertThat(notIntact.getAttributes()).isEqualTo(Map.of("id", 4102L, "code", "x"));

        // customer is not segmented, so nothing is read for the orders' TO_ONE customer
        OqsEngineEntity order = Fixture.entity(Fixture.ORDERS, "", 4013L, "customer_id", 4001L);
        context.getBean("toOneRelated", CDCBeforeCallback.class).mutate(Collections.singletonList(order));
        assertThat(order.getToOneRelatedList()).isEmpty();
    }

    @Test
    void adapterGivesTheHostItsFiltersUpsertCallbacksAndMetadataStatus() {
        // getBean by type needs exactly one IndexUpsertBeforeCallBack bean, so the adapter returns
        // that single callback and only the typeBasedFilter.
        assertThat(adapter.getFilters()).containsExactly(context.getBean("typeBasedFilter", CDCFilter.class));
        assertThat(adapter.getCallBacks()).containsExactly(context.getBean(IndexUpsertBeforeCallBack.class));
        assertThat(adapter.initMetadataInitStatus()).isTrue();
    }

    @Test
    void completeReplacesAttributesOfEntitiesNotIntactWithTheFacadesState() throws IOException {
        InMemoryEntityFacade facade = context.getBean(InMemoryEntityFacade.class);
        // The facade holds the current state of both orders. 4031 has code and qty but no remark.
        facade.save(Fixture.ORDERS.id(), new Record(4031L, Map.of("code", "C-31", "qty", 7L)));
        facade.save(Fixture.ORDERS.id(), new Record(4032L, Map.of("code", "C-32")));
        OqsEngineEntity stale = Fixture.entity(Fixture.ORDERS, "", 4031L, "code", "stale", "remark", "old");
        stale.setIntact(false);

        assertThat(feed(stale, Fixture.entity(Fixture.ORDERS, "", 4032L, "code", "kept"))).isTrue();

        // The stale entity's attributes were replaced by the facade's record. code and qty come
        // from the facade, and remark is stored as null instead of the stale "old".
        assertThat(get("app_orders", 4031, null).getSourceAsMap())
                .containsEntry("code", "C-31").containsEntry("qty", 7).containsEntry("remark", null);
        // The intact entity is written as given, even though the facade holds "C-32" for it.
        assertThat(get("app_orders", 4032, null).getSourceAsMap()).containsEntry("code", "kept");
    }

    @Test
    void toOneRelatedAttachesSegmentedBillRowsPerTenantAndPaymentJoinsTheBillSegment() throws Exception {
        // This is local midnight of 1 June 2019 in epoch milliseconds. It places every bill in the
        // 2019 year segment.
        long billTime = new GregorianCalendar(2019, Calendar.JUNE, 1).getTimeInMillis();
        try (Connection connection = context.getBean("master", DataSource.class).getConnection()) {
            // The bill rows go straight into the master database. REPLACE keeps the setup
            // repeatable when the ids are already there from an earlier run.
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS bill (id BIGINT PRIMARY KEY, "
                    + "bill_no VARCHAR(32), bill_time BIGINT, create_time BIGINT, _sys_dynamic TEXT)");
            PreparedStatement replace = connection.prepareStatement("REPLACE INTO bill VALUES (?, ?, ?, ?, ?)");
            for (long id = 4041; id <= 4043; id++) {
                replace.setLong(1, id);
                replace.setString(2, "B-" + id);
                replace.setLong(3, billTime);
                replace.setLong(4, 1L);
                // Bill 4043 gets a null dynamic column. The others get a JSON object with a "note"
                // key.
                replace.setString(5, id == 4043 ? null : "{\"note\":\"n-" + id + "\"}");
                replace.executeUpdate();
            }
        }
        // Each payment names its own bill and its own tenant_code.
        OqsEngineEntity payment = Fixture.entity(Fixture.PAYMENT, "", 4051L, "pay_no", "P-51", "bill_id", 4041L, "tenant_code", "t4a");
        OqsEngineEntity other = Fixture.entity(Fixture.PAYMENT, "", 4052L, "pay_no", "P-52", "bill_id", 4042L, "tenant_code", "t4b");
        OqsEngineEntity noDynamic = Fixture.entity(Fixture.PAYMENT, "", 4053L, "bill_id", 4043L, "tenant_code", "t4c");

        assertThat(feed(payment, other, noDynamic)).isTrue();

        assertThat(payment.getToOneRelatedList()).hasSize(1);
        Tuple4<String, String, String, Tuple2<Long, Map<String, Object>>> related = payment.getToOneRelatedList().get(0);
        // The tuple holds the related class code, the tenant taken from the payment's tenant_code,
        // the class code again, and the bill id with its row.
        assertThat(Arrays.asList(related._1, related._2, related._3, related._4._1)).containsExactly("bill", "t4a", "bill", 4041L);
        // Keys from _sys_dynamic are merged into the row as top-level entries, and the column
        // itself is dropped.
        assertThat(related._4._2).containsEntry("bill_no", "B-4041").containsEntry("bill_time", billTime)
                .containsEntry("note", "n-4041").doesNotContainKey("_sys_dynamic");
        assertThat(other.getToOneRelatedList().get(0)._2).isEqualTo("t4b");
        // A null dynamic column adds no keys, but the bill row is still attached.
        assertThat(noDynamic.getToOneRelatedList().get(0)._4._2).containsEntry("bill_no", "B-4043").doesNotContainKey("note");

        // The wide row lands in the bill's 2019 year index as a "payment" child of bill 4041,
        // routed by the bill id.
        GetResponse wide = get("app_bill_2019_year", 4051, "4041");
        assertThat(wide.getSourceAsMap()).containsEntry("payment.pay_no", "P-51")
                .containsEntry("bill_join", Map.of("name", "payment", "parent", "4041"));
        assertThat(wide.getField("_routing").<String>getValue()).isEqualTo("4041");
    }

    @Test
    void multiValueRawExtendPutsStringsFieldsAlsoUnderTheirRawTextField() throws IOException {
        assertThat(feed(Fixture.entity(Fixture.ORDERS, "", 4061L, "code", "E-61", "tags", "red,blue"))).isTrue();

        assertThat(get("app_orders", 4061, null).getSourceAsMap())
                .containsEntry("tags@raw", "red,blue").doesNotContainKey("code@raw");
        assertThat(count("app_orders", QueryBuilders.boolQuery().must(QueryBuilders.idsQuery().addIds("4061"))
                .must(QueryBuilders.matchQuery("tags@raw", "blue")))).isEqualTo(1);
    }
}
