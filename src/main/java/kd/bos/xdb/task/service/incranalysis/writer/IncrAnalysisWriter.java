/*
 * Receives batches of row records from the analysis reader and files each pk under the shard index
 * that the main sharding strategy computes from its sharding field values. The pks of a batch are
 * grouped by shard index in ascending order and each group is passed to the inherited
 * insertProgressTbAndPks. The group size is then added to the totals. After each batch the last pk
 * is saved as the resume point, which the analysis services read back through getToPk.
 */
package kd.bos.xdb.task.service.incranalysis.writer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bundle.BosRes;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.IChildProgress;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.taskgroup.AnalysisWriterAbst;
import kd.bos.xdb.transport.record.RowRecord;

public class IncrAnalysisWriter extends AnalysisWriterAbst {

	private final ShardTaskEntity taskEntity;
	private final ShardingConfig mainShardingConfig;
	private final AbstractShardingStrategy shardingStrategy;
	/**
	 * There is one equality filter for each sharding field, matching the column order of the
	 * reader's RowRecord.
	 */
	private final FilterType[] fts;

	private final DBRoute route;

	private final TableManager tm = XDBConfig.getTableManager();

	/**
	 * Counts batches processed while the progress needs deletion; after the fourth such batch that
	 * flag is cleared.
	 */
	private int loop = 0;

	public IncrAnalysisWriter(ShardTaskEntity taskEntity, Configuration configuration, IChildProgress progress) {
		super(configuration, progress);
		this.taskEntity = taskEntity;
		mainShardingConfig = configuration.getMainShardingConfig();

		shardingStrategy = (AbstractShardingStrategy) mainShardingConfig.getShardingStrategy();
		fts = new FilterType[mainShardingConfig.getShardingFields().length];
		for (int i = 0; i < mainShardingConfig.getShardingFields().length; i++) {
			fts[i] = FilterType.eq;
		}
		route = configuration.getRoute();
	}

	@Override
	public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
		// The buffer must not be empty, because get(0) would throw; its first and last pks bound
		// the batch because the reader sends pks in ascending order.
		Object fromPK = writerBuffer.get(0).getPk();
		Object toPk = writerBuffer.get(writerBuffer.size() - 1).getPk();
		int bufferSize = writerBuffer.size();
		progress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "LogIncrAnalysisWriter_1",
				"Incremental analysis: fromPK={0}, toPK={1}, pks={2}", fromPK, toPk, bufferSize));
		// TreeMap keeps shard indexes sorted. Example: pks 101→2, 102→0, 103→2 give {0:[102],
		// 2:[101,103]}, so shard 0 is written first.
		Map<Long, List<Object[]>> shardingIndexMap = new TreeMap<>();
		for (RowRecord rowRecord : writerBuffer) {
			buildShardingIndexMap(rowRecord, shardingIndexMap);
		}
		shardingIndexMapInsert(shardingIndexMap);
		if (progress.isNeedDel()) {
			loop++;
			// loop values 1, 2 and 3 keep the flag; the fourth counted batch makes loop 4 and
			// clears it.
			if (loop > 3) {
				progress.setNeedDel(false);
			}
		}
		// -1 marks that no shard is in the middle of a write once the whole batch is stored.
		progress.setMovingShardingIndex(-1L);
		// This saved pk is where the reader restarts on the next run.
		progress.setToPk(toPk);
		progress.setExecSql(null);
		progress.store(false);
	}

	private void buildShardingIndexMap(RowRecord rowRecord, Map<Long, List<Object[]>> shardingIndexMap) {
		// Only the first index from the strategy is used; each record therefore goes to exactly
		// one group.
		long index = shardingStrategy.shardingIndex(fts, rowRecord.getColumns())[0];
		List<Object[]> list = shardingIndexMap.computeIfAbsent(index, k -> new ArrayList<>());
		// Each entry is a one-element array holding the pk, the shape passed to
		// insertProgressTbAndPks.
		list.add(new Object[] { rowRecord.getPk() });
	}

	private void shardingIndexMapInsert(Map<Long, List<Object[]>> shardingIndexMap) throws SQLException {
		for (Map.Entry<Long, List<Object[]>> entry : shardingIndexMap.entrySet()) {
			long shardingIndex = entry.getKey();
			List<Object[]> pks = entry.getValue();

			// Within a group pks keep arrival order, so these are its lowest and highest pk.
			Object fromPK = pks.get(0)[0];
			Object toPk = pks.get(pks.size() - 1)[0];

			insertProgressTbAndPks(taskEntity, tm, route, mainShardingConfig, shardingIndex, pks);

			// The shard being written is recorded before its progress text and counts are updated.
			progress.setMovingShardingIndex(shardingIndex);
			progress.setProgressDesc_2(
					BosRes.get("bos-xdb-manager", "LogIncrAnalysisWriter_0",
							"Incremental analysis: index={0}, fromPK={1}, toPK={2}, pks={3}", shardingIndex, fromPK, toPk,
							pks.size()));

			ProgressUtil.incrToTalRecord(taskEntity, shardingIndex, pks.size(), progress);
		}
	}
}
