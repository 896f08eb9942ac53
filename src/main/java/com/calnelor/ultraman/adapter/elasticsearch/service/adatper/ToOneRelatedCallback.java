/*
 * Before CDC entities are processed, enriches them with the rows they point to through TO_ONE
 * relations. Entities are grouped by class id and then by profile; for each TO_ONE relation whose
 * target class has segmentation enabled in a profile's cached BOCP config, that profile's entities
 * go to fillRelatedId. That method splits them by tenant, runs an IN query against the target's
 * master write table, turns each row plus its _sys_dynamic JSON into a map, and appends it to each
 * matching entity's to-one list. The tenant code is placed in the shared ContextService for the
 * query and cleared afterwards.
 */
package com.calnelor.ultraman.adapter.elasticsearch.service.adatper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.adapter.elasticsearch.query.po.BocpElasticConfigPo;
import com.calnelor.ultraman.adapter.elasticsearch.service.utils.BocpMetabaseCacheUtils;
import com.calnelor.ultraman.cdc.adapter.CDCBeforeCallback;
import com.calnelor.ultraman.metadata.cdc.OqsEngineEntity;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.metadata.engine.EntityClassGroup;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.sdk.infra.utils.JacksonDefaultMapper;
import com.calnelor.ultraman.sdk.infra.utils.ThreadFactoryHelper;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

public class ToOneRelatedCallback implements CDCBeforeCallback {

  /**
   * The table, column and comma-joined id list are formatted straight into the text, for example
   * SELECT * from t where id in (7,9); no values are bound as parameters.
   */
  private final static String SQL = "SELECT * from %s where %s in (%s)";

  @Autowired
  private EntityClassEngine engine;

  @Lazy
  @Qualifier("master")
  @Autowired
  private DataSource dataSource;

  @Autowired
  private ContextService contextService;

  private ExecutorService executorService = ThreadFactoryHelper
      .buildThreadPool(20, 1000, "ToOneRelated", false);

  public void setEngine(EntityClassEngine engine) {
    this.engine = engine;
  }

  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  public void setContextService(ContextService contextService) {
    this.contextService = contextService;
  }

  @Override
  public String name() {
    return this.getClass().getName();
  }

  @Override
  public void mutate(List<OqsEngineEntity> oqsEngineEntities) {
    Map<Long, List<OqsEngineEntity>> grouped = oqsEngineEntities.stream()
        .collect(Collectors.groupingBy(x -> x.getEntityClassRef().getId()));
    grouped.forEach((k, v) -> {
      Map<String, List<OqsEngineEntity>> profiledMapping = v.stream()
          .collect(Collectors.groupingBy(x -> x.getEntityClassRef().getProfile()));
      this.engine.meta();
      // The class and its group are resolved with an empty profile, whatever profile the entities
      // carry.
      Optional<IEntityClass> selfOp = engine.load(Long.toString(k), "");
      if (selfOp.isPresent()) {
        IEntityClass entityClass = selfOp.get();
        EntityClassGroup describe = engine.describe(entityClass, "");
        describe.getAllRelations().forEach(rel -> {
          // Only TO_ONE relations are handled, matched without regard to case.
          if (rel.getRelationType().equalsIgnoreCase("TO_ONE")) {
            // 获取自关联的实例。
            Optional<IEntityClass> relatedEntityClass = describe.relatedEntityClass(rel.getName());
            if (relatedEntityClass.isPresent()) {
              List<OqsEngineEntity> needForRetrieve = new ArrayList<>();
              // A profile contributes its entities only when its cached config exists, holds an
              // entry for the related class id, and that entry enables segmentation; otherwise the
              // list may stay empty and fillRelatedId then submits nothing.
              profiledMapping.forEach((p, rest) -> {
                Map<Long, BocpElasticConfigPo> bocpConfig = BocpMetabaseCacheUtils
                    .getBocpConfig(p);
                if (bocpConfig != null) {
                  BocpElasticConfigPo bocpElasticConfigPo = bocpConfig
                      .get(relatedEntityClass.get().id());
                  if (bocpElasticConfigPo != null && bocpElasticConfigPo.isEnableSegment()) {
                    needForRetrieve.addAll(rest);
                  }
                }
              });
              fillRelatedId(rel.getName(), relatedEntityClass.get(), needForRetrieve, true);
            }
          }
        });
      }
    });
  }

