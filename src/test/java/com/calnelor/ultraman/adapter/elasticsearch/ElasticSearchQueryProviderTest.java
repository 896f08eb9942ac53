/*
 * Before every test, four orders are synced through the adapter bean. Each query is planned as SQL
 * over the "elasticSearchDS" connection and run through the provider for ORDERS and the default
 * tenant. A single-column row comes back as a plain value and a wider row as an Object[]. The code
 * like 'QP-%' condition keeps orders written by other tests out of the results.
 */
package com.calnelor.ultraman.adapter.elasticsearch;

import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.adapter.elasticsearch.query.exception.ElasticSqlValidatorException;
import com.calnelor.ultraman.cdc.adapter.EngineAdapterService;
import com.calnelor.ultraman.sdk.core.calcite.oqs.DataQueryProvider;
import com.calnelor.ultraman.sdk.core.calcite.oqs.strategy.QueryProviderSelectStrategy;
import com.calnelor.ultraman.sdk.core.config.CdcConfig;

import example.Fixture;
import example.HostQuery;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The DataQueryProvider answers the host's plans from Elasticsearch, and ESQueryStrategy
 * scores it. The data are orders 5001..5004 (codes QP-n) written by sync; 5004 has no
 * create_time.
 */
class ElasticSearchQueryProviderTest extends HostTest {

    private DataQueryProvider provider;

    @BeforeEach
    void syncOrders() {
        provider = context.getBean(DataQueryProvider.class);
        // 5003 has no remark, and 5002 and 5004 have no tags. The null and count assertions below
        // rely on these gaps.
        assertThat(context.getBean("adapterService", EngineAdapterService.class).sync(Arrays.asList(
                Fixture.entity(Fixture.ORDERS, "", 5001L, "code", "QP-1", "amount", new BigDecimal("5.5"), "qty", 1L,
                        "paid", true, "tags", "red", "remark", "alpha one", "customer_id", 1L, "create_time", 1700000001000L),
                Fixture.entity(Fixture.ORDERS, "", 5002L, "code", "QP-2", "amount", new BigDecimal("20"), "qty", 2L,
                        "paid", false, "remark", "beta two", "customer_id", 2L, "create_time", 1700000002000L),
                Fixture.entity(Fixture.ORDERS, "", 5003L, "code", "QP-3", "amount", new BigDecimal("30"), "qty", 3L,
                        "paid", true, "tags", "red", "customer_id", 2L, "create_time", 1700000003000L),
                Fixture.entity(Fixture.ORDERS, "", 5004L, "code", "QP-4", "amount", new BigDecimal("40"), "qty", 4L,
                        "paid", true, "customer_id", 1L)))).isTrue();
    }

    private RelNode plan(String sql) throws Exception {
        try (Connection connection = context.getBean("elasticSearchDS", DataSource.class).getConnection()) {
            return HostQuery.plan(connection, sql);
        }
    }

    private List<Object> run(RelNode tree) {
        return HostQuery.query(provider, Fixture.ORDERS, "", tree);
    }

    private List<Object> rows(String sql) throws Exception {
        return run(plan(sql));
    }

    /**
     * The condition is wrapped in parentheses so that an OR inside it stays under the code filter.
     */
    private List<Object> codes(String condition) throws Exception {
        return rows("select code from app.orders where code like 'QP-%' and (" + condition + ")");
    }

