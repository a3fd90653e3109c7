/*
 * Runs one IWork on a pool thread for a single shard progress record. It names the thread after
 * that record, opens per-thread executor cache, read/write and sharding contexts, and then runs
 * the work against the given route, returning whatever doWork returns.
 */
package kd.bos.xdb.task.service.disablemove.work;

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

/**
 * datamove线程
 */
public class DisableMoveWorkRunner implements Callable {
	private IWork work;
	private DBRoute route;
	private ShardProgressEntity shardProgressEntity;

	public DisableMoveWorkRunner(IWork work, DBRoute route, ShardProgressEntity shardProgressEntity) {
		this.work = work;
		this.route = route;
		this.shardProgressEntity = shardProgressEntity;
	}

	@Override
	public Object call() throws Exception {
		// The thread name carries the entity number and shard table, so log lines from parallel
		// workers can be told apart; nothing here restores the old name.
		Thread.currentThread().setName("XDB-DisableMoveWorkRunner-" + shardProgressEntity.getEntitynumber() + "-"
				+ shardProgressEntity.getShardTable());
		// The four resources close in reverse order once the work returns or throws.
		try (XDBExternal xdbExternal = XDBExternal.notSupportedAlways("xdb.DisableMoveWorkRunner");
				Cache executorCache = CacheContext.get().createExecutorCache();
				DBAnyRWContext dbAnyRWContext = DBShardingRuntime.get().setupThreadDBAnyRWContext();
				ShardingContext ctx = ShardingContext.create()) {
			// The statement type is fixed to insert in this sharding context before any work
			// statement runs.
			ctx.setStatementType(StatementType.insert);

			return DB.__call(true, () -> {
				return DB.__setupExtContextForUsingXdbTableManager(route, false, () -> {
					return work.doWork();
				});
			});
		} catch (Exception e) {
			// Exceptions from the work and from closing the resources both reach this handler.
			throw ExceptionUtil.asRuntimeException(e);
		}
	}

}
