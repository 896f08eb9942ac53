// Stand-in for the host SDK: the event published when the metadata (with its SDK settings) is loaded.
package com.calnelor.ultraman.transfer.common.event;

import com.calnelor.ultraman.metadata.jsonschema.pojo.SchemaSdkSetting;

import java.util.List;

import org.springframework.context.ApplicationEvent;

/**
 * Metadata-loaded event carrying the SDK settings.
 */
public class SDKMetadataEvent extends ApplicationEvent {

    private final List<SchemaSdkSetting> sdkSettings;

    public SDKMetadataEvent(Object source, List<SchemaSdkSetting> sdkSettings) {
        super(source);
        this.sdkSettings = sdkSettings;
    }

    public List<SchemaSdkSetting> getSdkSettings() {
        return sdkSettings;
    }
}
