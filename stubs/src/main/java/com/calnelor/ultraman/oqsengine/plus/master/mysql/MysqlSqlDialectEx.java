// Stand-in for the host SDK: the host's MySQL dialect for Calcite unparsing.
package com.calnelor.ultraman.oqsengine.plus.master.mysql;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.dialect.MysqlSqlDialect;

/**
 * MySQL dialect; Calcite's own does the work.
 */
public class MysqlSqlDialectEx extends MysqlSqlDialect {

    public static final SqlDialect DEFAULT = new MysqlSqlDialectEx(MysqlSqlDialect.DEFAULT_CONTEXT);

    public MysqlSqlDialectEx(Context context) {
        super(context);
    }
}
