package com.calnelor.ultraman.adapter.elasticsearch.query.utils;

import com.calnelor.ultraman.metadata.engine.EntityClassGroup;
import com.calnelor.ultraman.metadata.entity.IEntityClass;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * RelNode to SQL for the Elasticsearch data source. The host's nodes extend Calcite's Filter,
 * Project, Sort, Aggregate and Join, so the inherited visit methods convert them; a scanned table
 * is named "appCode.code" after the group's entity class or one of its related classes.
 */
public class ElasticSearchRelToSqlConverter extends RelToSqlConverter {

    private final EntityClassGroup group;

    public ElasticSearchRelToSqlConverter(SqlDialect dialect, EntityClassGroup group) {
        super(dialect);
        this.group = group;
    }

    /**
     * A table whose name is the code of the entity class or of a related class; other tables
     * keep their qualified name.
     */
    @Override
    public Result visit(TableScan e) {
        List<String> names = e.getTable().getQualifiedName();
        String code = names.get(names.size() - 1);
        Optional<IEntityClass> entityClass = Stream.concat(Stream.of(group.getEntityClass()),
                        group.getAllRelations().stream().flatMap(r -> group.relatedEntityClass(r.getName()).stream()))
                .filter(c -> c.code().equalsIgnoreCase(code))
                .findFirst();
        if (!entityClass.isPresent()) {
            return super.visit(e);
        }
        SqlIdentifier table = new SqlIdentifier(Arrays.asList(entityClass.get().appCode(), entityClass.get().code()), SqlParserPos.ZERO);
        return result(table, Collections.singletonList(Clause.FROM), e, null);
    }
}
