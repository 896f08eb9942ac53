/*
 * Starts, at most once per JVM, a single-node Elasticsearch cluster on the loopback address, using
 * two ports the OS reports free, and publishes its HTTP address as the data-source setting, so
 * that code started later finds it through DataSourceFactory. ensureStarted must run before
 * anything reads that setting. stop closes the node and is also registered as a shutdown hook, so
 * the node goes away when the JVM exits.
 */
package example;

import com.calnelor.ultraman.sdk.core.datasource.DataSourceFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

/**
 * Starts one local Elasticsearch 7.10 node in this JVM, with the ik_smart stand-in plug-in, unless
 * the setting ultraman.index.datasources already names the index data sources. Its address
 * reaches the code through that setting.
 */
public final class EsNode {

    /**
     * Set only by ensureStarted; once non-null, later calls return at once instead of building a
     * second node.
     */
    private static ElasticsearchClusterRunner runner;

    private EsNode() {
    }

    public static synchronized void ensureStarted() {
        // The system property wins; the environment variable is only the default when the property
        // is absent.
        String named = System.getProperty(DataSourceFactory.PROPERTY, System.getenv(DataSourceFactory.ENV));
        // A blank value counts as unset, so a property of "  " still starts a node.
        if (runner != null || (named != null && !named.trim().isEmpty())) {
            return;
        }
        try {
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            // Port 0 lets the OS pick a number; the socket is closed again before the node binds
            // that number.
            int httpPort = freePort();
            int transportPort = freePort();
            runner = new ElasticsearchClusterRunner();
            runner.onBuild((number, settings) -> {
                settings.put("network.host", host);
                settings.put("transport.port", transportPort);
                // The one node seeds discovery with its own transport address, so it forms a
                // cluster on its own.
                settings.putList("discovery.seed_hosts", host + ":" + transportPort);
                settings.putList("cluster.initial_master_nodes", "Node 1");
            });
            // The limit sits one above httpPort and the base one below it (e.g. 50001 gives 50000
            // and 50002), bracketing the single node's HTTP port around the number published
            // below.
            runner.setMaxHttpPort(httpPort + 1);
            runner.build(ElasticsearchClusterRunner.newConfigs()
                    .numOfNode(1)
                    .baseHttpPort(httpPort - 1)
                    .clusterName("ultraman-example")
                    .basePath(Files.createTempDirectory("es-node").toString())
                    .pluginTypes("org.elasticsearch.plugin.analysis.ik.IkSmartStandInPlugin"));
            // Waits for yellow health before the address is published, so no caller reaches a node
            // that is still starting.
            runner.ensureYellow();
            // Only now is the setting written, as data source "default"; ExampleHost's
            // restHighLevelClient reads it when the context builds.
            System.setProperty(DataSourceFactory.PROPERTY, "default=http://" + host + ":" + httpPort);
            Runtime.getRuntime().addShutdownHook(new Thread(EsNode::stop));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (runner != null && !runner.isClosed()) {
            try {
                runner.close();
            } catch (IOException ignored) {
                // the node is going away with the JVM
            }
            // clean runs after close even when close threw, since that exception is swallowed.
            runner.clean();
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
