/*
 * Runs one IWork on the calling thread inside sharding, cache and ext contexts that are opened
 * before the work and closed after it. call first renames the thread after the task's entity
 * number and remark, then opens the resources and marks the statement type as insert. It then runs
 * doWork through DB.__call and the table-manager ext context bound to the route.
 */
package kd.bos.xdb.task.service.analysis.work;

import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.tablerw.DBAnyRWContext;
import kd.bos.xdb.task.service.IWork;

public class SplitMoveWorkRunner implements Callable {

	private IWork work;

	private DBRoute route;

	private ShardSplitTaskEntity splitTaskEntity;

	public SplitMoveWorkRunner(IWork work, DBRoute route, ShardSplitTaskEntity splitTaskEntity) {
		this.work = work;
		this.route = route;
		this.splitTaskEntity = splitTaskEntity;
	}

	@Override
	public Object call() throws Exception {
		Thread.currentThread().setName("XDB-SplitMoveWorkRunner-" + splitTaskEntity.getEntitynumber() + "-"
				+ splitTaskEntity.getRemark());
		// The resources are closed in reverse order once doWork returns or throws, so the
		// per-thread cache, read-write context and sharding context last only for this one call.
		try (XDBExternal xdbExternal = XDBExternal.notSupportedAlways("xdb.SplitMoveWorkRunner");
				Cache cache = CacheContext.get().createExecutorCache();
				DBAnyRWContext dbAnyRWContext = DBShardingRuntime.get().setupThreadDBAnyRWContext();
				ShardingContext ctx = ShardingContext.create();) {
			ctx.setStatementType(StatementType.insert);
			// The route-bound ext context is nested inside DB.__call, so doWork sees both; its
			// return value becomes the result of call.
			return DB.__call(true, () -> {
				return DB.__setupExtContextForUsingXdbTableManager(route, false, () -> {
					return work.doWork();
				});
			});
		} catch (Exception e) {
			// A checked failure from opening or closing a resource, or from the work itself, is
			// rethrown unchecked through ExceptionUtil.
			throw ExceptionUtil.asRuntimeException(e);
		}
	}
}
