/*
 * Turns a query's relational plan into a SqlNode for the Elasticsearch side, then reshapes it in
 * one of two ways chosen by the shuttle's joins flag. With joins, the generated select is rebuilt
 * to read from the entity's own appCode.code table. That rebuilt select gets all collected where
 * conditions ANDed together and the request's paging, and its identifiers are renamed through
 * ParseSqlNodeUtils. Without joins, a missing projection is replaced by all of the entity's
 * fields, and a create_time IS NOT NULL test is added to a where clause. Either branch records its
 * choice as a boolean join_query entry in the context map.
 */
package com.calnelor.ultraman.adapter.elasticsearch.query.utils;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.adapter.elasticsearch.query.ElasticCustomShuttle;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.metadata.engine.EntityClassGroup;
import com.calnelor.ultraman.metadata.entity.FieldType;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.metadata.entity.IEntityField;
import com.calnelor.ultraman.metadata.entity.IRelation;
import com.calnelor.ultraman.oqsengine.plus.master.mysql.MysqlSqlDialectEx;
import com.calnelor.ultraman.oqsengine.plus.storage.pojo.dto.select.SelectConfig;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.sql.SqlAsOperator;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlNumericLiteral;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.util.SqlShuttle;

public class ElasticSearchSqlConverter {
    /**
     * 引擎.
     */
    private EntityClassEngine engine;

    /**
     * Supplies the per-request context map that receives the join_query flag.
     */
    private ContextService contextService;

    /**
     * Queried through getJoinsCounter to decide which of the two rewrites a query gets.
     */
    private ElasticCustomShuttle elasticCustomShuttle;

    public ElasticSearchSqlConverter(EntityClassEngine engine,
                                     ContextService contextService,
                                     ElasticCustomShuttle elasticCustomShuttle) {
        this.engine = engine;
        this.contextService = contextService;
        this.elasticCustomShuttle = elasticCustomShuttle;
    }

    /**
     * Returns either a newly built SqlSelect (join case) or the converted node itself after
     * in-place changes (plain case).
     */
    public SqlNode oqsRelNodeConverterElasticSql(IEntityClass entityClass, SelectConfig selectConfig) {

        // 初始化映射关系
        EntityClassGroup group = engine.describe(entityClass, selectConfig.getProfile());
        // A fresh helper per call, so its accumulated condition list starts empty for this query.
        ParseSqlNodeUtils parseSqlNodeUtils = new ParseSqlNodeUtils(group, engine);

        // 首先 将relNode转换成SQL
        SqlNode node = new ElasticSearchRelToSqlConverter(MysqlSqlDialectEx.DEFAULT, group)
                .visitRoot(selectConfig.getRawTree())
                .asStatement();


        // Joins 语句: 以自身实体为from, 合并所有join条件
        if (elasticCustomShuttle.getJoinsCounter()) {
            // Only a top-level SqlSelect is rebuilt; any other statement shape is returned as
            // converted, though join_query is still set to true.
            if (node instanceof SqlSelect) {
                // 拿到自身的fields
                List<String> qualifiedName = new ArrayList<>();
                qualifiedName.add(entityClass.appCode());
                qualifiedName.add(entityClass.code());
                // Two-part name appCode.code, e.g. app code crm and entity code order give
                // crm.order; it replaces whatever FROM the converted select had, joins included.
                SqlIdentifier from = new SqlIdentifier(qualifiedName, SqlParserPos.ZERO);
                SqlNodeList selectList = ((SqlSelect) node).getSelectList();
                SqlNodeList orderList = ((SqlSelect) node).getOrderList();

                // Gathers each non-system where clause from the select and its nested FROM and
                // join subtrees into the helper's list.
                parseSqlNodeUtils.findSqlJoinConditions(node);
                List<SqlNode> conditions = parseSqlNodeUtils.getConditions();

                SqlBasicCall condition = null;

                // Several conditions become one AND call over all of them, exactly one is used as
                // is, and none leaves the where null. The cast below holds because the helper only
                // collects where clauses that are SqlBasicCall.
                if (parseSqlNodeUtils.getConditions().size() > 1) {
                    condition = new SqlBasicCall(SqlStdOperatorTable.AND, parseSqlNodeUtils.getConditions(), SqlParserPos.ZERO);
                } else if (conditions.size() == 1) {
                    condition = (SqlBasicCall) conditions.get(0);
                }

                //计算分页信息
                Integer fetch = selectConfig.getFetch();
                Integer offset = selectConfig.getOffset();

                SqlNumericLiteral fetchExactNumeric = SqlLiteral.createExactNumeric(String.valueOf(fetch), SqlParserPos.ZERO);
                // Offset is optional and stays null when absent, so the rebuilt select then
                // carries no OFFSET.
                SqlNumericLiteral offsetExactNumeric = null;
                if (offset != null) {
                    offsetExactNumeric = SqlLiteral.createExactNumeric(String.valueOf(offset), SqlParserPos.ZERO);
                }

                // Keeps the original select and order lists; group by, having, window declarations
                // and hints are passed as null.
                SqlSelect sqlSelect = new SqlSelect(SqlParserPos.ZERO, SqlNodeList.EMPTY,
                        selectList, from, condition, null, null, null,
                        orderList, offsetExactNumeric, fetchExactNumeric, null);

                // Renaming runs on the finished select so identifiers in the select, where and
                // order lists, e.g. t._owner.name, are rewritten through the relation mapping; the
                // plain identifier in FROM is left untouched.
                parseSqlNodeUtils.recursion(sqlSelect);
                node = sqlSelect;
            }
            contextService.getAll().put("join_query", true);
        } else {
            contextService.getAll().put("join_query", false);

            // Plain query: the projection and where are changed in place on the converted node.
            queryMasterCondition(node, selectConfig.getRawTree(), entityClass);
        }
        return node;
    }

