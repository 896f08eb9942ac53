// Stand-in for the host SDK: the metadata of an entity class.
package com.calnelor.ultraman.metadata.entity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Entity class metadata: id, code, app code, own fields, relations, father class and master table.
 */
public interface IEntityClass {

    long id();

    String code();

    String appCode();

    EntityClassRef ref();

    List<IRelation> relations();

    Collection<IEntityField> fields();

    /**
     * Name of the master database table this class is written to.
     */
    String masterWriteTable(boolean b);

    Optional<IEntityClass> father();
}