    @Test
    void filterOperatorsBecomeElasticsearchQueries() throws Exception {
        // amount < 10 matches 5001, and qty >= 3 matches 5003 and 5004. QP-4 has no create_time
        // and never comes back, which leaves QP-1 and QP-3.
        assertThat(codes("amount < 10 or qty >= 3")).containsExactlyInAnyOrder("QP-1", "QP-3");
        // Only 5002 is unpaid, and its amount 20 passes <= 20.
        assertThat(codes("not (paid = true) and amount <= 20")).containsExactly("QP-2");
        // 5003 and 5004 have no remark, and 5004 is dropped for lacking create_time.
        assertThat(codes("remark is null")).containsExactly("QP-3");
        // 5001 and 5002 have a remark, and amount <> 5.5 removes 5001.
        assertThat(codes("remark is not null and amount <> 5.5")).containsExactly("QP-2");
        assertThat(codes("code in ('QP-1', 'QP-3', 'QP-4')")).containsExactlyInAnyOrder("QP-1", "QP-3");
        // IN as the host's optimizer hands it over: SEARCH(qty, Sarg[1, 2]).
        RelNode tree = plan("select code from app.orders where qty = 0");
        // The planned tree is a Project over the Filter, so input 0 is the Filter whose condition
        // is swapped below.
        Filter filter = (Filter) tree.getInput(0);
        RexBuilder rex = filter.getCluster().getRexBuilder();
        // Column 3 is qty, since the table's columns run id, code, amount, qty and so on, as the
        // select * row below shows.
        RexNode qty = rex.makeInputRef(filter.getInput(), 3);
        RexNode in = rex.makeIn(qty, Arrays.asList(rex.makeExactLiteral(BigDecimal.ONE, qty.getType()),
                rex.makeExactLiteral(BigDecimal.valueOf(2), qty.getType())));
        // The RexBuilder folds IN over literals into a SEARCH with a Sarg, which is the form the
        // provider must translate.
        assertThat(in.getKind()).isEqualTo(SqlKind.SEARCH);
        // Only the condition changes, and the top Project is kept. qty 1 and 2 match 5001 and
        // 5002.
        assertThat(run(tree.copy(tree.getTraitSet(), Collections.singletonList(filter.copy(filter.getTraitSet(), filter.getInput(), in)))))
                .containsExactlyInAnyOrder("QP-1", "QP-2");
    }

    @Test
    void onlyDocumentsWithCreateTimeThatPassTheFilterComeBack() throws Exception {
        // amount > 10 matches 5002, 5003 and 5004. 5004 is dropped, and amount comes back as a
        // double.
        assertThat(rows("select code, amount from app.orders where amount > 10 and code like 'QP-%' order by amount"))
                .containsExactly(new Object[] {"QP-2", 20.0}, new Object[] {"QP-3", 30.0});
    }

    @Test
    void projectionSortAndPagingShapeTheRows() throws Exception {
        // The literals are repeated on every row. Without QP-4 the sorted codes are QP-1..QP-3,
        // and offset 1 with limit 2 leaves QP-2 and QP-3.
        assertThat(rows("select code, 7 as seven, 'x' as lit, qty as q from app.orders where code like 'QP-%' order by code limit 2 offset 1"))
                .containsExactly(new Object[] {"QP-2", 7, "x", 2L}, new Object[] {"QP-3", 7, "x", 3L});
        // A renamed column is fetched as a script field, and sorted on by the column it names.
        assertThat(rows("select code as k from app.orders where code like 'QP-%' order by k desc"))
                .containsExactly("QP-3", "QP-2", "QP-1");
        // getInput(0) strips the top Project. The provider then gets a Filter over the scan and
        // returns every column in table order, with null where a column holds no value.
        RelNode noProjection = plan("select * from app.orders where code = 'QP-1'").getInput(0);
        assertThat(run(noProjection))
                .containsExactly((Object) new Object[] {5001L, "QP-1", 5.5, 1L, true, "red", null, "alpha one", 1L, 1700000001000L});
    }

    @Test
    void groupByAndAggregatesComeFromBuckets() throws Exception {
        // Customer 1 has only 5001, since 5004 is dropped. Customer 2 has 5002 and 5003: sum 20 +
        // 30 = 50.0, qty from 2 to 3, avg 25.0, count(tags) 1 because only 5003 has tags, and
        // count(*) 2.
        assertThat(rows("select customer_id, sum(amount), min(qty), max(qty), avg(amount), count(tags), count(*),"
                + " approx_count_distinct(customer_id) from app.orders where code like 'QP-%' group by customer_id order by customer_id"))
                .containsExactly(new Object[] {1L, 5.5, 1L, 1L, 5.5, 1L, 1L, 1L}, new Object[] {2L, 50.0, 2L, 3L, 25.0, 1L, 2L, 1L});
        assertThat(rows("select customer_id, any_value(code) from app.orders where code like 'QP-%' and qty < 2 group by customer_id"))
                .containsExactly((Object) new Object[] {1L, "QP-1"});
        // There are three rows, not four, because 5004 lacks create_time.
        assertThat(rows("select count(*) from app.orders where code like 'QP-%'")).containsExactly(3L);
    }

