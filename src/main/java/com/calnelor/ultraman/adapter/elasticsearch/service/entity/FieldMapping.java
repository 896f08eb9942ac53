package com.calnelor.ultraman.adapter.elasticsearch.service.entity;

import com.calnelor.ultraman.metadata.entity.IEntityField;
import lombok.Builder;
import lombok.Data;

/**
 * One Elasticsearch field mapping: name, mapping type, analyzer and the entity field it comes
 * from.
 */
@Data
@Builder
public class FieldMapping {

    private String field;

    private String type;

    private String analyzer;

    private IEntityField originField;
}
