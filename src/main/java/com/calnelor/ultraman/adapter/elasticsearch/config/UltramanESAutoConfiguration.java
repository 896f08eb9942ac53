/*
 * Declares the Spring beans of the Elasticsearch adapter, active when the property
 * xplat.elasticsearch.enabled is true or missing, and ordered before the named event
 * configuration. A transport executor routes requests through a data source package and a dynamic
 * index route map. The Elasticsearch transport and the JDBC data source both consume that
 * executor. The data source is a Hikari pool over Calcite connections, each built on a fresh
 * Elasticsearch schema. The remaining beans supply the CDC filter and callbacks, the index and
 * engine services built from the same IndexConfig values, and the query strategies.
 */
package com.calnelor.ultraman.adapter.elasticsearch.config;

import com.calnelor.metadata.schema.runtime.MetadataEngine;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.adapter.elasticsearch.CustomElasticSearchTransport;
import com.calnelor.ultraman.adapter.elasticsearch.ElasticsearchSchemaFactory;
import com.calnelor.ultraman.adapter.elasticsearch.listener.ElasticIndexConfigUpload;
import com.calnelor.ultraman.adapter.elasticsearch.listener.ElasticSearchSdkMetadataListener;
import com.calnelor.ultraman.adapter.elasticsearch.query.ElasticSearchQueryProvider;
import com.calnelor.ultraman.adapter.elasticsearch.service.IndexOperation;
import com.calnelor.ultraman.adapter.elasticsearch.service.ManageBocpMetadataService;
import com.calnelor.ultraman.adapter.elasticsearch.service.adatper.CompleteOqsEntity;
import com.calnelor.ultraman.adapter.elasticsearch.service.adatper.MultiValueRawExtend;
import com.calnelor.ultraman.adapter.elasticsearch.service.adatper.ToOneRelatedCallback;
import com.calnelor.ultraman.adapter.elasticsearch.service.impl.ElasticSearchIndexImpl;
import com.calnelor.ultraman.adapter.elasticsearch.service.impl.ElasticSearchServiceImpl;
import com.calnelor.ultraman.adapter.elasticsearch.service.impl.ManageBocpMetadataServiceImpl;
import com.calnelor.ultraman.adapter.elasticsearch.strategy.ESQueryStrategy;
import com.calnelor.ultraman.adapter.elasticsearch.strategy.ESQueryWaitForStrategy;
import com.calnelor.ultraman.adapter.elasticsearch.transport.ElasticIndexResolver;
import com.calnelor.ultraman.adapter.elasticsearch.transport.ElasticsearchTransportExecutor;
import com.calnelor.ultraman.cdc.adapter.CDCBeforeCallback;
import com.calnelor.ultraman.cdc.adapter.CDCFilter;
import com.calnelor.ultraman.cdc.adapter.EngineAdapterService;
import com.calnelor.ultraman.cdc.adapter.IndexUpsertBeforeCallBack;
import com.calnelor.ultraman.cdc.adapter.impl.TypeBasedCDCFilter;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.sdk.core.calcite.oqs.DataQueryProvider;
import com.calnelor.ultraman.sdk.core.calcite.oqs.strategy.QueryProviderSelectStrategy;
import com.calnelor.ultraman.sdk.core.calcite.oqs.strategy.QueryStrategy;
import com.calnelor.ultraman.sdk.core.calcite.proxy.ProxyConnection;
import com.calnelor.ultraman.sdk.core.config.CdcConfig;
import com.calnelor.ultraman.sdk.core.config.ExecutionConfig;
import com.calnelor.ultraman.sdk.core.datasource.DataSourceFactory;
import com.calnelor.ultraman.sdk.core.datasource.DataSourcePackage;
import com.calnelor.ultraman.sdk.core.datasource.route.TransportExecutor;
import com.calnelor.ultraman.sdk.core.datasource.route.dynamic.DynamicRouteMappingProvider;
import com.calnelor.ultraman.sdk.core.datasource.route.dynamic.RouteMappingProvider;
import com.calnelor.ultraman.sdk.core.datasource.route.dynamic.config.DynamicConfig;
import com.calnelor.ultraman.sdk.core.datasource.route.index.IndexConfig;
import com.calnelor.ultraman.sdk.core.facade.ProfileFetcher;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.calcite.jdbc.CalciteJdbc41Factory;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.jdbc.Driver;
import org.apache.calcite.schema.Schema;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;

