/*
 * Checks the SQL path over the synced indices. Orders are synced before each test and queried
 * through the pooled Calcite-backed DataSource. The same statements are planned into relational
 * trees, turned back into SQL by the converter, and run again to compare rows. The query helper
 * collects rows in column order. The convert helper builds a select config around the tree and
 * hands the converter a shuttle that has already visited it. The converter leaves a join flag in
 * the ContextService under join_query, which the tests read after each conversion.
 */
package com.calnelor.ultraman.adapter.elasticsearch;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.adapter.elasticsearch.query.ElasticCustomShuttle;
import com.calnelor.ultraman.adapter.elasticsearch.query.utils.ElasticSearchSqlConverter;
import com.calnelor.ultraman.adapter.elasticsearch.query.utils.ParseSqlNodeUtils;
import com.calnelor.ultraman.metadata.cdc.OqsEngineEntity;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.oqsengine.plus.storage.pojo.dto.select.SelectConfig;
import com.calnelor.ultraman.sdk.core.calcite.proxy.ProxyConnection;
import com.calnelor.ultraman.sdk.core.config.ExecutionConfig;
import com.zaxxer.hikari.HikariDataSource;

import example.ExampleHost;
import example.Fixture;
import example.HostQuery;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.calcite.jdbc.CalciteConnection;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.Planner;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.calnelor.ultraman.adapter.elasticsearch.query.utils.ParseSqlNodeUtils.converterSqlString;
import static java.util.Arrays.asList;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * SQL over the indices through the elasticSearchDS DataSource, the converter that writes
 * the host's plans as SQL, and the SQL helpers. The data are orders 6001..6003 (codes sql-n in
 * lower case, as converterSqlString lowercases the SQL it writes, literals included) written
 * through the upsert callbacks and sync; 6003 has no create_time.
 */
class ElasticSearchSqlTest extends HostTest {

    /**
     * Each test borrows a connection from this pool and closes it through try-with-resources.
     */
    private HikariDataSource dataSource;

    @BeforeEach
    void syncOrders() {
        dataSource = context.getBean("elasticSearchDS", HikariDataSource.class);
        // The amounts are 5, 20 and 30, so amount > 10 picks exactly 6002 and 6003. 6002 leaves
        // paid, tags and remark unset, so they read back as nulls. 6003 omits create_time, so
        // converted queries that add create_time is not null drop it.
        List<OqsEngineEntity> batch = Arrays.asList(
                Fixture.entity(Fixture.ORDERS, "", 6001L, "code", "sql-1", "amount", new BigDecimal("5"), "qty", 1L,
                        "paid", true, "tags", "red", "remark", "one", "customer_id", 1L, "create_time", 1700000001000L),
                Fixture.entity(Fixture.ORDERS, "", 6002L, "code", "sql-2", "amount", new BigDecimal("20"), "qty", 2L,
                        "customer_id", 1L, "create_time", 1700000002000L),
                Fixture.entity(Fixture.ORDERS, "", 6003L, "code", "sql-3", "amount", new BigDecimal("30"), "qty", 3L));
        // Setup stops here if sync reports false, so no test runs against a partial batch.
        assertThat(ExampleHost.sync(context, batch)).isTrue();
    }

