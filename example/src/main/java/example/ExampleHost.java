/*
 * Runs a small Spring Boot host that wires the beans the adapter needs from in-memory or freshly
 * constructed objects, then drives one round trip: publish the sdk20 metadata, push four changed
 * entities through the adapter's CDC chain, and read them back in two ways. main starts the local
 * node before the context, because restHighLevelClient reads the data-source setting that EsNode
 * writes. Fixture supplies both the classes registered in the engine and the entities of the
 * batch. HostQuery plans and runs the SQL over the same elasticSearchDS connection that main then
 * queries directly, so both outputs can be compared.
 */
package example;

import akka.actor.ActorSystem;
import akka.stream.ActorMaterializer;

import com.calnelor.metadata.schema.runtime.MetadataEngine;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.adapter.elasticsearch.transport.ElasticIndexResolver;
import com.calnelor.ultraman.cdc.adapter.CDCBeforeCallback;
import com.calnelor.ultraman.cdc.adapter.CDCFilter;
import com.calnelor.ultraman.cdc.adapter.EngineAdapterService;
import com.calnelor.ultraman.cdc.adapter.IndexUpsertBeforeCallBack;
import com.calnelor.ultraman.metadata.cdc.OqsEngineEntity;
import com.calnelor.ultraman.metadata.engine.InMemoryEntityClassEngine;
import com.calnelor.ultraman.metadata.jsonschema.pojo.SchemaSdkSetting;
import com.calnelor.ultraman.sdk.core.calcite.oqs.DataQueryProvider;
import com.calnelor.ultraman.sdk.core.config.CdcConfig;
import com.calnelor.ultraman.sdk.core.config.ExecutionConfig;
import com.calnelor.ultraman.sdk.core.datasource.DataSourceFactory;
import com.calnelor.ultraman.sdk.core.datasource.route.dynamic.config.DynamicConfig;
import com.calnelor.ultraman.sdk.core.datasource.route.index.IndexConfig;
import com.calnelor.ultraman.sdk.core.facade.InMemoryEntityFacade;
import com.calnelor.ultraman.sdk.core.facade.ProfileFetcher;
import com.calnelor.ultraman.sdk.core.pipeline.operation.validator.dynamic.DynamicRegexCheckedConfig;
import com.calnelor.ultraman.sdk.core.pipeline.operation.validator.dynamic.DynamicRequiredConfig;
import com.calnelor.ultraman.transfer.common.event.SDKMetadataEvent;
import com.zaxxer.hikari.HikariDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.sql.DataSource;

import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * A host back end in miniature: it supplies the beans that the adapter's auto-configuration
 * takes from the host (all stand-ins from stubs/), and its main method does what the host does
 * with the adapter: publish the SDK metadata, hand a CDC batch through the filters and callbacks to
 * sync, then read the rows back through the query provider and the elasticSearchDS DataSource.
 */
@SpringBootApplication
public class ExampleHost {

    @Bean
    public InMemoryEntityClassEngine entityClassEngine() {
        // Registers all six Fixture classes before anything uses the engine, so the class ids
        // named in the sdk20 setting can be resolved.
        InMemoryEntityClassEngine engine = new InMemoryEntityClassEngine();
        Fixture.CLASSES.forEach(engine::register);
        return engine;
    }

    @Bean
    public InMemoryEntityFacade entityFacade(InMemoryEntityClassEngine engine) {
        // The facade is built on the same engine instance, so it sees the same registered classes.
        return new InMemoryEntityFacade(engine);
    }

    @Bean
    public MetadataEngine metadataEngine() {
        return new MetadataEngine();
    }

    @Bean
    public ContextService contextService() {
        return new ContextService();
    }

    @Bean
    public ProfileFetcher profileFetcher() {
        return new ProfileFetcher();
    }

    @Bean
    public CdcConfig cdcConfig() {
        return new CdcConfig();
    }

    @Bean
    public ExecutionConfig executionConfig() {
        return new ExecutionConfig();
    }

    @Bean
    public IndexConfig indexConfig() {
        return new IndexConfig();
    }

    /**
     * Tenant t2 is isolated: its index names start with its code.
     */
    @Bean
    public DynamicConfig dynamicConfig() {
        DynamicConfig dynamicConfig = new DynamicConfig();
        dynamicConfig.getIsolatedTenants().add("t2");
        return dynamicConfig;
    }

    @Bean
    public DynamicRequiredConfig dynamicRequiredConfig() {
        return new DynamicRequiredConfig();
    }

    @Bean
    public DynamicRegexCheckedConfig dynamicRegexCheckedConfig() {
        return new DynamicRegexCheckedConfig();
    }

    @Bean(destroyMethod = "shutdown")
    public ActorMaterializer actorMaterializer() {
        // The actor system is created here; when the context closes, Spring calls shutdown on the
        // materializer.
        return ActorMaterializer.create(ActorSystem.create("example-host"));
    }

    /**
     * The host's master database, from the setting example.master.url; it connects on first use.
     */
    @Bean(value = "master", destroyMethod = "close")
    public DataSource master(@Value("${example.master.url:jdbc:mariadb://localhost:3306/ultraman?user=ultraman&password=ultraman}") String url) {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(url);
        return dataSource;
    }

