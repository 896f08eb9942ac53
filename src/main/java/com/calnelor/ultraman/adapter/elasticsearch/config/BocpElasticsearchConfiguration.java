package com.calnelor.ultraman.adapter.elasticsearch.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.ultraman.adapter.elasticsearch.query.dto.BocpElasticConfig;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Elasticsearch sync configuration: one entry per entity class. It is read from the sdk20 SDK
 * setting, or bound from the local xplat.elasticsearch properties when no such setting arrives.
 */
@Data
@ConfigurationProperties(prefix = "xplat.elasticsearch")
public class BocpElasticsearchConfiguration {

    @JsonProperty("bocp_elastic_configs")
    private List<BocpElasticConfig> bocpElasticConfigs = new ArrayList<>();
}
