/*
 * Runs one archive move work unit for one progress row as a Callable on a pool thread. It names
 * the thread after the entity and shard table, opens the XDB, executor cache, read/write and
 * sharding contexts for the duration of the call, and executes the work inside DB.__call under a
 * table-manager context for the given route.
 */
package kd.bos.xdb.task.service.archivemove.work;

import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.tablerw.DBAnyRWContext;
import kd.bos.xdb.task.service.IWork;

public class ArchiveMoveWorkRunner implements Callable {

    private IWork work;

    private DBRoute route;

    private ShardProgressEntity shardProgressEntity;

    public ArchiveMoveWorkRunner(IWork work, DBRoute route, ShardProgressEntity shardProgressEntity) {
        this.work = work;
        this.route = route;
        this.shardProgressEntity = shardProgressEntity;
    }

    @Override
    public Object call() throws Exception {
        // The thread name is set but not restored afterwards, so a pooled thread keeps it until
        // the next runner renames it.
        Thread.currentThread().setName("XDB-ArchiveMoveWorkRunner-" + shardProgressEntity.getEntitynumber() + "-" + shardProgressEntity.getShardTable());
        try (XDBExternal xdbExternal = XDBExternal.notSupportedAlways("xdb.ArchiveMoveWorkRunner");
             Cache cache = CacheContext.get().createExecutorCache();
             DBAnyRWContext dbAnyRWContext = DBShardingRuntime.get().setupThreadDBAnyRWContext();
             ShardingContext ctx = ShardingContext.create()) {
            // Sets insert as the statement type on this call's sharding context before the work
            // runs.
            ctx.setStatementType(StatementType.insert);
            return DB.__call(true, () -> {
                return DB.__setupExtContextForUsingXdbTableManager(route, false, () -> {
                    return work.doWork();
                });
            });
        } catch (Exception e){
            // Checked exceptions are rethrown unchecked, and the caller receives them wrapped in
            // an ExecutionException from the Future.
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

}
