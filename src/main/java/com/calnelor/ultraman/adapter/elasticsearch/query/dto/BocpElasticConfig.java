package com.calnelor.ultraman.adapter.elasticsearch.query.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

/**
 * Sync configuration of one entity class: the sync flag, the class's own segment rule and the
 * per-tenant profiles.
 */
@Data
public class BocpElasticConfig {

    @JsonProperty("enable_sync")
    private boolean enableSync;

    @JsonProperty("entity_class_id")
    private long entityClassId;

    @JsonProperty("self_segment_rule")
    private ElasticTenantProfile selfSegmentRule;

    @JsonProperty("elastic_tenant_profiles")
    private List<ElasticTenantProfile> elasticTenantProfiles;
}
