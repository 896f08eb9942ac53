// Stand-in for the host SDK: the CDC filter by entity class include/exclude lists.
package com.calnelor.ultraman.cdc.adapter.impl;

import com.calnelor.ultraman.cdc.adapter.CDCFilter;
import com.calnelor.ultraman.metadata.cdc.OqsEngineEntity;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.sdk.core.config.CdcConfig;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Keeps entities whose class code is in the include list (ignoring case); with an empty include
 * list, those whose code the exclude list does not name. Entities whose class does not load are
 * dropped. The lists are read on every call, since they change at run time.
 */
public class TypeBasedCDCFilter implements CDCFilter {

    private final EntityClassEngine engine;

    private final CdcConfig cdcConfig;

    public TypeBasedCDCFilter(EntityClassEngine engine, CdcConfig cdcConfig) {
        this.engine = engine;
        this.cdcConfig = cdcConfig;
    }

    @Override
    public List<OqsEngineEntity> filter(List<OqsEngineEntity> entities) {
        return entities.stream().filter(this::accept).collect(Collectors.toList());
    }

    private boolean accept(OqsEngineEntity entity) {
        if (entity.getEntityClassRef() == null) {
            return false;
        }
        Optional<IEntityClass> entityClass = engine.load(
                String.valueOf(entity.getEntityClassRef().getId()), entity.getEntityClassRef().getProfile());
        if (!entityClass.isPresent()) {
            return false;
        }
        String code = entityClass.get().code();
        List<String> include = cdcConfig.getInclude();
        if (!include.isEmpty()) {
            return include.stream().anyMatch(code::equalsIgnoreCase);
        }
        return cdcConfig.getExclude().stream().noneMatch(code::equalsIgnoreCase);
    }
}
