package com.calnelor.ultraman.adapter.elasticsearch.service.adatper;

import com.calnelor.ultraman.cdc.adapter.IndexUpsertBeforeCallBack;
import com.calnelor.ultraman.metadata.cdc.OqsEngineEntity;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.metadata.entity.FieldType;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Before an upsert, copies the value of every STRINGS field to "<field>@raw", the text field that
 * the mapping declares beside the keyword one and that the SQL converter selects.
 */
public class MultiValueRawExtend implements IndexUpsertBeforeCallBack {

    @Autowired
    private EntityClassEngine entityClassEngine;

    @Override
    public void before(List<OqsEngineEntity> oqsEngineEntities) {
        oqsEngineEntities.forEach(entity -> entityClassEngine
                .load(String.valueOf(entity.getEntityClassRef().getId()), entity.getEntityClassRef().getProfile())
                .ifPresent(entityClass -> entityClassEngine.describe(entityClass, entity.getEntityClassRef().getProfile())
                        .getAllFields().stream()
                        .filter(field -> field.type() == FieldType.STRINGS)
                        .forEach(field -> {
                            // Same dot-to-underscore rename as the mapping, so the key matches the
                            // mapped name.
                            String name = field.name().replace(".", "_");
                            Map<String, Object> attributes = entity.getAttributes();
                            if (attributes.containsKey(name)) {
                                attributes.put(name.concat("@raw"), attributes.get(name));
                            }
                        })));
    }
}
