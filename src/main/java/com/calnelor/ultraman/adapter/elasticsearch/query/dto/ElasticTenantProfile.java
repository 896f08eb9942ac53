/*
 * Holds one tenant's index segmentation settings as a serializable value, with Jackson mapping the
 * snake_case JSON keys onto fields and Lombok generating the builder, accessors and both
 * constructors.
 */
package com.calnelor.ultraman.adapter.elasticsearch.query.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ElasticTenantProfile implements Serializable {

    /**
     * Being a primitive, this stays false when the enable_segment key is absent.
     */
    @JsonProperty("enable_segment")
    private boolean enableSegment;

    @JsonProperty("segment_field")
    private String segmentField;

    /**
     * Field type and rule arrive as raw strings, not enums.
     */
    @JsonProperty("segment_field_type")
    private String segmentFieldType;

    @JsonProperty("segment_date_format")
    private String segmentDateFormat;

    @JsonProperty("segment_rule")
    private String segmentRule;

    @JsonProperty("tenant_code")
    private String tenantCode;
}
