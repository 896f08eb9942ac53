/*
 * Scores query providers for a Calcite query so that index-backed providers are favoured or
 * penalised for one entity class. Only providers whose type is INDEX get a score. Their score
 * comes from the CDC include or exclude code lists, checked against the entity and its parent
 * classes. When both lists are empty, the score depends on whether the request context carries a
 * PAGE entry.
 */
package com.calnelor.ultraman.adapter.elasticsearch.strategy;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.metadata.engine.EntityClassGroup;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.sdk.core.calcite.oqs.DataQueryProvider;
import com.calnelor.ultraman.sdk.core.calcite.oqs.strategy.QueryProviderSelectStrategy;
import com.calnelor.ultraman.sdk.core.config.CdcConfig;

import io.vavr.Tuple2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.DataContext;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.StructKind;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.Pair;

/**
 * 优先返回索引查询策略
 *
 */
public class ESQueryStrategy implements QueryProviderSelectStrategy {

    /**
     * Holds the request context; score reads the PAGE key from it.
     */
    private ContextService contextService;

    /**
     * cdc配置信息
     */
    private CdcConfig cdcConfig;

    /**
     * Resolves the entity class into a group so the entity's parent classes can be matched as well
     * as the entity itself.
     */
    private EntityClassEngine engine;

    public ESQueryStrategy(ContextService contextService, EntityClassEngine engine, CdcConfig cdcConfig) {
        this.contextService = contextService;
        this.cdcConfig = cdcConfig;
        this.engine = engine;
    }

    @Override
    public String name() {
        // Name under which this provider-selection strategy is identified.
        return "elasticsearch";
    }

    @Override
    public Map<DataQueryProvider, Double> score(String schemaName, IEntityClass entityClass, String tableName, RelDataType relDataType,
                                                List<RexNode> filters,
                                                List<Map.Entry<String, Tuple2<StructKind, Class>>> projectFields,
                                                List<Pair<RexNode, String>> projects,
                                                List<Map.Entry<String, RelFieldCollation.Direction>> sorts, Long offset, Long fetch,
                                                List<String> groupByFields, List<AggregateCall> aggregateCalls, List<RelHint> hints,
                                                RelNode relNode, DataContext dataContext, List<DataQueryProvider> dataQueryProviders) {
        // Only INDEX providers are ever put in this map. An INDEX provider is left out when both
        // CDC lists are empty and no PAGE entry exists, so it gets no score at all rather than a
        // negative one.
        Map<DataQueryProvider, Double> map = new HashMap<>();
        // Only whether PAGE is null matters; its value is never inspected.
        Object page = contextService.getAll().get("PAGE");
        // The group is described once, before the loop, and is shared by every INDEX provider, so
        // all of them get the same score.
        EntityClassGroup group = engine.describe(entityClass, "");
        dataQueryProviders.stream()
                // 筛选出支持索引的
                .filter(x -> x.type() == DataQueryProvider.QueryProviderType.INDEX).forEach(x -> {
                                                                                                // A non-empty include list takes precedence and the
                                                                                                // exclude list is then ignored. For example, with
                                                                                                // include ["order"] and entity code "Order", the
                                                                                                // case-insensitive match gives 10.0; with include
                                                                                                // ["invoice"] the score is -10.0.
                                                                                                if (!cdcConfig.getInclude().isEmpty()) {
                                                                                                    List<String> includeList = cdcConfig.getInclude();
                                                                                                    if (includeList.stream().anyMatch(code -> isAccept(group, code))){
                                                                                                        map.put(x, 10.0);
                                                                                                    } else {
                                                                                                        map.put(x, -10.0);
                                                                                                    }
                                                                                                } else if (!cdcConfig.getExclude().isEmpty()) {
                                                                                                    List<String> excludeList = cdcConfig.getExclude();
                                                                                                    // Exclude is the inverse of include: a matching code
                                                                                                    // gives -10.0, and no match gives 10.0.
                                                                                                    if (excludeList.stream().anyMatch(code -> isAccept(group, code))){
                                                                                                        map.put(x, -10.0);
                                                                                                    } else {
                                                                                                        map.put(x, 10.0);
                                                                                                    }
                                                                                                } else if (page != null) {
                                                                                                    // 如果前端查询有page字段的情况下才进入ES，否则走物理表
                                                                                                    map.put(x, 1.0);
                                                                                                }
                                                                                            }
        );
        // A provider with no entry here has no score from this strategy, unlike one that was given
        // a negative score.
        return map;

    }

    /**
     * The entity's own code is compared case-insensitively, but parent codes must match exactly
     * through the set. With parent "Base", the code "base" does not match the parent while "Base"
     * does.
     */
    private boolean isAccept(EntityClassGroup group, String code){
        Set<String> fatherCodes = group.getFatherEntityClass().stream().map(IEntityClass::code).collect(Collectors.toSet());
        return group.getEntityClass().code().equalsIgnoreCase(code) || fatherCodes.contains(code);
    }

}
