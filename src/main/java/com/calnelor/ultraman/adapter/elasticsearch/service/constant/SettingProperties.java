package com.calnelor.ultraman.adapter.elasticsearch.service.constant;

/**
 * Index settings used when neither a shard nor a replica count is configured.
 */
public interface SettingProperties {

    int NUMBER_OF_SHARDS = 1;

    int NUMBER_OF_REPLICAS = 1;
}
