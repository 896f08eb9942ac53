/*
 * Helpers around Calcite SQL trees for the Elasticsearch adapter. An instance is tied to one
 * entity group. Its constructor maps each relation alias, an underscore plus the lowercased
 * relation name, to the related entity's code, and recursion renames identifiers throughout a
 * select using that map. findSqlJoinConditions gathers where clauses into an instance list read
 * through getConditions. The static methods stand alone: rendering a plan or node as MySQL-dialect
 * text, parsing text, turning a select into a count query, prefixing qualified identifiers,
 * building a Calcite framework config from a connection and packing query parts into a
 * SelectConfig.
 */
package com.calnelor.ultraman.adapter.elasticsearch.query.utils;

import com.google.common.collect.ImmutableList;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.metadata.engine.EntityClassGroup;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.metadata.entity.IRelation;
import com.calnelor.ultraman.oqsengine.plus.master.mysql.MysqlSqlDialectEx;
import com.calnelor.ultraman.oqsengine.plus.storage.pojo.dto.select.SelectConfig;

import io.vavr.Tuple2;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.calcite.DataContext;
import org.apache.calcite.config.Lex;
import org.apache.calcite.jdbc.CalciteConnection;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.StructKind;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlAsOperator;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOrderBy;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlTableRef;
import org.apache.calcite.sql.fun.SqlCountAggFunction;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Util;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParseSqlNodeUtils {

    private final static Logger log = LoggerFactory.getLogger(ParseSqlNodeUtils.class);

    /**
     * Identifier name that marks a system where clause; matched case-insensitively, so __SYS_COUNT
     * also counts.
     */
    private final String systemFields = "__sys_count";

    /**
     * Relation alias to related entity code, e.g. a relation Owner whose class code is user gives
     * _owner -> user; filled once in the constructor.
     */
    private Map<String, String> relationAsMapping = new HashMap<>();

    private EntityClassGroup classGroup;

    private EntityClassEngine classEngine;

    /**
     * The mapping is built here, so the related classes must be loadable under the group's profile
     * at construction time.
     */
    public ParseSqlNodeUtils(EntityClassGroup classGroup, EntityClassEngine engine) {
        this.classGroup = classGroup;
        this.classEngine = engine;
        initRelationAsMapping(classGroup.getEntityClass(), classEngine);
    }

    /**
     * Relations whose entity class id fails to load are skipped, so identifiers using those
     * aliases keep their original name during renaming.
     */
    private void initRelationAsMapping(IEntityClass entityClass, EntityClassEngine classEngine) {
        entityClass.relations().forEach(iRelation -> {
            String key = "_".concat(iRelation.getName().toLowerCase(Locale.ROOT));
            Optional<IEntityClass> loadEntityClass = classEngine.load(String.valueOf(iRelation.getEntityClassId()), classGroup.profile());
            loadEntityClass.ifPresent(iEntityClass -> {
                relationAsMapping.put(key, iEntityClass.code());
            });
        });
    }


    /**
     * Renames identifiers in place across FROM, having, order by, where, select list and group by.
     * A FROM that is a plain identifier or table reference is not entered, so table names keep
     * their qualifiers. A null clause matches no branch and does nothing.
     */
    public void recursion(SqlNode sqlNode) {
        if (sqlNode instanceof SqlSelect) {
            SqlNodeList selectList = ((SqlSelect) sqlNode).getSelectList();
            SqlNode from = ((SqlSelect) sqlNode).getFrom();
            if ((!(from instanceof SqlIdentifier) && !(from instanceof SqlTableRef))) {
                recursion(from);
            }
            SqlNode having = ((SqlSelect) sqlNode).getHaving();
            recursion(having);
            if (((SqlSelect) sqlNode).hasOrderBy()) {
                SqlNodeList orderBy = ((SqlSelect) sqlNode).getOrderList();
                orderBy.getList().forEach(order -> {
                    recursion(order);
                });
            }
            if (((SqlSelect) sqlNode).hasWhere()) {
                SqlNode where = ((SqlSelect) sqlNode).getWhere();
                recursion(where);
            }
            SqlNodeList groupBy = ((SqlSelect) sqlNode).getGroup();
            selectList.getList().forEach(fields -> {
                recursion(fields);
            });
            if (groupBy != null) {
                groupBy.getList().forEach(group -> {
                    recursion(group);
                });
            }
        } else if (sqlNode instanceof SqlOrderBy) {
            SqlNode query = ((SqlOrderBy) sqlNode).query;
            recursion(query);
        } else if (sqlNode instanceof SqlBasicCall) {
            // Identifier operands are renamed directly; any other operand, such as a nested call
            // or sub-select, is walked recursively, and literals match no branch.
            for (SqlNode operand : ((SqlBasicCall) sqlNode).getOperandList()) {
                if (operand instanceof SqlIdentifier) {

                    modificationOperand(operand);

                } else {
                    recursion(operand);
                }
            }
        } else if (sqlNode instanceof SqlIdentifier) {
            modificationOperand(sqlNode);
        }
    }

    /**
     * The HepPlanner runs an empty program, so findBestExp applies no rules; SQL is generated from
     * relNode with the stock RelToSqlConverter, and newlines become spaces to give a single-line
     * string.
     */
    public static String relNodeToSqlStr(RelNode relNode) {
        HepProgram program = HepProgram.builder().build();
        HepPlanner planner = new HepPlanner(program);
        planner.setRoot(relNode);
        planner.findBestExp();
        SqlNode sqlNode = new RelToSqlConverter(MysqlSqlDialectEx.DEFAULT).visitRoot(relNode).asStatement();
        return Util.toLinux(
                sqlNode.toSqlString(
                        MysqlSqlDialectEx.DEFAULT).getSql())
                .replaceAll("\n", " ");
    }

    /**
     * 添加sql count 语句
     */
    public static SqlSelect buildCountSql(SqlSelect query) {
        // Changes and returns the same query object: paging and ordering are cleared before the
        // select list is replaced.
        query.setFetch(null);
        query.setOffset(null);
        query.setOrderBy(null);
        SqlNodeList selectList = query.getSelectList();
        // The same SqlNodeList instance serves as scratch space: it is emptied, filled with the
        // COUNT call and the alias literal c to build the AS call, then emptied again so it ends
        // holding only that AS item.
        selectList.clear();
        SqlAsOperator sqlAsOperator = new SqlAsOperator();
        SqlBasicCall countSqlBasic = new SqlBasicCall(new SqlCountAggFunction("COUNT"), selectList, SqlParserPos.ZERO);
        selectList.add(countSqlBasic);
        SqlCharStringLiteral aliasName = SqlLiteral.createCharString("c", SqlParserPos.ZERO);
        selectList.add(aliasName);
        SqlBasicCall sqlBasicCall = new SqlBasicCall(sqlAsOperator, selectList, SqlParserPos.ZERO);
        selectList.clear();
        selectList.add(sqlBasicCall);
        query.setSelectList(selectList);
        return query;
    }

    /**
     * Parses one statement with MySQL lexical rules; a parse error is only logged and null is
     * returned, so callers must check for null.
     */
    public static SqlNode getSqlNode(String sql) {
        SqlNode sqlNode = null;
        try {
            SqlParser parser = SqlParser.create(sql,SqlParser.config().withLex(Lex.MYSQL));
            sqlNode = parser.parseStmt();
        } catch (SqlParseException e) {
            log.error(e.getMessage());
        }
        return sqlNode;
    }

    /**
     * Rewrites qualified identifiers in place to prefix plus their second part, e.g. prefix es_
     * turns t.name into es_name; one-part names stay as they are. Returns the same node.
     */
    public static SqlNode formatSqlNode(SqlNode sqlNode, String prefix) {
        recursion(sqlNode, prefix);
        return sqlNode;
    }

    /**
     * unwrap throws SQLException when the connection is not a Calcite connection. The root schema
     * becomes the default schema, and SQL is parsed with MySQL lexing, case-insensitively.
     */
    public static FrameworkConfig buildFrameworkConfig(Connection esConnection) throws SQLException {
        CalciteConnection calciteConn = esConnection.unwrap(CalciteConnection.class);
        SchemaPlus rootSchema = calciteConn.getRootSchema();
        Frameworks.ConfigBuilder configBuilder = Frameworks.newConfigBuilder();
        return configBuilder.defaultSchema(rootSchema)
            .parserConfig(SqlParser.config().withLex(Lex.MYSQL).withCaseSensitive(false))
            .build();
    }


    /**
     * A two-part identifier drops its first part, the table alias, and keeps the second; any other
     * length keeps only its first part.
     */
    private void modificationOperand(SqlNode operand) {
        if (operand instanceof SqlIdentifier) {
            ImmutableList<String> identifierNames = ((SqlIdentifier) operand).names;

            if (identifierNames.size() == 2) {
                reNameFields(operand, identifierNames.get(1));
            } else {
                reNameFields(operand, identifierNames.get(0));
            }
        }
    }

    /**
     * Worked cases: _Owner.name with _owner mapped to user becomes user.name; _x.name with no
     * mapping is kept; a.b becomes a_b; name is kept. Only the alias part is lowercased for the
     * lookup. The result is always set back as a one-part identifier, so a mapped user.name is one
     * name containing a dot.
     */
    private void reNameFields(SqlNode operand, String name) {
        List<String> names = new ArrayList<>();
        List<SqlParserPos> poses = new ArrayList<>();
        if (name.startsWith("_") && name.contains(".")) {
            String[] split = name.split("\\.");
            String relationCode = split[0].toLowerCase(Locale.ROOT);
            if (relationAsMapping.get(relationCode) != null) {
                name = relationAsMapping.get(relationCode).concat(".").concat(split[1]);
            }
        } else if (name.contains(".")) {
            name = name.replace(".", "_");
        }
        names.add(name);
        poses.add(operand.getParserPosition());
        ((SqlIdentifier) operand).setNames(names, poses);
    }

    /**
     * The cast is unchecked, so only identifiers may be passed; both call sites in the static
     * recursion check for SqlIdentifier first.
     */
    private static void modificationOperand(SqlNode operand, String prefix) {

        ImmutableList<String> identifierNames = ((SqlIdentifier) operand).names;
        List<String> names = new ArrayList<>();
        List<SqlParserPos> poses = new ArrayList<>();
        if (identifierNames.size() > 1) {
            String identifierName = identifierNames.get(1);
            poses.add(operand.getParserPosition());
            names.add(prefix.concat(identifierName));
            ((SqlIdentifier) operand).setNames(names, poses);
        }
    }

    /**
     * Filled by findSqlJoinConditions and never cleared, so repeated calls on one instance add to
     * earlier results; getConditions hands out this list itself.
     */
    private List<SqlNode> conditions = new ArrayList<>();

    public List<SqlNode> getConditions() {
        return conditions;
    }

    /**
     * Depth-first over a select, its FROM, both sides of each join and the operands of calls such
     * as AS, collecting each where clause that is a call; join ON conditions are not collected.
     */
    public void findSqlJoinConditions(SqlNode sqlNode) {
        if (sqlNode instanceof SqlSelect) {
            SqlNode from = ((SqlSelect) sqlNode).getFrom();
            SqlNode where = ((SqlSelect) sqlNode).getWhere();
            if (where != null && where instanceof SqlBasicCall) {
                List<SqlNode> operandList = ((SqlBasicCall) where).getOperandList();
                boolean existeSystemFields = false;
                // Only the where call's direct operands are checked: x.__sys_count > 0 is skipped,
                // but a > 1 AND __sys_count > 0 is kept because its operands are calls, not
                // identifiers.
                for (SqlNode operandNode : operandList) {
                    if (operandNode instanceof SqlIdentifier) {
                        String fieldsName = (((SqlIdentifier) operandNode).names.size() == 2) ? ((SqlIdentifier) operandNode).names.get(1) : ((SqlIdentifier) operandNode).getSimple();
                        if (StringUtils.equalsIgnoreCase(fieldsName, systemFields)) {
                            existeSystemFields = true;
                        }
                    }
                }
                if (!existeSystemFields) {
                    conditions.add(where);
                }
            }
            // Recurses into FROM whether or not the where was kept, so conditions of sub-selects
            // are still gathered.
            findSqlJoinConditions(from);
        }
        if (sqlNode instanceof SqlJoin) {
            SqlNode left = ((SqlJoin) sqlNode).getLeft();
            findSqlJoinConditions(left);
            SqlNode right = ((SqlJoin) sqlNode).getRight();
            findSqlJoinConditions(right);
        }
        if (sqlNode instanceof SqlBasicCall) {
            ((SqlBasicCall) sqlNode).getOperandList().forEach(baseCall -> {
                findSqlJoinConditions(baseCall);
            });
        }
    }

    /**
     * Same walk as the instance recursion, but FROM is always entered and identifiers get the
     * prefix rename instead of the relation mapping; a FROM identifier such as app.code therefore
     * also becomes prefix plus code.
     */
    private static void recursion(SqlNode sqlNode, String prefix) {
        if (sqlNode instanceof SqlSelect) {
            SqlNodeList selectList = ((SqlSelect) sqlNode).getSelectList();
            SqlNode from = ((SqlSelect) sqlNode).getFrom();
            recursion(from, prefix);
            SqlNode having = ((SqlSelect) sqlNode).getHaving();
            recursion(having, prefix);
            if (((SqlSelect) sqlNode).hasOrderBy()) {
                SqlNodeList orderBy = ((SqlSelect) sqlNode).getOrderList();
                orderBy.getList().forEach(order -> {
                    recursion(order, prefix);
                });
            }
            if (((SqlSelect) sqlNode).hasWhere()) {
                SqlNode where = ((SqlSelect) sqlNode).getWhere();
                recursion(where, prefix);
            }
            SqlNodeList groupBy = ((SqlSelect) sqlNode).getGroup();
            selectList.getList().forEach(fields -> {
                recursion(fields, prefix);
            });
            if (groupBy != null) {
                groupBy.getList().forEach(group -> {
                    recursion(group, prefix);
                });
            }
        } else if (sqlNode instanceof SqlOrderBy) {
            SqlNode query = ((SqlOrderBy) sqlNode).query;
            recursion(query, prefix);
        } else if (sqlNode instanceof SqlBasicCall) {
            for (SqlNode operand : ((SqlBasicCall) sqlNode).getOperandList()) {
                if (operand instanceof SqlIdentifier) {
                    modificationOperand(operand, prefix);
                } else {
                    recursion(operand, prefix);
                }
            }
        } else if (sqlNode instanceof SqlIdentifier) {
            modificationOperand(sqlNode, prefix);
        }
    }



    /**
     * 将sqlnode转换为小写的 mysql sql 语句
     */
    public static String converterSqlString(SqlNode sqlNode) {
        // Lowercases the whole text, so quoted literal values and names come out lowercased too.
        return Util.toLinux(sqlNode.toSqlString(MysqlSqlDialectEx.DEFAULT).getSql()).replaceAll("\n", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * 构建selectConfig对象
     */
    public static SelectConfig getSelectConfig(String profile,
                                         RelDataType type,
                                         List<RexNode> ops,
                                         List<Map.Entry<String, Tuple2<StructKind, Class>>> fields,
                                         List<Pair<RexNode, String>> projects,
                                         List<Map.Entry<String, RelFieldCollation.Direction>> sort,
                                         Long offset,
                                         Long fetch,
                                         List<String> groupBy,
                                         List<AggregateCall> aggs,
                                         List<RelHint> hints, RelNode rawTree, DataContext dataContext){
        // Offset defaults to 0 and fetch to 20 when absent; Long values are narrowed with
        // intValue. Each call gets a fresh, empty context map.
        Map<String, Object> context = new HashMap<>();
        SelectConfig selectConfig = new SelectConfig();
        selectConfig.setRexNodes(ops);
        selectConfig.setFields(fields);
        selectConfig.setRelDataType(type);
        selectConfig.setSorts(sort);
        selectConfig.setOffset(Optional.ofNullable(offset).map(Long::intValue).orElse(0));
        selectConfig.setFetch(Optional.ofNullable(fetch).map(Long::intValue).orElse(20));
        selectConfig.setProjects(projects);
        selectConfig.setAggs(aggs);
        selectConfig.setGroupBy(groupBy);
        selectConfig.setHints(hints);
        selectConfig.setContext(context);
        selectConfig.setRawTree(rawTree);
        selectConfig.setProfile(profile);
        selectConfig.setDataContext(dataContext);
        return selectConfig;
    }

}
