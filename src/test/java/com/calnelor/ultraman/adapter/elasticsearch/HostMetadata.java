/*
 * Registers test entity classes on the in-memory engine and publishes sync settings as metadata
 * events. fields turns alternating name and type arguments into field definitions. register builds
 * a class under app code i3, registers it and returns it. publish wraps its configs in a
 * bocp_elastic_configs array and turns single quotes into double quotes, so JSON can be written
 * inline in Java strings.
 */
package com.calnelor.ultraman.adapter.elasticsearch;

import com.calnelor.ultraman.metadata.engine.InMemoryEntityClassEngine;
import com.calnelor.ultraman.metadata.entity.EntityClass;
import com.calnelor.ultraman.metadata.entity.EntityField;
import com.calnelor.ultraman.metadata.entity.FieldType;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.metadata.entity.IEntityField;
import com.calnelor.ultraman.metadata.entity.IRelation;
import com.calnelor.ultraman.metadata.jsonschema.pojo.SchemaSdkSetting;
import com.calnelor.ultraman.transfer.common.event.SDKMetadataEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Entity classes of app "i3" (ids 3000 up) registered on the host's engine, and sdk20 settings
 * that configure them, written with ' for ".
 */
final class HostMetadata {

    private HostMetadata() {
    }

    /**
     * Arguments must come in name, type pairs. An odd count makes nameTypes[i + 1] throw
     * ArrayIndexOutOfBoundsException, and a value of the wrong class fails the cast.
     */
    static List<IEntityField> fields(Object... nameTypes) {
        List<IEntityField> fields = new ArrayList<>();
        for (int i = 0; i < nameTypes.length; i += 2) {
            fields.add(EntityField.builder().name((String) nameTypes[i]).type((FieldType) nameTypes[i + 1]).build());
        }
        return fields;
    }

    static IEntityClass register(ConfigurableApplicationContext context, long id, String code, List<IRelation> relations,
                                 List<IEntityField> fields) {
        IEntityClass entityClass = EntityClass.builder().id(id).code(code).appCode("i3").fields(fields).relations(relations).build();
        context.getBean(InMemoryEntityClassEngine.class).register(entityClass);
        return entityClass;
    }

    /**
     * Shortcut for a class without relations.
     */
    static IEntityClass register(ConfigurableApplicationContext context, long id, String code, Object... nameTypes) {
        return register(context, id, code, Collections.emptyList(), fields(nameTypes));
    }

    static void publish(ConfigurableApplicationContext context, String type, String... configs) {
        // For example, configs {'a':1} and {'b':2} become
        // {"bocp_elastic_configs":[{"a":1},{"b":2}]}; every single quote is replaced, so no value
        // can contain one.
        String setting = ("{'bocp_elastic_configs':[" + String.join(",", configs) + "]}").replace('\'', '"');
        // The setting travels as one SchemaSdkSetting under the given type, like any metadata
        // update.
        context.publishEvent(new SDKMetadataEvent(context, Arrays.asList(new SchemaSdkSetting(type, setting))));
    }
}
