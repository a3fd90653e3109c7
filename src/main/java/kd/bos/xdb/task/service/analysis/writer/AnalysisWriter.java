/*
 * Groups a buffer of primary-key rows by sharding index and records each group through
 * insertProgressTbAndPks, updating the child progress as it goes. doBatchInsert gets each row's
 * index from the main sharding strategy, using an equality filter on every sharding field. It
 * collects the rows in a TreeMap, so shardingIndexMapInsert writes the groups in ascending index
 * order and adds each group's size to the total record count. After a batch the writer resets
 * lastIndex and stores the progress.
 */
package kd.bos.xdb.task.service.analysis.writer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bundle.BosRes;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.IChildProgress;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.taskgroup.AnalysisWriterAbst;
import kd.bos.xdb.transport.record.RowRecord;

public class AnalysisWriter extends AnalysisWriterAbst {

	private ShardSplitTaskEntity splitTaskEntity;

	private ShardingConfig mainShardingConfig;

	/**
	 * Rows whose computed index is not greater than this are dropped. The constructor value
	 * filters only the first batch, because doBatchInsert sets it to -1 afterwards.
	 */
	private long lastIndex;

	private AbstractShardingStrategy shardingStrategy;

	private FilterType[] fts;

	private DBRoute route;

	private TableManager tm = XDBConfig.getTableManager();

	/**
	 * Counts batches handled while progress.isNeedDel() is true. On the fourth such batch loop
	 * reaches 4, which exceeds 3, so needDel is switched off.
	 */
	private int loop = 0;

	public AnalysisWriter(ShardSplitTaskEntity splitTaskEntity, Configuration configuration, IChildProgress progress,
			long lastIndex) {
		super(configuration, progress);
		this.splitTaskEntity = splitTaskEntity;
		this.lastIndex = lastIndex;
		this.mainShardingConfig = configuration.getMainShardingConfig();
		this.shardingStrategy = (AbstractShardingStrategy) mainShardingConfig.getShardingStrategy();
		// One FilterType.eq per sharding field, matching the column count, so each field value is
		// taken as an exact value when the index is computed.
		fts = new FilterType[mainShardingConfig.getShardingFields().length];
		for (int i = 0; i < mainShardingConfig.getShardingFields().length; i++) {
			fts[i] = FilterType.eq;
		}
		this.route = configuration.getRoute();
	}

	@Override
	public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
		// Assumes a non-empty buffer, since get(0) fails on an empty list. fromPK and toPk are
		// simply the first and last rows in buffer order and are used for the progress text and
		// the stored toPk.
		Object fromPK = writerBuffer.get(0).getPk();
		Object toPk = writerBuffer.get(writerBuffer.size() - 1).getPk();
		int bufferSize = writerBuffer.size();
		progress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "AnalysisWriter_0",
				"Header shard analysis: remark={0}, fromPK={1}, toPK={2}, pks={3}",
				new Object[] { this.splitTaskEntity.getRemark(), fromPK, toPk, bufferSize }));
		// 按分片索引归类主键
		Map<Long, List<Object[]>> shardingIndexMap = new TreeMap<>();
		for (RowRecord rowRecord : writerBuffer) {
			shardingIndexMap(rowRecord, shardingIndexMap);
		}

		// Because the map is a TreeMap, the groups are written from the lowest index to the
		// highest, and movingShardingIndex ends at the highest index before being overwritten
		// below.
		shardingIndexMapInsert(shardingIndexMap);
		if (progress.isNeedDel()) {
			loop++;
			if (loop > 3) {
				progress.setNeedDel(false);
			}
		}
		// After the first batch every row with index 0 or above passes the filter. The progress
		// records -1 as the moving index and this batch's last pk as toPk, and is then stored with
		// store(false).
		this.lastIndex = -1L;
		progress.setMovingShardingIndex(lastIndex);
		progress.setToPk(toPk);
		progress.setExecSql(null);
		progress.store(false);
	}

	private void shardingIndexMap(RowRecord rowRecord, Map<Long, List<Object[]>> shardingIndexMap) {

		// The strategy returns an array of indexes, and only the first entry is used for grouping.
		long index = shardingStrategy.shardingIndex(fts, rowRecord.getColumns())[0];
		if (index > lastIndex) {
			List<Object[]> list = shardingIndexMap.computeIfAbsent(index, k -> {
				return new ArrayList<>();
			});
			// Each pk is wrapped as a one-element Object[] because the groups are passed to
			// insertProgressTbAndPks in that shape.
			list.add(new Object[] { rowRecord.getPk() });
		}
	}

	public void shardingIndexMapInsert(Map<Long, List<Object[]>> shardingIndexMap) throws SQLException {

		for (Map.Entry<Long, List<Object[]>> entry : shardingIndexMap.entrySet()) {
			long shardingIndex = entry.getKey();
			List<Object[]> pks = entry.getValue();
			// 都有序插入
			Object fromPK = pks.get(0)[0];
			Object toPk = pks.get(pks.size() - 1)[0];
			insertProgressTbAndPks(splitTaskEntity, tm, route, mainShardingConfig, shardingIndex, pks);
			// Set once the group's pks are recorded, so the progress points at the index just
			// written.
			progress.setMovingShardingIndex(shardingIndex);

			progress.setProgressDesc_2(BosRes.get("bos-xdb-manager", "AnalysisWriter_1",
					"Intermediate table data generation: index={0}, fromPK={1}, toPK={2}, pks={3}", new Object[] {
							shardingIndex, fromPK, toPk, pks.size() }));
			// 更新主进程的入库进度 入口
			ProgressUtil.incrToTalRecord(splitTaskEntity, entry.getKey(), entry.getValue().size(), progress);
		}
	}

}