@AutoConfigureBefore(name = {"com.calnelor.ultraman.starter.autoconfigure.EventConfiguration"})
@ConditionalOnProperty(value = "xplat.elasticsearch.enabled", matchIfMissing = true)
@EnableConfigurationProperties(BocpElasticsearchConfiguration.class)
public class UltramanESAutoConfiguration {

    // Lazy, so the provider is only created when something first asks for it.
    @Lazy
    @Bean
    public DataQueryProvider elasticSearchQueryProvider(RestHighLevelClient restHighLevelClient, MetadataEngine metadataEngine,
                                                 EntityClassEngine engine, ContextService contextService,
                                                 ProfileFetcher fetcher) throws SQLException, IllegalAccessException {

        return new ElasticSearchQueryProvider(20);
    }

    // The filter shares the CdcConfig bean whose include and exclude lists the metadata listener
    // rewrites when SDK metadata arrives.
    @Bean
    public CDCFilter typeBasedFilter(EntityClassEngine engine, CdcConfig cdcConfig) {
        return new TypeBasedCDCFilter(engine, cdcConfig);
    }

    // Registered only when no other TransportExecutor bean exists, so an application can supply
    // its own executor, which the transport and data source beans below then use.
    @ConditionalOnMissingBean({TransportExecutor.class})
    @Bean
    public TransportExecutor transportExecutor(DynamicConfig dynamicConfig, Environment env) {
        // The resolver is the only one handed to the factory, as a one-element list, together with
        // the environment's active profiles.
        ElasticIndexResolver resolver = new ElasticIndexResolver();

        DataSourcePackage dataSourcePackage =
                DataSourceFactory.build(false, false,
                        Collections.singletonList(resolver), env.getActiveProfiles());

        // Index routing rules come from DynamicConfig and are wrapped in a dynamic provider that
        // the executor consults.
        RouteMappingProvider routeMappingProvider = new DynamicRouteMappingProvider(
                dynamicConfig.getIndexRouting());

        return new ElasticsearchTransportExecutor(dataSourcePackage, routeMappingProvider);
    }

    @Bean
    public ElasticSearchSdkMetadataListener esListener() {
        return new ElasticSearchSdkMetadataListener();
    }

    @Bean("elasticIndexConfigUpload")
    public ElasticIndexConfigUpload getIndexStats() {
        return new ElasticIndexConfigUpload();
    }

    // The executor injected here is whichever TransportExecutor bean is present, either the one
    // above or one supplied by the application.
    @Bean
    public CustomElasticSearchTransport customElasticSearchTransport(DynamicConfig dynamicConfig, TransportExecutor elasticsearchTransportExecutor) {
        return new CustomElasticSearchTransport(dynamicConfig, elasticsearchTransportExecutor);
    }

    @Bean
    public ManageBocpMetadataService manageBocpMetadataService() {
        return new ManageBocpMetadataServiceImpl();
    }

    // The engine service and the index service below take the same four IndexConfig values in the
    // same order: shards, replicas, thread batch size and retry-on-conflict count.
    @Bean
    public EngineAdapterService adapterService(final IndexConfig indexConfig) {
        return new ElasticSearchServiceImpl(indexConfig.getShards(), indexConfig.getReplicas(), indexConfig.getThreadHandleBatch(), indexConfig.getRetryOnConflict());
    }

    @Bean
    public IndexOperation indexService(final IndexConfig indexConfig) {
        return new ElasticSearchIndexImpl(indexConfig.getShards(), indexConfig.getReplicas(), indexConfig.getThreadHandleBatch(), indexConfig.getRetryOnConflict());
    }