    /**
     * 无投影时补全所有字段(字符串字段取@raw), 并在where中追加create_time非空条件.
     */
    private void queryMasterCondition(SqlNode node, RelNode rawTree, IEntityClass entityClass) {
        // The SqlShuttle records each select with its where before anything changes, while the
        // RelShuttle inspects the original plan, not the SQL, to decide whether a projection
        // existed.
        if (node instanceof SqlSelect) {

            AppendSql appendSql = new AppendSql();
            ProjectExpand projectExpand = new ProjectExpand();
            node.accept(appendSql);
            rawTree.accept(projectExpand);
            // Without any Project in the plan, the select list becomes one item per entity field
            // with dots turned into underscores; a STRINGS field reads its @raw column aliased
            // back, e.g. field a.b of type STRINGS gives a_b@raw AS a_b.
            if (projectExpand.noProject) {
                // 加上所有的字段

                List<SqlNode> selectItems = entityClass.fields().stream().map(x -> {
                    SqlNode selectItem = null;
                    String realName = x.name().replaceAll("\\.", "_");
                    if (x.type() == FieldType.STRINGS) {
                        List<SqlNode> as = new ArrayList<>();
                        as.add(new SqlIdentifier(realName.concat("@raw"), SqlParserPos.ZERO));
                        as.add(new SqlIdentifier(realName, SqlParserPos.ZERO));

                        selectItem = new SqlBasicCall(new SqlAsOperator(), as, SqlParserPos.ZERO);
                    } else {
                        selectItem = new SqlIdentifier(realName, SqlParserPos.ZERO);
                    }
                    return selectItem;
                }).collect(Collectors.toList());

                ((SqlSelect) node).setSelectList(new SqlNodeList(selectItems, SqlParserPos.ZERO));
            }

            Stack<Tuple2<SqlSelect, SqlNode>> nodes = appendSql.selectWheres;
            Tuple2<SqlSelect, SqlNode> where = null;
            SqlIdentifier create_time = new SqlIdentifier("create_time", SqlParserPos.ZERO);
            List<SqlNode> sqlNodes = new ArrayList<>();
            sqlNodes.add(create_time);

            SqlBasicCall condition = new SqlBasicCall(SqlStdOperatorTable.IS_NOT_NULL, sqlNodes, SqlParserPos.ZERO);


            // Stack index 0 is the first select pushed; AppendSql visits operands before pushing,
            // so a nested sub-select is pushed ahead of the select that contains it. With no
            // entries nothing is added.
            if (!nodes.isEmpty()) {
                where = nodes.get(0);
                // A literal where, including the TRUE placeholder AppendSql stores for a missing
                // where, is replaced outright by create_time IS NOT NULL; otherwise the existing
                // where and the new test are ANDed.
                if (where._2 instanceof SqlLiteral) {
                    where._1.setWhere(condition);
                } else {
                    List<SqlNode> conditions = new ArrayList<>();
                    conditions.add(where._2);
                    conditions.add(condition);
                    where._1.setWhere(new SqlBasicCall(SqlStdOperatorTable.AND, conditions, SqlParserPos.ZERO));
                }
            }
        }
    }