    /**
     * Reads every row of the result into a list of column values; an empty result gives an empty
     * list.
     */
    private static List<List<Object>> query(Connection connection, String sql) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            while (resultSet.next()) {
                List<Object> row = new ArrayList<>();
                // JDBC columns are 1-based; getObject keeps the driver's types, which is why
                // amounts compare as Double (20.0) and ids as Long.
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.add(resultSet.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * What the provider does before converting: the shuttle counts the joins of the tree.
     */
    private SqlNode convert(RelNode tree) {
        // A new shuttle per call keeps the join count of one tree out of the next; it must visit
        // the tree before the converter receives it.
        ElasticCustomShuttle shuttle = new ElasticCustomShuttle();
        tree.accept(shuttle);
        // Only the empty profile, the row type and the tree are passed and the rest are null. The
        // last test shows that this gives offset 0 and fetch 20, the limit 20 offset 0 seen on
        // joined conversions.
        SelectConfig selectConfig = ParseSqlNodeUtils.getSelectConfig("", tree.getRowType(), null, null, null, null, null,
                null, null, null, null, tree, null);
        return new ElasticSearchSqlConverter(context.getBean(EntityClassEngine.class), context.getBean(ContextService.class),
                shuttle).oqsRelNodeConverterElasticSql(Fixture.ORDERS, selectConfig);
    }

    /**
     * The converter leaves this flag in the context: true after a tree with joins, false after one
     * without, as the tests assert.
     */
    private Object joinQuery() {
        return context.getBean(ContextService.class).getAll().get("join_query");
    }

    @Test
    void dataSourceServesTheSyncedClassesAsTables() throws Exception {
        // The pool size follows the execution config's connection limit.
        assertThat(dataSource.getMaximumPoolSize()).isEqualTo(context.getBean(ExecutionConfig.class).getMaxConnection());
        try (Connection connection = dataSource.getConnection()) {
            // Pooled connections wrap a ProxyConnection; unwrapping to CalciteConnection exposes
            // the schema in which each synced class is a table under app.
            assertThat(connection.isWrapperFor(ProxyConnection.class)).isTrue();
            assertThat(connection.unwrap(CalciteConnection.class).getRootSchema().getSubSchema("app").getTableNames())
                    .contains("base", "orders", "customer", "bill", "invoice", "payment");
            // Plain SQL adds no create_time condition, so 6002 and 6003 both pass amount > 10,
            // with 20.0 ordered before 30.0.
            assertThat(query(connection, "select code, amount from app.orders where amount > 10 and code like 'sql-%' order by amount"))
                    .containsExactly(asList("sql-2", 20.0), asList("sql-3", 30.0));
            // The planner resolves the mixed-case APP.Orders, and the row type gains a tags@raw
            // column for the STRINGS field.
            Planner planner = Frameworks.getPlanner(ParseSqlNodeUtils.buildFrameworkConfig(connection));
            assertThat(planner.rel(planner.validate(planner.parse("select * from APP.Orders"))).validatedRowType.getFieldNames())
                    .containsExactly("id", "code", "amount", "qty", "paid", "tags", "tags@raw", "remark", "customer_id", "create_time");
        }
    }

    @Test
    void treeWithoutJoinsBecomesItsSqlWithCreateTimeRequired() throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            // The converter appends create_time is not null and sorts with an is null key before
            // the column, putting nulls last.
            String sql = converterSqlString(convert(HostQuery.plan(connection,
                    "select code, amount from app.orders where amount > 10 and code like 'sql-%' order by amount")));
            assertThat(sql).isEqualTo("select `code`, `amount` from `app`.`orders` where `amount` > 10 and `code` like 'sql-%'"
                    + " and `create_time` is not null order by `amount` is null, `amount`");
            // No joins in this tree, so the flag is false.
            assertThat(joinQuery()).isEqualTo(false);
            // The added create_time condition drops 6003, leaving only 6002.
            assertThat(query(connection, sql)).containsExactly(asList("sql-2", 20.0));
            // No projection: every field of the entity, a STRINGS field through its @raw column.
            sql = converterSqlString(convert(HostQuery.plan(connection, "select * from app.orders where qty < 3").getInput(0)));
            assertThat(sql).isEqualTo("select `id`, `code`, `amount`, `qty`, `paid`, `tags@raw` as `tags`, `remark`, `customer_id`,"
                    + " `create_time` from `app`.`orders` where `qty` < 3 and `create_time` is not null");
            // a logical plan keeps its projection too
            Planner planner = Frameworks.getPlanner(ParseSqlNodeUtils.buildFrameworkConfig(connection));
            // planner.rel(...).rel is the logical tree straight from validation, converted with
            // the same helper.
            assertThat(converterSqlString(convert(planner.rel(planner.validate(planner.parse("select code from app.orders where qty < 3"))).rel)))
                    .isEqualTo("select `code` from `app`.`orders` where `qty` < 3 and `create_time` is not null");
            // Columns follow the converted select. 6003 is removed by create_time, and 6002's
            // unset paid, tags and remark read as null.
            assertThat(query(connection, sql + " and `code` like 'sql-%' order by `id`")).containsExactly(
                    asList(6001L, "sql-1", 5.0, 1L, true, "red", "one", 1L, 1700000001000L),
                    asList(6002L, "sql-2", 20.0, 2L, null, null, null, 1L, 1700000002000L));
        }
    }

