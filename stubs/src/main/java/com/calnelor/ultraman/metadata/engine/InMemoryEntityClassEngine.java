// Stand-in for the host SDK: an in-memory entity class engine.
package com.calnelor.ultraman.metadata.engine;

import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.metadata.entity.IEntityField;
import com.calnelor.ultraman.metadata.entity.IRelation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entity class engine over registered classes; the profile is ignored.
 */
public class InMemoryEntityClassEngine implements EntityClassEngine {

    private final Map<Long, IEntityClass> classes = new ConcurrentHashMap<>();

    public void register(IEntityClass... entityClasses) {
        for (IEntityClass entityClass : entityClasses) {
            classes.put(entityClass.id(), entityClass);
        }
    }

    @Override
    public Optional<IEntityClass> load(String id, String profile) {
        try {
            return Optional.ofNullable(classes.get(Long.parseLong(id)));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<IEntityClass> loadByCode(String code, String profile) {
        return classes.values().stream().filter(c -> c.code().equals(code)).findFirst();
    }

    @Override
    public EntityClassGroup describe(IEntityClass entityClass, String profile) {
        return new Group(entityClass, profile);
    }

    @Override
    public Collection<IEntityClass> meta() {
        return Collections.unmodifiableCollection(classes.values());
    }

    /**
     * Plain group: walks the father chain of the class.
     */
    private class Group implements EntityClassGroup {

        private final IEntityClass entityClass;

        private final String profile;

        Group(IEntityClass entityClass, String profile) {
            this.entityClass = entityClass;
            this.profile = profile;
        }

        @Override
        public IEntityClass getEntityClass() {
            return entityClass;
        }

        @Override
        public String profile() {
            return profile;
        }

        @Override
        public Collection<IEntityField> getAllFields() {
            // A field of the class hides a father's field of the same name.
            Map<String, IEntityField> fields = new LinkedHashMap<>();
            entityClass.fields().forEach(f -> fields.put(f.name(), f));
            getFatherEntityClass().forEach(father -> father.fields().forEach(f -> fields.putIfAbsent(f.name(), f)));
            return new ArrayList<>(fields.values());
        }

        @Override
        public Collection<IRelation> getAllRelations() {
            List<IRelation> relations = new ArrayList<>(entityClass.relations());
            getFatherEntityClass().forEach(f -> relations.addAll(f.relations()));
            return relations;
        }

        @Override
        public Optional<IEntityClass> relatedEntityClass(String relationName) {
            return getAllRelations().stream()
                    .filter(r -> r.getName().equals(relationName))
                    .findFirst()
                    .flatMap(r -> load(String.valueOf(r.getEntityClassId()), profile));
        }

        @Override
        public Collection<IEntityClass> getFatherEntityClass() {
            List<IEntityClass> fathers = new ArrayList<>();
            Optional<IEntityClass> father = entityClass.father();
            while (father.isPresent()) {
                fathers.add(father.get());
                father = father.get().father();
            }
            return fathers;
        }
    }
}