    @Test
    void joinsTempIndicesAndUntranslatableFiltersGiveNoRows() throws Exception {
        String join = "select o.code from app.orders o join app.customer c on o.customer_id = c.id";
        // A single join plans and runs, but returns no rows.
        assertThat(rows(join)).isEmpty();
        assertThatThrownBy(() -> rows(join + " join app.payment p on p.id = o.id join app.base b on b.id = o.id"))
                .isInstanceOf(ElasticSqlValidatorException.class);
        // The analyzer's exception reaches the caller wrapped as the cause.
        assertThatThrownBy(() -> codes("upper(code) = 'QP-1'"))
                .hasCauseInstanceOf(PredicateAnalyzer.ExpressionNotAnalyzableException.class);
        // Tenant t1 has written no invoice yet: its search index is $TEMP$.
        RelNode invoices = plan("select invoice_no from app.invoice");
        // The tenant goes into the shared request context and is removed in finally so that later
        // tests run as the default tenant.
        ContextService contextService = context.getBean(ContextService.class);
        contextService.getAll().put(ContextKeys.StringKeys.TENANTCODE_KEY.name(), "t1");
        try {
            assertThat(HostQuery.query(provider, Fixture.INVOICE, "t1", invoices)).isEmpty();
        } finally {
            contextService.getAll().remove(ContextKeys.StringKeys.TENANTCODE_KEY.name());
        }
    }

    @Test
    void strategyScoresIndexProvidersByTheCdcListsThenByPage() {
        QueryProviderSelectStrategy strategy = context.getBean(QueryProviderSelectStrategy.class);
        CdcConfig cdcConfig = context.getBean(CdcConfig.class);
        Map<String, Object> requestContext = context.getBean(ContextService.class).getAll();
        DataQueryProvider master = mock(DataQueryProvider.class);
        when(master.type()).thenReturn(DataQueryProvider.QueryProviderType.MASTER);
        // Only the entity class and the provider list are given, and every other argument is null.
        Supplier<Map<DataQueryProvider, Double>> score = () -> strategy.score(null, Fixture.ORDERS, null, null, null, null,
                null, null, null, null, null, null, null, null, null, Arrays.asList(provider, master));
        // The shared CdcConfig lists are saved here and restored in finally.
        List<String> include = cdcConfig.getInclude();
        List<String> exclude = cdcConfig.getExclude();
        try {
            cdcConfig.setExclude(Arrays.asList("orders"));
            cdcConfig.setInclude(Arrays.asList("ORDERS"));
            // In the order of the checks: a class named in include scores 10 even when exclude
            // also lists it, matched without regard to case. An include naming base also gives 10.
            // An include not naming the class, or an empty include with the class excluded, gives
            // -10. An exclude not naming it gives 10. Both lists empty give no entry, and a PAGE
            // key then gives 1.0. The master mock never gets an entry.
            assertThat(score.get()).containsOnly(entry(provider, 10.0));
            cdcConfig.setInclude(Arrays.asList("base"));
            assertThat(score.get()).containsOnly(entry(provider, 10.0));
            cdcConfig.setInclude(Arrays.asList("customer"));
            assertThat(score.get()).containsOnly(entry(provider, -10.0));
            cdcConfig.setInclude(Collections.emptyList());
            assertThat(score.get()).containsOnly(entry(provider, -10.0));
            cdcConfig.setExclude(Arrays.asList("customer"));
            assertThat(score.get()).containsOnly(entry(provider, 10.0));
            cdcConfig.setExclude(Collections.emptyList());
            assertThat(score.get()).isEmpty();
            requestContext.put("PAGE", 1);
            assertThat(score.get()).containsOnly(entry(provider, 1.0));
        } finally {
            cdcConfig.setInclude(include);
            cdcConfig.setExclude(exclude);
            requestContext.remove("PAGE");
        }
    }
}
