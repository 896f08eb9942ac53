// Stand-in for the host SDK: a plain entity class.
package com.calnelor.ultraman.metadata.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.Builder;

/**
 * Plain entity class; its master table is named after its code in lower case.
 */
@Builder
public class EntityClass implements IEntityClass {

    private final long id;

    private final String code;

    private final String appCode;

    @Builder.Default
    private final Collection<IEntityField> fields = new ArrayList<>();

    @Builder.Default
    private final List<IRelation> relations = new ArrayList<>();

    /**
     * May be null.
     */
    private final IEntityClass father;

    private final String profile;

    @Override
    public long id() {
        return id;
    }

    @Override
    public String code() {
        return code;
    }

    @Override
    public String appCode() {
        return appCode;
    }

    @Override
    public EntityClassRef ref() {
        return new EntityClassRef(id, code, appCode, profile);
    }

    @Override
    public List<IRelation> relations() {
        return relations;
    }

    @Override
    public Collection<IEntityField> fields() {
        return fields;
    }

    @Override
    public String masterWriteTable(boolean b) {
        return code.toLowerCase(Locale.ROOT);
    }

    @Override
    public Optional<IEntityClass> father() {
        return Optional.ofNullable(father);
    }
}
