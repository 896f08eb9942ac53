package com.calnelor.ultraman.adapter.elasticsearch;

import com.calnelor.ultraman.metadata.jsonschema.pojo.SchemaSdkSetting;
import com.calnelor.ultraman.transfer.common.event.SDKMetadataEvent;

import example.EsNode;
import example.ExampleHost;
import example.Fixture;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Base of the tests: one Elasticsearch node and one Spring context (the example host, which loads
 * the adapter through spring.factories) for the whole run; the fixture's sdk20 setting is
 * published once, before the first test. The local configuration gives tenant t3 a profile for
 * customer, applied when an event brings no sdk20 setting.
 */
@SpringBootTest(classes = ExampleHost.class, properties = {
        "xplat.elasticsearch.bocp-elastic-configs[0].enable-sync=true",
        "xplat.elasticsearch.bocp-elastic-configs[0].entity-class-id=102",
        "xplat.elasticsearch.bocp-elastic-configs[0].elastic-tenant-profiles[0].tenant-code=t3"})
public abstract class HostTest {

    static {
        EsNode.ensureStarted();
    }

    private static boolean published;

    @Autowired
    protected ConfigurableApplicationContext context;

    @BeforeEach
    void publishMetadata() {
        synchronized (HostTest.class) {
            if (!published) {
                context.publishEvent(new SDKMetadataEvent(context,
                        Collections.singletonList(new SchemaSdkSetting("sdk20", Fixture.SDK20))));
                published = true;
            }
        }
    }
}