    /**
     * Maps each field of the entity group and of every related class to a key lowercased with dots
     * as underscores, e.g. Owner.Name gives owner_name; a later class overwrites an earlier entry
     * with the same key.
     */
    private Map<String, IEntityField> getRowType(String profile, IEntityClass iEntityClass) {

        EntityClassGroup describe = engine.describe(iEntityClass, profile);
        Map<String, IEntityField> entityFieldMap = new HashMap<>();
        describe.getAllFields().stream().forEach(x -> {
            entityFieldMap.put(x.name().toLowerCase(Locale.ROOT).replace(".", "_"), x);
        });

        List<? extends IRelation> relations = iEntityClass.relations();

        for (IRelation iRelation : relations) {
            // Optional.get throws NoSuchElementException when the related class id cannot be
            // loaded for this profile.
            Optional<IEntityClass> iRelationEntityClassOptional = engine.load(String.valueOf(iRelation.getEntityClassId()), profile);
            IEntityClass iRelationEntityClass = iRelationEntityClassOptional.get();

            EntityClassGroup iRelationdescribe = engine.describe(iRelationEntityClass, profile);

            iRelationdescribe.getAllFields().stream().forEach(x -> {
                entityFieldMap.put(x.name().toLowerCase(Locale.ROOT).replace(".", "_"), x);
            });
        }
        return entityFieldMap;
    }
    /**
     * Walks a relational plan and sets noProject to false on meeting a Project node; the flag
     * starts true, so a plan without one leaves it true.
     */
    class ProjectExpand extends RelShuttleImpl {
        private boolean noProject = true;

        @Override
        public RelNode visit(RelNode other) {
            // Inputs are visited first so a Project anywhere below the root is seen too.
            other.getInputs().forEach(x -> {
                x.accept(this);
            });
            if(other instanceof Project) {
                noProject = false;
            }

            return super.visit(other);
        }

        @Override
        public RelNode visit(LogicalProject project) {
            // A logical node is dispatched here, not to visit(RelNode).
            noProject = false;
            return super.visit(project);
        }
    }

    /**
     * Records each SqlSelect met together with its where clause, storing a TRUE literal when there
     * is none, so every entry has a non-null condition.
     */
    class AppendSql extends SqlShuttle {
        Stack<Tuple2<SqlSelect, SqlNode>> selectWheres = new Stack<>();

        @Override
        public SqlNode visit(SqlCall call) {

            // Operands, including sub-queries in FROM, are visited before the push, which places
            // inner selects below outer ones in the stack.
            if(call instanceof SqlSelect) {
                call.getOperandList().stream().filter(Objects::nonNull)
                        .forEach(x -> {
                            x.accept(this);
                        });
                if(((SqlSelect) call).getWhere() != null) {
                    selectWheres.push(Tuple.of((SqlSelect) call, ((SqlSelect) call).getWhere()));
                } else {
                    selectWheres.push(Tuple.of((SqlSelect) call, SqlLiteral.createBoolean(true, SqlParserPos.ZERO)));
                }
            }
            return super.visit(call);
        }
    }
}
