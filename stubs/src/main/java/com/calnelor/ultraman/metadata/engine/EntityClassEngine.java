// Stand-in for the host SDK: the entity class metadata lookup.
package com.calnelor.ultraman.metadata.engine;

import com.calnelor.ultraman.metadata.entity.IEntityClass;

import java.util.Collection;
import java.util.Optional;

/**
 * Looks up entity classes by id or code within a profile (tenant).
 */
public interface EntityClassEngine {

    Optional<IEntityClass> load(String id, String profile);

    Optional<IEntityClass> loadByCode(String code, String profile);

    EntityClassGroup describe(IEntityClass entityClass, String profile);

    /**
     * All entity classes known.
     */
    Collection<IEntityClass> meta();
}