    /**
     * The host's own client, on the first data source of the setting ultraman.index.datasources.
     */
    @Bean(destroyMethod = "close")
    public RestHighLevelClient restHighLevelClient() {
        // Takes the first value the map yields, so with several data sources the choice follows
        // the map's iteration order; with none, next() throws NoSuchElementException and the
        // context fails to start.
        return (RestHighLevelClient) DataSourceFactory.build(false, false, Collections.singletonList(new ElasticIndexResolver()))
                .getIndexDataSources().values().iterator().next();
    }

    /**
     * Hands a CDC batch to the adapter as the host does: through its filters, the CDC callbacks in
     * their order and its upsert callbacks, then to sync.
     */
    public static boolean sync(ConfigurableApplicationContext context, List<OqsEngineEntity> batch) {
        EngineAdapterService adapter = context.getBean(EngineAdapterService.class);
        for (CDCFilter filter : adapter.getFilters()) {
            // Each filter receives the previous filter's output, so a filter may shrink or replace
            // the list and later steps see only what it returned.
            batch = filter.filter(batch);
        }
        // Collects every CDCBeforeCallback bean in the context, not only those the adapter holds.
        List<CDCBeforeCallback> callbacks = new ArrayList<>(context.getBeansOfType(CDCBeforeCallback.class).values());
        // Ascending by getOrder, e.g. orders 10, 0 and 5 run as 0, 5, 10; List.sort is stable, so
        // equal orders keep the map's order.
        callbacks.sort(Comparator.comparingInt(CDCBeforeCallback::getOrder));
        for (CDCBeforeCallback callback : callbacks) {
            // Callbacks act on the list itself; nothing is reassigned, so their changes must
            // happen in place.
            callback.mutate(batch);
        }
        for (IndexUpsertBeforeCallBack callBack : adapter.getCallBacks()) {
            // The adapter's upsert callbacks run last, right before sync, on the batch as the
            // filters and callbacks left it.
            callBack.before(batch);
        }
        // Only the local batch variable was reassigned by the filters; the caller's list is not
        // replaced.
        return adapter.sync(batch);
    }

    public static void main(String[] args) throws Exception {
        // Must precede SpringApplication.run, because the restHighLevelClient bean reads the
        // setting while the context builds.
        EsNode.ensureStarted();
        ConfigurableApplicationContext context = SpringApplication.run(ExampleHost.class, args);

        // Published before the sync, so the sdk20 sync configuration is in place when the batch
        // arrives.
        context.publishEvent(new SDKMetadataEvent(context,
                Collections.singletonList(new SchemaSdkSetting("sdk20", Fixture.SDK20))));

        // Copied into an ArrayList so that steps that add or remove entries can do so; one
        // customer and three orders, all on customer_id 1 and with an empty profile.
        List<OqsEngineEntity> batch = new ArrayList<>(Arrays.asList(
                Fixture.entity(Fixture.CUSTOMER, "", 1L, "name", "Ada", "level", 3L, "create_time", 1700000000000L),
                Fixture.entity(Fixture.ORDERS, "", 11L, "code", "A-11", "amount", new BigDecimal("9.50"), "qty", 1L,
                        "paid", true, "tags", "red", "remark", "first order", "customer_id", 1L, "create_time", 1700000001000L),
                Fixture.entity(Fixture.ORDERS, "", 12L, "code", "A-12", "amount", new BigDecimal("25.00"), "qty", 2L,
                        "paid", false, "tags", "blue", "remark", "second order", "customer_id", 1L, "create_time", 1700000002000L),
                Fixture.entity(Fixture.ORDERS, "", 13L, "code", "A-13", "amount", new BigDecimal("12.00"), "qty", 5L,
                        "paid", true, "tags", "red", "remark", "third order", "customer_id", 1L, "create_time", 1700000003000L)));
        // batch.size() is evaluated before sync runs and counts main's own list, so it prints 4
        // whatever the filters keep.
        System.out.println("synced " + batch.size() + " entities: " + sync(context, batch));

        // Only A-12 (25.00) and A-13 (12.00) pass amount > 10; A-11 at 9.50 does not, so after a
        // good sync both ways list A-13 and then A-12.
        String sql = "select code, amount from app.orders where amount > 10 order by amount";
        DataSource elasticSearchDS = context.getBean("elasticSearchDS", DataSource.class);
        // One connection serves both the planning and the direct query, and is closed after both.
        try (Connection connection = elasticSearchDS.getConnection()) {
            List<Object> rows = HostQuery.query(context.getBean(DataQueryProvider.class), Fixture.ORDERS, "",
                    HostQuery.plan(connection, sql));
            System.out.println("DataQueryProvider: " + sql);
            // The provider may return a row as an Object[] or as a single value; arrays are
            // printed element by element.
            rows.forEach(row -> System.out.println("  " + (row instanceof Object[] ? Arrays.toString((Object[]) row) : row)));
            System.out.println("elasticSearchDS: " + sql);
            try (ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
                while (resultSet.next()) {
                    System.out.println("  [" + resultSet.getString(1) + ", " + resultSet.getBigDecimal(2) + "]");
                }
            }
        }
        // SpringApplication.exit closes the context, running the destroy methods, and yields the
        // exit code; System.exit then also runs the EsNode shutdown hook.
        System.exit(SpringApplication.exit(context));
    }
}
