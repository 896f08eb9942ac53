// Stand-in for the host SDK: an in-memory entity facade over saved records.
package com.calnelor.ultraman.sdk.core.facade;

import com.calnelor.ultraman.metadata.domain.record.Record;
import com.calnelor.ultraman.metadata.domain.vo.DataCollection;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.sdk.core.facade.result.QueryResult;
import com.calnelor.ultraman.sdk.core.rel.legacy.ExpCondition;
import com.calnelor.ultraman.sdk.core.rel.legacy.ExpQuery;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keeps records per entity class id (in id order) and evaluates legacy queries over them: IN and
 * EQUALS conditions, all of which must hold, and paging from the query's range. A class for which
 * nothing was ever saved is unknown and answers a failed result.
 */
public class InMemoryEntityFacade implements EntityFacade {

    private final EntityClassEngine engine;

    private final Map<Long, Map<Long, Record>> stores = new ConcurrentHashMap<>();

    public InMemoryEntityFacade(EntityClassEngine engine) {
        this.engine = engine;
    }

    public void save(long entityClassId, Record record) {
        stores.computeIfAbsent(entityClassId, k -> new ConcurrentSkipListMap<>()).put(record.getId(), record);
    }

    @Override
    public Optional<IEntityClass> load(String id, String profile) {
        return engine.load(id, profile);
    }

    @Override
    public EntityClassEngine getEntityClassEngine() {
        return engine;
    }

    @Override
    public CompletableFuture<Either<QueryResult, DataCollection<Record>>> query(IEntityClass entityClass,
                                                                               ExpQuery query,
                                                                               Map<String, Object> hints) {
        Map<Long, Record> store = stores.get(entityClass.id());
        if (store == null) {
            return CompletableFuture.completedFuture(
                    Either.left(new QueryResult("No records for entity class " + entityClass.id())));
        }
        Stream<Record> rows = store.values().stream()
                .filter(r -> query.getFilters().stream().allMatch(c -> matches(r, c)));
        if (query.getSize() > 0) {
            rows = rows.skip((long) Math.max(query.getPage() - 1, 0) * query.getSize()).limit(query.getSize());
        }
        return CompletableFuture.completedFuture(Either.right(new DataCollection<>(rows.collect(Collectors.toList()))));
    }

    private boolean matches(Record record, ExpCondition condition) {
        String field = condition.getField().getName();
        Object actual = "id".equals(field) ? record.getId() : record.get(field).orElse(null);
        List<Object> values = condition.getValues().stream()
                .flatMap(v -> v.getValues().stream())
                .collect(Collectors.toList());
        switch (condition.getOperator()) {
            case IN:
                return values.stream().anyMatch(v -> Objects.equals(v, actual));
            case EQUALS:
                return !values.isEmpty() && Objects.equals(values.get(0), actual);
            default:
                throw new UnsupportedOperationException("Operator " + condition.getOperator());
        }
    }
}