    @Test
    void treeWithJoinsBecomesOneSelectOfTheEntityWhereTheConditionsHold() throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            // With a join, the converter selects from the orders entity alone and keeps only its
            // conditions; the join and the customer table disappear.
            String sql = converterSqlString(convert(HostQuery.plan(connection, "select o.code from app.orders o"
                    + " join app.customer c on o.customer_id = c.id where o.code like 'sql-%' and o.qty > 1 order by o.code")));
            // Joined conversions carry the default page, limit 20 offset 0, and no create_time
            // condition.
            assertThat(sql).isEqualTo("select `code` from `app`.`orders` where `code` like 'sql-%' and `qty` > 1"
                    + " order by `code` is null, `code` limit 20 offset 0");
            assertThat(joinQuery()).isEqualTo(true);
            // qty > 1 leaves 6002 and 6003 in code order; 6003 stays because this path adds no
            // create_time condition.
            assertThat(query(connection, sql)).containsExactly(asList("sql-2"), asList("sql-3"));
            // A name behind a relation prefix ("_customer.") is renamed to the related class's code.
            sql = converterSqlString(convert(HostQuery.plan(connection, "select o.code from app.orders o join (select id,"
                    + " level as `_customer.level` from app.customer) c on o.customer_id = c.id where c.`_customer.level` > 2")));
            // _customer.level becomes customer.level.
            assertThat(sql).isEqualTo("select `code` from `app`.`orders` where `customer.level` > 2 limit 20 offset 0");
        }
    }

    @Test
    void sqlHelpersParseRewriteAndCount() throws Exception {
        // Unparsable text yields null rather than an exception.
        assertThat(ParseSqlNodeUtils.getSqlNode("select from where")).isNull();
        SqlNode parsed = ParseSqlNodeUtils.getSqlNode("select o.code from app.orders as o where o.amount > 10");
        // o.code and app.orders keep only their last part, each prefixed with t_, while the alias
        // o is left unprefixed.
        assertThat(converterSqlString(ParseSqlNodeUtils.formatSqlNode(parsed, "t_")))
                .isEqualTo("select `t_code` from `t_orders` as `o` where `t_amount` > 10");
        try (Connection connection = dataSource.getConnection()) {
            RelNode tree = HostQuery.plan(connection, "select code from app.orders where code like 'sql-%' order by code limit 2");
            // relNodeToSqlStr keeps upper-case keywords and the limit 2; converterSqlString is
            // what lowercases.
            assertThat(ParseSqlNodeUtils.relNodeToSqlStr(tree))
                    .isEqualTo("SELECT `code` FROM `app`.`orders` WHERE `code` LIKE 'sql-%' ORDER BY `code` IS NULL, `code` LIMIT 2");
            // buildCountSql swaps the projection for count(*) as 'c' and drops the order by and
            // the limit; the where clause, create_time included, stays.
            String count = converterSqlString(ParseSqlNodeUtils.buildCountSql((SqlSelect) convert(tree)));
            assertThat(count).isEqualTo("select count(*) as 'c' from `app`.`orders` where `code` like 'sql-%' and `create_time` is not null");
            // Only sql-1 and sql-2 have create_time, so the count is 2.
            assertThat(query(connection, count)).containsExactly(asList(2L));
        }
        // With every argument after the profile null, the config defaults offset to 0 and fetch to
        // 20.
        SelectConfig selectConfig = ParseSqlNodeUtils.getSelectConfig("t1", null, null, null, null, null, null, null, null,
                null, null, null, null);
        assertThat(asList(selectConfig.getProfile(), selectConfig.getOffset(), selectConfig.getFetch())).containsExactly("t1", 0, 20);
    }
}
