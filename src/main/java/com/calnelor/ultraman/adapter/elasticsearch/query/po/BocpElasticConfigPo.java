/*
 * Holds one entity class's segmentation and sync configuration, with the rule and field type as
 * enums; Lombok supplies accessors and a builder but no no-argument constructor.
 */
package com.calnelor.ultraman.adapter.elasticsearch.query.po;

import com.calnelor.ultraman.adapter.elasticsearch.service.constant.SegmentFieldType;
import com.calnelor.ultraman.adapter.elasticsearch.service.constant.SegmentIndexRule;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class BocpElasticConfigPo {
    private long  entityClassId;

    private String entityClassCode;

    private String segmentFieldName;

    private String tenantCode;

    private String segmentDateFormat;

    /**
     * Unless set on the builder, both flags default to false.
     */
    private boolean enableSegment;

    private boolean enableSync;

    private SegmentIndexRule segmentRule;

    private SegmentFieldType segmentFieldType;
}
