// Stand-in for the XDB routing result of one statement: the parsed statement and one SQLInfo per routed table.
package kd.bos.xdb.engine;

import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

public class ShardingResult {
    private final StatementInfo statementInfo;
    private final SQLInfo[] sqlInfos;

    public ShardingResult(StatementInfo statementInfo, SQLInfo[] sqlInfos) {
        this.statementInfo = statementInfo;
        this.sqlInfos = sqlInfos;
    }

    public StatementInfo getStatementInfo() {
        return statementInfo;
    }

    public SQLInfo[] getSQLInfos() {
        return sqlInfos;
    }
}
