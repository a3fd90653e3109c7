// Stand-in for the XDB sharding scope: the statement type the thread's statements are routed as while open.
package kd.bos.xdb.engine;

import kd.bos.xdb.sharding.sql.StatementType;

public class ShardingContext implements AutoCloseable {
    private static final ThreadLocal<ShardingContext> CURRENT = new ThreadLocal<>();
    private final ShardingContext previous = CURRENT.get();
    private StatementType statementType;

    private ShardingContext() {
        CURRENT.set(this);
    }

    public static ShardingContext create() {
        return new ShardingContext();
    }

    public void setStatementType(StatementType statementType) {
        this.statementType = statementType;
    }

    @Override
    public void close() {
        CURRENT.set(previous);
    }
}
