// Stand-in for the host SDK: one CDC change record of an entity.
package com.calnelor.ultraman.metadata.cdc;

import com.calnelor.ultraman.metadata.entity.EntityClassRef;

import io.vavr.Tuple2;
import io.vavr.Tuple4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A changed entity: id, class reference (with profile), attributes, deleted/intact flags, father
 * class id (0 for none), routing id and the related to-one rows
 * (class code, tenant, relation name, (row id, row body)).
 */
@Data
@NoArgsConstructor
public class OqsEngineEntity {

    private long id;

    private EntityClassRef entityClassRef;

    private Map<String, Object> attributes = new HashMap<>();

    private boolean deleted;

    private boolean intact;

    private long father;

    private String routingId;

    private List<Tuple4<String, String, String, Tuple2<Long, Map<String, Object>>>> toOneRelatedList = new ArrayList<>();

    /**
     * A builder holding a copy of this entity.
     */
    @Override
    public Builder clone() {
        return new Builder(this);
    }

    /**
     * Holds a copy of an entity; each {@link #build()} gives a new entity with its own attribute
     * map and related list.
     */
    public static class Builder {

        private final OqsEngineEntity source = new OqsEngineEntity();

        Builder(OqsEngineEntity from) {
            copy(from, source);
        }

        public OqsEngineEntity build() {
            OqsEngineEntity entity = new OqsEngineEntity();
            copy(source, entity);
            return entity;
        }

        private static void copy(OqsEngineEntity from, OqsEngineEntity to) {
            to.setId(from.getId());
            to.setEntityClassRef(from.getEntityClassRef());
            to.setAttributes(from.getAttributes() == null ? null : new HashMap<>(from.getAttributes()));
            to.setDeleted(from.isDeleted());
            to.setIntact(from.isIntact());
            to.setFather(from.getFather());
            to.setRoutingId(from.getRoutingId());
            to.setToOneRelatedList(from.getToOneRelatedList() == null ? null : new ArrayList<>(from.getToOneRelatedList()));
        }
    }
}