    // Lazy and named elasticSearchDS, so the Calcite schema factory and the Hikari pool are only
    // built when this data source is first injected by that name or type.
    @Lazy
    @Bean("elasticSearchDS")
    public DataSource esConnection(TransportExecutor transportExecutor, MetadataEngine metadataEngine,
                                   EntityClassEngine engine, ContextService contextService,
                                   ProfileFetcher fetcher, ExecutionConfig executionConfig, DynamicConfig dynamicConfig
            , ManageBocpMetadataService manageBocpMetadataService) throws SQLException {
        CalciteSchema rootSchema = CalciteSchema.createRootSchema(true, true);
        // The factory is shared by the schema built here and by every connection the anonymous
        // data source below creates.
        ElasticsearchSchemaFactory factory = new ElasticsearchSchemaFactory(metadataEngine, engine, contextService, transportExecutor,
                fetcher, manageBocpMetadataService);
        Schema schema = factory.create(rootSchema.plus(), "", Collections.emptyMap());
        rootSchema.add("", schema);
        final CalciteJdbc41Factory calciteJdbc41Factory = new CalciteJdbc41Factory();
        // Standard Calcite connection properties: identifiers match regardless of case, Java
        // lexical rules apply, and SQL is validated with MySQL 5 conformance.
        Properties info = new Properties();
        info.setProperty("caseSensitive", "false");
        info.setProperty("lex", "java");
        info.setProperty("conformance", "MYSQL_5");

        // Hikari does not open JDBC connections itself here; it pools the connections produced by
        // the anonymous data source passed in.
        HikariConfig config = new HikariConfig();
        config.setDataSource(new DataSource() {

            @Override
            public Connection getConnection() {
                // Each new physical connection gets its own root schema and a freshly created
                // schema from the shared factory, so pooled connections do not share schema
                // objects.
                CalciteSchema rootSchema = CalciteSchema.createRootSchema(true, true);
                Schema schema = factory.create(rootSchema.plus(), "", Collections.emptyMap());
                rootSchema.add("", schema);

                // The Calcite connection is created directly through the JDBC 4.1 factory with the
                // "jdbc:calcite:" URL, the properties above and this connection's root schema,
                // without going through DriverManager.
                Connection connection = calciteJdbc41Factory.newConnection(new Driver(), calciteJdbc41Factory, "jdbc:calcite:", info, rootSchema, null);

                // The raw Calcite connection is wrapped in ProxyConnection before Hikari pools it.
                return new ProxyConnection(connection);
            }

            @Override
            public Connection getConnection(String username, String password) throws SQLException {
                // Username and password are ignored; credentials have no effect on the connection
                // produced.
                return getConnection();
            }


            @Override
            public <T> T unwrap(Class<T> iface) throws SQLException {
                return null;
            }

            @Override
            public boolean isWrapperFor(Class<?> iface) throws SQLException {
                return false;
            }

            @Override
            public PrintWriter getLogWriter() throws SQLException {
                return null;
            }

            @Override
            public void setLogWriter(PrintWriter out) throws SQLException {

            }

            @Override
            public int getLoginTimeout() throws SQLException {
                return 0;
            }

            @Override
            public void setLoginTimeout(int seconds) throws SQLException {

            }

            @Override
            public Logger getParentLogger() throws SQLFeatureNotSupportedException {
                return null;
            }
        });
        // Caps the pool at ExecutionConfig's maximum connection count; Hikari blocks or times out
        // callers once that many connections are in use.
        config.setMaximumPoolSize(executionConfig.getMaxConnection());
        // The HikariDataSource constructor validates the config and starts the pool at once, which
        // happens on first use because the bean is lazy.
        return new HikariDataSource(config);
    }


    // The one IndexUpsertBeforeCallBack bean, invoked by the CDC pipeline before index upserts.
    @Bean
    public IndexUpsertBeforeCallBack indexUpsertBeforeCallBack() {

        return new MultiValueRawExtend();
    }

    // This bean and the next share the type CDCBeforeCallback, so a consumer injecting a single
    // instance by type must pick one by bean name (toOneRelated or complete) or take all of them
    // as a collection.
    @Lazy
    @Bean
    public CDCBeforeCallback toOneRelated() {
        return new ToOneRelatedCallback();
    }

    @Lazy
    @Bean
    public CDCBeforeCallback complete() {
        return new CompleteOqsEntity();
    }


    // Strategy used to choose the query provider, built from the context service, the entity class
    // engine and the CDC configuration.
    @Bean
    public QueryProviderSelectStrategy pageSelectStrategy(final ContextService contextService, EntityClassEngine engine, final CdcConfig cdcConfig) {
        return new ESQueryStrategy(contextService, engine, cdcConfig);
    }

    // Separate strategy bean of type QueryStrategy that needs only the context service.
    @Bean
    public QueryStrategy waitForQueryStrategy(final ContextService contextService) {
        return new ESQueryWaitForStrategy(contextService);
    }

}
