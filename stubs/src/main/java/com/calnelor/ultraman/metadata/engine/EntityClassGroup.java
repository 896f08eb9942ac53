// Stand-in for the host SDK: an entity class with its fathers, fields and relations resolved.
package com.calnelor.ultraman.metadata.engine;

import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.metadata.entity.IEntityField;
import com.calnelor.ultraman.metadata.entity.IRelation;

import java.util.Collection;
import java.util.Optional;

/**
 * An entity class described for a profile.
 */
public interface EntityClassGroup {

    IEntityClass getEntityClass();

    String profile();

    /**
     * Own fields plus the fields of every father class.
     */
    Collection<IEntityField> getAllFields();

    /**
     * Own relations plus the relations of every father class.
     */
    Collection<IRelation> getAllRelations();

    /**
     * The class the named relation points to.
     */
    Optional<IEntityClass> relatedEntityClass(String relationName);

    /**
     * The chain of father classes, nearest first.
     */
    Collection<IEntityClass> getFatherEntityClass();
}
