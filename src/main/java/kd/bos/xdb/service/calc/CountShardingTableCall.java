/*
 * Counts the rows of one physical shard table as a Callable, so many shard tables can be counted
 * in parallel, and returns the count with the shard and original table names in a CountTableCall.
 */
package kd.bos.xdb.service.calc;

import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.xdb.sharding.tablerw.DBAnyRWContext;

public class CountShardingTableCall implements Callable<CountTableCall> {

	private static final String SELECT_COUNT_PREFIX = "select count(*) from ";
	private DBRoute route;
	private String originalName;
	private String shardTable;

	public CountShardingTableCall(DBRoute route, String shardTable, String originalName) {
		this.route = route;
		this.shardTable = shardTable;
		this.originalName = originalName;
	}

	@Override
	public CountTableCall call() throws Exception {
		// Names the worker thread after the shard table so thread dumps show which table is being
		// counted.
		Thread.currentThread().setName("XDB-CountTable-" + shardTable);
		try (TXHandle th = TX.requiresNew()) {
			try (DBAnyRWContext ctx = DBShardingRuntime.get().setupThreadDBAnyRWContext()) {
				long count = DB.query(route, SELECT_COUNT_PREFIX + shardTable, rs -> {
					// A count(*) without GROUP BY always returns exactly one row, so the result of
					// next() is not checked.
					rs.next();

					return rs.getLong(1);
				});

				CountTableCall call = new CountTableCall();
				call.setCount(count);
				call.setShardTable(shardTable);
				call.setOriginalName(originalName);

				return call;
			}
		}
	}

}