  void fillRelatedId(String related,
      IEntityClass entityClass,
      List<OqsEngineEntity> oqsEngineEntities, boolean isSelf) {
    // Entities without tenant_code share the "DEFAULT" group, which is never written into the
    // context.
    Map<String, List<OqsEngineEntity>> tenantGrouped = oqsEngineEntities.stream()
        .collect(Collectors.groupingBy(x -> {
          Object tenantCode = x.getAttributes().get("tenant_code");
          if (tenantCode == null) {
            return "DEFAULT";
          } else {
            return tenantCode.toString();
          }
        }));
    tenantGrouped.forEach((k, v) -> {
      try {
        // Each tenant group runs on the pool, but get() waits for it, so groups are processed one
        // after another and the calling thread blocks until all finish.
        executorService.submit(() -> {
          try {
            // 对于自己。需要注意可能是存在 ID 在一定范围内的情况，所以需要先去处理一遍。找出存在这个范围内的OQS实体。
            Map<Long, List<Long>> idMapping = new HashMap<>();
            String ids;
            if (!isSelf) {
              ids = v.stream().map(OqsEngineEntity::getId).map(Object::toString)
                  .distinct().collect(Collectors.joining(","));
            } else {
              // In self mode the queried ids are the entities' <related>_id values, and idMapping
              // records which entities point at each: with related "owner", entities 1 and 2 both
              // holding owner_id 7 give idMapping {7: [1, 2]} and ids "7".
              ids = v.stream().map(x -> {
                Map<String, Object> attributes = x.getAttributes();
                Object id = attributes.get(related.concat("_id"));
                if (id != null) {
                  Long idLong = Long.parseLong(id.toString());
                  idMapping.compute(idLong, (k1, v1) -> {
                    if (v1 == null) {
                      v1 = new ArrayList<>();
                    }
                    v1.add(x.getId());
                    return v1;
                  });
                }
                return id;
              }).filter(Objects::nonNull).map(Object::toString)
                  .distinct().collect(Collectors.joining(","));
            }

            // With no ids to look up the task returns early; the finally block still clears the
            // context.
            if (StringUtils.isEmpty(ids)) {
              return;
            }
            // Duplicate entity ids keep the first entity.
            Map<Long, OqsEngineEntity> hashSearch = v.stream()
                .collect(Collectors.toMap(OqsEngineEntity::getId, y -> y, (a, b) -> a));

            // 与默认的值进行区分
            if (!"DEFAULT".equals(k)) {
              contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, k);
            }

            // Self mode looks up target rows by their own id; otherwise rows are matched through
            // the <related>_id column.
            String idColumn;
            if (!isSelf) {
              idColumn = related.concat("_id");
            } else {
              idColumn = "id";
            }
            String sql = String
                .format(SQL, entityClass.masterWriteTable(true), idColumn, ids);

            final Map<Long, Tuple2<Long, Map<String, Object>>> mapping = new HashMap<>();

            try (final Connection connection = dataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {

              ResultSet resultSet = statement.executeQuery();
              ResultSetMetaData metaData = resultSet.getMetaData();
              int columnCount = metaData.getColumnCount();

              while (resultSet.next()) {
                // mainId is the fetched row's id; relatedId lists the entity ids that should
                // receive this row, either the row's foreign-key value or the entries idMapping
                // saved for this id.
                long mainId = resultSet.getLong("id");
                List<Long> relatedId = new ArrayList<>();

                if (!isSelf) {
                  relatedId.add(resultSet.getLong(idColumn));
                } else {
                  relatedId = idMapping.get(mainId);
                }

                String dynamic = resultSet.getString("_sys_dynamic");

                // The body holds every plain column except _sys_dynamic, whose JSON is merged in
                // afterwards.
                Map<String, Object> rawBody = new HashMap<>();

                for (int i = 1; i <= columnCount; i++) {
                  String columnName = metaData.getColumnName(i);

                  if (!columnName.equalsIgnoreCase("_sys_dynamic")) {
                    rawBody.put(columnName, resultSet.getObject(i));
                  }
                }

                try {
                  Map<String, Object> dynamicValue = JacksonDefaultMapper.OBJECT_MAPPER
                      .readValue(dynamic, Map.class);
                  // Dynamic keys overwrite columns of the same name. If parsing fails, or the
                  // column is null, the row keeps only its plain columns.
                  rawBody.putAll(dynamicValue);
                } catch (JsonProcessingException | IllegalArgumentException e) {
                  e.printStackTrace();
                }
                // Each receiving entity id maps to the pair (row id, body); if several rows map to
                // the same id, the last one read is kept.
                relatedId.forEach(rd ->
                    mapping.put(rd, Tuple.of(mainId, rawBody))
                );
              }
              statement.close();
              resultSet.close();
            }
            // Appends the tuple (class code, tenant group, relation name, (row id, body)) to the
            // entity's to-one list; ids with no entity in this tenant group are skipped.
            mapping.forEach((t1, t2) -> {
              OqsEngineEntity oqsEngineEntity = hashSearch.get(t1);
              if (oqsEngineEntity != null) {
                oqsEngineEntity.getToOneRelatedList()
                    .add(Tuple.of(entityClass.code(), k, related, t2));
              }
            });
          } catch (SQLException e) {
            // A database error is printed and the tenant's entities are left without related data.
            e.printStackTrace();
          } finally {
            contextService.clear();
          }
        }).get();
      } catch (InterruptedException | ExecutionException e) {
        e.printStackTrace();
      }
    });

  }
}
