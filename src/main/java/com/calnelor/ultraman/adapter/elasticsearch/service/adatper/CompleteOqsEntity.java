/*
 * Fills in CDC entities that are not intact before other callbacks see them. It groups them by
 * entity class id and the _sys_profile attribute, loads the class for that profile, and queries
 * the current rows by id through EntityFacade. Each returned row's values for every field of the
 * class group are then written into the attributes of the entity with the same id. Work runs on
 * the calling thread, blocking on each query in turn.
 */
package com.calnelor.ultraman.adapter.elasticsearch.service.adatper;

import com.calnelor.ultraman.cdc.adapter.CDCBeforeCallback;
import com.calnelor.ultraman.metadata.cdc.OqsEngineEntity;
import com.calnelor.ultraman.metadata.domain.record.Record;
import com.calnelor.ultraman.metadata.domain.vo.DataCollection;
import com.calnelor.ultraman.metadata.engine.EntityClassGroup;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.sdk.core.facade.EntityFacade;
import com.calnelor.ultraman.sdk.core.facade.result.QueryResult;
import com.calnelor.ultraman.sdk.core.rel.legacy.ExpCondition;
import com.calnelor.ultraman.sdk.core.rel.legacy.ExpField;
import com.calnelor.ultraman.sdk.core.rel.legacy.ExpOperator;
import com.calnelor.ultraman.sdk.core.rel.legacy.ExpQuery;
import com.calnelor.ultraman.sdk.core.rel.legacy.ExpValue;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CompleteOqsEntity implements CDCBeforeCallback {

  private static final Logger log = LoggerFactory.getLogger(CompleteOqsEntity.class);

  @Autowired
  private EntityFacade entityFacade;

  @Override
  public String name() {
    return this.getClass().getName();
  }

  /**
   * 排序改成最顶层.
   *
   * @return Integer.MIN_VALUE
   */
  @Override
  public int getOrder() {
    return Integer.MIN_VALUE;
  }

  @Override
  public void mutate(List<OqsEngineEntity> oqsEngineEntities) {
    // Intact entities are left out entirely; the key uses an empty string when _sys_profile is
    // absent, so an entity of class 10 without a profile falls in group (10, "").
    Map<Tuple2<Long, Object>, List<OqsEngineEntity>> grouped = oqsEngineEntities.stream()
        .filter(x -> !x.isIntact())
        .collect(
            Collectors.groupingBy(x -> Tuple.of(x.getEntityClassRef().getId(),
                Optional.ofNullable(x.getAttributes().get("_sys_profile")).orElse(""))));
    grouped.forEach((k, v) -> {
          // If the class cannot be loaded for that profile, the whole group is skipped and its
          // entities keep their partial attributes.
          Optional<IEntityClass> targetOp = entityFacade.load(Long.toString(k._1), (String) k._2());
          if (targetOp.isPresent()) {
            final EntityClassGroup group = entityFacade.getEntityClassEngine()
                .describe(targetOp.get(), (String) k._2());
            log.warn("Trigger {} complete, this will get newest state and maybe rollback afterwards", k);
            IEntityClass entityClass = targetOp.get();
            List<Long> ids = v.stream().map(x -> x.getId()).collect(Collectors.toList());
            // The range's second argument is the number of requested ids, so three ids give
            // range(1, 3).
            ExpQuery expQuery = new ExpQuery().range(1, ids.size());
            expQuery.filters(ExpCondition.call(
                ExpOperator.IN,
                ExpField.ID,
                ExpValue.from(ids)
            ));

            CompletionStage<Either<QueryResult, DataCollection<Record>>> query = entityFacade
                .query(entityClass, expQuery, Collections.emptyMap());
            try {
              // Blocks until the query finishes; interruption or failure is printed and the
              // group's entities stay as they were.
              Either<QueryResult, DataCollection<Record>> dataCollections = query
                  .toCompletableFuture()
                  .get();
              // A Left result carries a QueryResult whose message is only logged, leaving the
              // entities unchanged.
              if (dataCollections.isRight()) {
                fillOqsEntities(group, dataCollections.get().getRows(), v);
              } else {
                log.error(dataCollections.getLeft().getMessage());
              }
            } catch (InterruptedException | ExecutionException e) {
              e.printStackTrace();
            }
          }
        }
    );
  }

  private void fillOqsEntities(EntityClassGroup group, List<Record> rows,
      List<OqsEngineEntity> entities) {
    // If two entities share an id, the later one wins the map and only it gets filled.
    Map<Long, OqsEngineEntity> mapping = entities.stream()
        .collect(Collectors.toMap(x -> x.getId(), y -> y, (a, b) -> b));
    rows.forEach(row -> {
      Long id = row.getId();
      OqsEngineEntity oqsEngineEntity = mapping.get(id);
      if (oqsEngineEntity != null) {
        // Every field of the group is written, so a field the row lacks overwrites any existing
        // attribute with null; rows whose id matches no entity are ignored.
        group.getAllFields()
            .forEach(f -> oqsEngineEntity.getAttributes()
                .put(f.name(), row.get(f.name()).orElse(null)));
      }
    });
  }
}
