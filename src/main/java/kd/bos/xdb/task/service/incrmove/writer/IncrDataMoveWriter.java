/*
 * Copies one batch of incrementally moved root records into a single shard. The batch's first and
 * last keys bound every range query. The steps run in a fixed order: refresh the index-PK table if
 * one is used, copy main-table rows from the original table through the shard's moving table, then
 * expand to child tables ordered by depth. Each child stage fills its own moving table with child
 * keys and copies rows in pages. While progress reports that duplicates may exist and the database
 * is not MySQL, rows already present are deleted first; MySQL instead relies on REPLACE. Progress
 * text and the pending SQL are stored around each step.
 */
package kd.bos.xdb.task.service.incrmove.writer;

import com.google.common.collect.Multimap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ksql.shell.KDResultSetUnwrapper;
import kd.bos.orm.ORM;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.IChildProgress;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.taskgroup.WriterAbst;
import kd.bos.xdb.transport.record.RowRecord;

public class IncrDataMoveWriter extends WriterAbst {

	/**
	 * Supplies the shard index and entity number, and is passed to ProgressUtil when each batch
	 * finishes.
	 */
	private ShardProgressEntity progressEntity;
	private ShardingConfig mainShardingConfig;
	private DBRoute route;
	/**
	 * Used only to check whether a child moving table already exists before it is created or
	 * truncated.
	 */
	private TableManager tm = XDBConfig.getTableManager();
	private boolean useIndexPK;
	private TableName mainTN;
	private long shardingIndex;
	private String mainMovingTable;
	/**
	 * fromPK, toPK and bufferSize are overwritten at the start of every batch and then read by
	 * doMovingExpand and the progress messages, so they are valid only during doBatchInsert.
	 */
	private Object fromPK;
	private Object toPK;
	private int bufferSize;

	/**
	 * 需清理重复数据时已搬移的批次数
	 */
	private int loop = 0;

	/**
	 * Resolves the per-shard moving table name once, because the shard index is fixed for the life
	 * of this writer.
	 */
	public IncrDataMoveWriter(ShardProgressEntity progressEntity, Configuration configuration,
			IChildProgress progress) {
		super(configuration, progress);

		this.progressEntity = progressEntity;
		this.mainShardingConfig = configuration.getMainShardingConfig();
		this.useIndexPK = mainShardingConfig.isIndexPK();
		this.mainTN = TableName.of(configuration.getMainTable());
		this.route = configuration.getRoute();
		this.shardingIndex = progressEntity.getShardIndex();
		this.mainMovingTable = mainTN.getMovingTable(shardingIndex);
	}

	@Override
	public void doBatchInsert(final List<RowRecord> writerBuffer) throws Exception {

		// Lower-cased alias of the root primary key; it is used as the join and delete column on
		// original and sharding tables.
		String pkField = configuration.getRootDT().getPrimaryKey().getAlias().toLowerCase();

		fromPK = writerBuffer.get(0).getPk();
		toPK = writerBuffer.get(writerBuffer.size() - 1).getPk();
		bufferSize = writerBuffer.size();

		// The explicit key list is needed for the IN-list deletes, which target individual keys
		// rather than a range.
		List<Object> batchFids = new ArrayList<Object>(writerBuffer.size());
		for (RowRecord r : writerBuffer) {
			batchFids.add(r.getPk());
		}

		StringBuilder sql = new StringBuilder();
		// 更新 indexPK表
		if (useIndexPK) {
			String pkTable = mainTN.getPKTable();
			// 1. 删除索引表在增量数据当中所有的数据
			if (DBType.mysql != this.dbType && progress.isNeedDel()) {
				Semaphore sp = this.progress.getParentSp().getDeletePKSemaphore();
				sp.acquire();
				try {
					// Removes this batch's keys only for this shard index; the extra findex
					// parameter is appended after the IN-list values.
					deleteByFidList(pkTable, "fpk", batchFids, " and findex=?", new Object[] { shardingIndex });
				} finally {
					sp.release();
				}
			}

			// 2. 新增索引表数据
			sql.setLength(0);
			IndexDefine[] defs = mainShardingConfig.getOptions().getIndexDefines();
			// With no index definitions the PK table receives just the key and the shard index.
			if (defs == null || defs.length == 0) {
				sql.append(DBType.mysql == this.dbType ? "replace " : "insert ");
				sql.append(" into ").append(pkTable)
						.append("(fpk,findex) select FID," + shardingIndex + " from " + mainMovingTable)
						.append(" where FID >=? and FID<=? ");
			} else {
				Map<String, Character> joinTableAliasMap = new HashMap<String, Character>();
				// Gives each distinct joined table one alias, starting at B because A is the
				// moving table. For definitions on tables T1, T2, T1 the map is T1→B, T2→C, so T1
				// is joined only once.
				for (IndexDefine def : defs) {
					Character alias = joinTableAliasMap.get(def.getTable());
					if (alias == null) {
						alias = (char) ('B' + joinTableAliasMap.size());// 缓存已创建表的别名
						joinTableAliasMap.put(def.getTable(), alias);
					}
				}
				sql.append(DBType.mysql == this.dbType ? "replace " : "insert ");
				sql.append(" into ").append(pkTable).append("(fpk,findex");
				for (IndexDefine def : defs) {
					sql.append(',').append(def.getField());
				}
				// The shard index is written into the SQL as a literal column value, not bound as
				// a parameter.
				sql.append(") select A.FID," + shardingIndex);
				for (IndexDefine def : defs) {
					sql.append(',').append(joinTableAliasMap.get(def.getTable())).append('.').append(def.getField());
				}
				sql.append(" from ").append(mainMovingTable).append(" A");
				for (Map.Entry<String, Character> join : joinTableAliasMap.entrySet()) {
					// Each joined table is matched to the moving table through the root entity's
					// primary key column.
					sql.append(" inner join ").append(join.getKey()).append(' ').append(join.getValue()).append(" on A.FID=")
							.append(join.getValue()).append('.').append(pkField);
				}
				sql.append(" where A.FID >=? and A.FID<=? ");
			}
			DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[] { fromPK, toPK });
		}

		String mainShardingTable = mainTN.getShardingTable(shardingIndex);
		// 3. 同步增量主表数据到分片表
		// 3.1 删除分片主表中已存在的增量数据
		if (DBType.mysql != this.dbType && progress.isNeedDel()) {
			// Only keys that already exist in the sharding table are deleted, page by page, so a
			// batch with no leftovers issues no delete statements.
			List<Object> existsList = queryExistsByFidList(mainShardingTable, pkField, batchFids);
			if (!existsList.isEmpty()) {
				List<List<Object>> deletePages = splitList(existsList, XDBManagerConstant.DELETE_PAGE_SIZE);
				for (List<Object> page : deletePages) {
					sql.setLength(0);
					sql.append("delete from ").append(mainShardingTable).append(" where ").append(pkField).append(" in (")
							.append(buildPlaceholders(page.size())).append(")");
					DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true), page.toArray());
				}
				progress.setProgressDesc_2(BosRes.get("bos-xdb-manager", "DataMoveCallableMove_4",
						"Header data migration exception recovery Clear exception data, index:{0},fromPK={1},toPK={2},size={3}",
						new Object[] { progressEntity.getShardIndex(), fromPK, toPK, bufferSize }));
				// Records the last delete statement that was executed, alongside the recovery
				// description.
				progress.setExecSql(sql.toString());
				progress.store();
			}
		}
		// 3.2 批量新增分片主表记录
		sql.setLength(0);
		sql.append(DBType.mysql == this.dbType ? "replace " : "insert ");
		// SELECT B.* copies whole rows, so the sharding table's columns must line up with the
		// original table's column order.
		sql.append(" into ").append(mainShardingTable).append(" select B.* from ").append(mainMovingTable)
				.append(" A inner join ").append(mainTN.getOriginalName()).append(" B on B.")
				.append(pkField).append("=A.FID ").append("where A.FID>=? and A.FID<=?");
		
		// The progress is stored before the insert runs, so if the insert throws, the recorded SQL
		// is the statement that failed.
		progress.setProgressDesc_2(BosRes.get("bos-xdb-manager", "DataMoveCallableMove_5",
				"Header data migration, index:{0},fromPK={1},toPK={2},size={3}",
				new Object[] { progressEntity.getShardIndex(), fromPK, toPK, bufferSize }));
		progress.setExecSql(sql.toString());
		progress.store();
		DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[] { fromPK, toPK });

		// 4. 处理子表数据，E-R类型表子表数据
		doMovingExpand(pkField, batchFids);

		if (progress.isNeedDel()) {
			loop++;
			if (loop > 3) {
				progress.setNeedDel(false);
			}
		}

		// The batch's last key becomes the resume point before the moved-record count is added and
		// stored.
		progress.setToPk(toPK);
		progress.setExecSql(null);
		ProgressUtil.incrMoveRecordAndStore(progressEntity, shardingIndex, bufferSize, progress);
	}

	/**
	 * Keys are sorted by depth so each parent's moving table is refilled for this batch before its
	 * children join against it. For the main key, every mapped config other than the main one is
	 * copied straight from the main moving table using the batch range. Each child key first
	 * collects child keys into its own moving table, then copies rows in pages for every mapped
	 * config.
	 */
	private void doMovingExpand(String pkField, List<Object> batchFids) throws SQLException {

		Multimap<ShardingConfig, ShardingConfig> multimap = configuration.getMultimap();
		TreeSet<ShardingConfig> sortKey = getSortConfigKey(multimap);

		for (ShardingConfig key : sortKey) {
			Object[] value = multimap.get(key).toArray();
			String entryPKField;
			// Picks the key column used to match moving-table FIDs: FID for one config type,
			// FEntryId for another, otherwise the entity's primary key alias.
			if (ShardConfigEntity.isTcTableShardingDBConfig(key)) {
				entryPKField = "FID";
			} else if (ShardConfigEntity.isWbTableShardingDBConfig(key)) {
				entryPKField = "FEntryId";
			} else {
				entryPKField = ORM.create().getDataEntityType(key.getName()).getPrimaryKey().getAlias();
			}

			// Reference comparison, so only the exact main config instance takes this branch.
			if (key == mainShardingConfig) {
				for (Object sc : value) {
					if (sc != mainShardingConfig) {
						Range range = new Range();
						range.fromPK = fromPK;
						range.toPK = toPK;
						range.size = bufferSize;
						movingExpandInsert((ShardingConfig) sc, mainMovingTable, range, entryPKField);
					}
				}
				continue;
			}

			// 子表数据
			ChildrenTableConfig childrenShardingConfig = (ChildrenTableConfig) key;

			TableName entryTN = TableName.of(childrenShardingConfig.getTable());
			String childrenMovingTable = entryTN.getMovingTable(shardingIndex);

			ShardingConfig parentConfig = childrenShardingConfig.getParent();
			boolean isMain = parentConfig instanceof MainTableConfig;
			// A main parent is filtered by the batch range. A deeper parent's moving table was
			// truncated and refilled earlier in this loop for the same batch, so all of its rows
			// are used.
			String parentMovingTable = isMain ? mainMovingTable
					: TableName.of(parentConfig.getTable()).getMovingTable(shardingIndex);
			String joinField = childrenShardingConfig.getJoinField();

			// 创建或清空子表批次临时表
			if (!tm.existTable(childrenMovingTable)) {
				ActionUtil.createPKTable(route.getRouteKey(), ActionUtil.getPkTypeEnum(progressEntity.getEntitynumber()),
						childrenMovingTable);
			} else {
				ActionUtil.truncateTable(route, childrenMovingTable);
			}

			StringBuilder sql = new StringBuilder(128);

			sql.setLength(0);
			sql.append("insert into ").append(childrenMovingTable).append(" select B.").append(entryPKField)
					.append(" from ").append(parentMovingTable).append(" A").append(" inner join ")
					.append(entryTN.getOriginalName()).append(" B on A.FID=B.").append(joinField);
			if (isMain) {
				sql.append(" where A.FID>=? and A.FID<=? ");
				DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[] { fromPK, toPK });
			} else {
				DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true));
			}

			Object entryFromPK = null;
			Range entryRange;

			// Reads the child keys in ascending pages of PAGE_SIZE, each starting after the
			// previous page's last key. Each page is split into INSERT_PAGE_SIZE ranges and
			// inserted for every mapped config.
			while (true) {
				entryRange = readerByMovingTable(childrenMovingTable, "fid", entryFromPK);
				if (entryRange.size == 0) {
					break;
				}
				List<Range> insertRanges = splitRange(entryRange.pks, XDBManagerConstant.INSERT_PAGE_SIZE);
				for (Range subRange : insertRanges) {
					for (Object sc : value) {
						movingExpandInsert((ShardingConfig) sc, childrenMovingTable, subRange, entryPKField);
					}
				}
				// A full page may have more rows after it. If the total is an exact multiple of
				// PAGE_SIZE, one extra read returns size 0 and ends the loop.
				if (entryRange.size != XDBManagerConstant.PAGE_SIZE) {
					break;
				}
				entryFromPK = entryRange.toPK;
				progress.setExecSql(null);
			}
		}

	}
	
	/**
	 * Copies one key range from a moving table into a config's sharding table. For configs that
	 * are privacy tables, the matching column is FBizId instead of the given key column.
	 */
	private void movingExpandInsert(ShardingConfig childrenShardingConfig, String childrenMovingTable, Range range, String entryPKField) {
		StringBuilder sql = new StringBuilder(128);
		// 子表插入数据
		TableName entryTN = TableName.of(childrenShardingConfig.getTable());
		String childrenShardingTable = entryTN.getShardingTable(shardingIndex);
		if (ShardConfigEntity.isPrivacyTableShardingDBConfig(childrenShardingConfig)) { // 脱敏表键值
			entryPKField = "FBizId";
		}
		if (DBType.mysql != this.dbType && progress.isNeedDel()) {
			// 1. 先删除子表重复的数据，如果子表插入数据，如果主键已存在则会插入失败。
			checkDuplicate(childrenShardingConfig, childrenMovingTable, range, entryPKField);
		}

		// 2. 批量新增子表数据
		sql.setLength(0);
		sql.append(DBType.mysql == this.dbType ? "replace " : "insert ");
		// Rows are taken from the original table and joined to moving-table FIDs within the
		// inclusive range bounds.
		sql.append(" into ").append(childrenShardingTable)
			.append(" select B.* from ").append(childrenMovingTable).append(" A inner join ")
			.append(entryTN.getOriginalName()).append(" B on B.").append(entryPKField).append("=A.FID ")
			.append("where A.FID>=? and A.FID<=?");
		DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true),
				new Object[] { range.fromPK, range.toPK });
		progress.setProgressDesc_3(BosRes.get("bos-xdb-manager", "DataMoveCallableMove_8",
				"E-R level: {0}, index: {1}, data in subtable{2}, fromPK={3}, toPK={4}, size={5}",
				new Object[] { childrenShardingConfig.getName(), shardingIndex, childrenShardingTable,
						range.fromPK, range.toPK, range.size }));
		progress.setExecSql(sql.toString());
		progress.store();
	}
	
	/**
	 * Finds the keys in the range that already sit in the sharding table and deletes them in
	 * DELETE_PAGE_SIZE pages, so the following plain INSERT cannot hit existing keys.
	 */
	private void checkDuplicate(ShardingConfig childrenShardingConfig, String childrenMovingTable, Range subRange, String entryPKField) {
		TableName entryTN = TableName.of(childrenShardingConfig.getTable());
		String childrenShardingTable = entryTN.getShardingTable(shardingIndex);
		StringBuilder sql = new StringBuilder(128);
		sql.setLength(0);
		sql.append("select B.").append(entryPKField).append(" from ").append(childrenMovingTable)
				.append(" A inner join ").append(childrenShardingTable).append(" B on B.")
				.append(entryPKField).append("=A.FID where A.FID>=? and A.FID<=?");
		List<Object> existsList = DB.query(route, ActionUtil.wrapSQL(sql.toString(), true, true),
				new Object[] { subRange.fromPK, subRange.toPK }, (ResultSet rs) -> {
					List<Object> dataList = new ArrayList<Object>(10);
					while (rs.next()) {
						dataList.add(rs.getObject(1));
					}
					return dataList;
				});
		if (existsList.size() > 0) {
			List<List<Object>> deleteRanges = splitList(existsList, XDBManagerConstant.DELETE_PAGE_SIZE);
			for (List<Object> page : deleteRanges) {
				sql.setLength(0);
				sql.append("delete from ").append(childrenShardingTable).append(" where ").append(entryPKField)
						.append(" in (").append(buildPlaceholders(page.size())).append(")");
				DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true),
						page.toArray());
			}
			// The message is prefixed with the config name and table, and the last delete
			// statement is stored as the executed SQL.
			progress.setProgressDesc_3(
					childrenShardingConfig.getName() + "," + childrenShardingConfig.getTable() + BosRes.get(
							"bos-xdb-manager", "DataMoveCallableMove_9",
							"E-R level: {0}, index: {1}, subtable{2} data migration abnormal recovery and clear abnormal data, fromPK={3}, toPK={4}, size={5}",
							new Object[] { childrenShardingConfig.getName(), shardingIndex, childrenShardingTable,
									subRange.fromPK, subRange.toPK, subRange.size }));
			progress.setExecSql(sql.toString());
			progress.store();
		}
	}

	/**
	 * Deletes rows whose key is in the list, page by page; an empty list issues nothing. For a
	 * page of 3 and extraParams {5}, the SQL is "... in (?,?,?) and findex=?" with params
	 * [p1,p2,p3,5].
	 */
	private void deleteByFidList(String table, String pkCol, List<Object> fidList,
			String extraCondition, Object[] extraParams) {
		if (fidList.isEmpty()) {
			return;
		}
		List<List<Object>> pages = splitList(fidList, XDBManagerConstant.DELETE_PAGE_SIZE);
		for (List<Object> page : pages) {
			StringBuilder sql = new StringBuilder(128);
			sql.append("delete from ").append(table).append(" where ").append(pkCol).append(" in (")
					.append(buildPlaceholders(page.size())).append(")");
			if (extraCondition != null) {
				sql.append(extraCondition);
			}
			Object[] params;
			if (extraParams != null && extraParams.length > 0) {
				params = new Object[page.size() + extraParams.length];
				for (int i = 0; i < page.size(); i++) {
					params[i] = page.get(i);
				}
				System.arraycopy(extraParams, 0, params, page.size(), extraParams.length);
			} else {
				params = page.toArray();
			}
			DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true), params);
		}
	}

	/**
	 * Returns the keys from the list that exist in the table, concatenated across pages in page
	 * order. An empty input returns an empty list without querying.
	 */
	private List<Object> queryExistsByFidList(String shardingTable, String pkCol, List<Object> fidList) {
		if (fidList.isEmpty()) {
			return Collections.emptyList();
		}
		List<Object> result = new ArrayList<Object>();
		List<List<Object>> pages = splitList(fidList, XDBManagerConstant.DELETE_PAGE_SIZE);
		for (List<Object> page : pages) {
			StringBuilder sql = new StringBuilder(128);
			sql.append("select ").append(pkCol).append(" from ").append(shardingTable)
					.append(" where ").append(pkCol).append(" in (")
					.append(buildPlaceholders(page.size())).append(")");
			List<Object> found = DB.query(route,
					ActionUtil.wrapSQL(sql.toString(), true, true), page.toArray(),
					(ResultSet rs) -> {
						List<Object> list = new ArrayList<Object>(page.size());
						while (rs.next()) {
							list.add(rs.getObject(1));
						}
						return list;
					});
			result.addAll(found);
		}
		return result;
	}

	private TreeSet<ShardingConfig> getSortConfigKey(Multimap<ShardingConfig, ShardingConfig> multimap) {
		// The depth of a config is the number of ChildrenTableConfig parent hops, so the main
		// table is 0, its entries 1 and their sub-entries 2. Equal depths are ordered by table
		// name ignoring case. Keys that compare equal on both are kept only once by the TreeSet.
		TreeSet<ShardingConfig> sortKey = new TreeSet<ShardingConfig>((o1, o2) -> {
			int level1 = 0;
			if (o1 instanceof ChildrenTableConfig) {
				ShardingConfig t0 = o1;
				while (t0 instanceof ChildrenTableConfig) {
					level1++;
					t0 = ((ChildrenTableConfig) t0).getParent();
				}
			}
			int level2 = 0;
			if (o2 instanceof ChildrenTableConfig) {
				ShardingConfig t0 = o2;
				while (t0 instanceof ChildrenTableConfig) {
					level2++;
					t0 = ((ChildrenTableConfig) t0).getParent();
				}
			}
			if (level1 == level2) {
				return o1.getTable().compareToIgnoreCase(o2.getTable());
			}
			return level1 - level2;
		});

		Map<ShardingConfig, Collection<ShardingConfig>> map = multimap.asMap();
		for (Map.Entry<ShardingConfig, Collection<ShardingConfig>> entry : map.entrySet()) {
			sortKey.add(entry.getKey());
		}
		return sortKey;
	}

	/**
	 * Returns up to PAGE_SIZE keys above fromPK in ascending order, or from the start when fromPK
	 * is null. An empty table gives size 0 with null bounds and an empty key list.
	 */
	private Range readerByMovingTable(String tableName, String pkField, Object fromPK) {

		StringBuilder sql = new StringBuilder(128);
		sql.append("select top ").append(XDBManagerConstant.PAGE_SIZE).append(" ").append(pkField)
				.append(" from ").append(tableName);
		Object[] params = null;
		if (fromPK != null) {
			params = new Object[] { fromPK };
			sql.append(" where ").append(pkField).append(">?");
		}

		sql.append(" order by ").append(pkField);

		String s = ActionUtil.wrapSQL(sql.toString(), false, true);
		return DB.query(route, s,
				params, (ResultSet rs) -> {
					// The ResultSet is unwrapped to its internal driver result set before reading.
					rs = rs.unwrap(KDResultSetUnwrapper.class).get().getInternalResultSet();
					Range range = new Range();
					range.pks = new ArrayList<Object>(XDBManagerConstant.PAGE_SIZE);
					int size = 0;
					if (rs.next()) {
						range.fromPK = rs.getObject(1);
						range.pks.add(range.fromPK);
						size++;
					}
					// Starting last at the first key makes a one-row page have equal fromPK and
					// toPK.
					Object last = range.fromPK;
					while (rs.next()) {
						Object temp = rs.getObject(1);
						last = temp;
						range.pks.add(temp);
						size++;
					}
					range.toPK = last;
					range.size = size;
					return range;
				});
	}

	/**
	 * Requires a non-empty list, since the first and last elements are read directly. Five keys
	 * with pageSize 2 become ranges over indexes 0–1, 2–3 and 4, each a subList view of the same
	 * backing list.
	 */
	private List<Range> splitRange(List<Object> pks, int pageSize) {
		List<Range> ranges = new ArrayList<Range>(pks.size() / pageSize + 1);
		if (pks.size() <= pageSize) {
			Range range = new Range();
			range.fromPK = pks.get(0);
			range.toPK = pks.get(pks.size() - 1);
			range.pks = pks;
			range.size = pks.size();
			ranges.add(range);
		} else {
			int total = pks.size();
			int i = 0;
			int fromIndex;
			int toIndex;
			do {
				fromIndex = i;
				i += pageSize;
				toIndex = Math.min(i, total) - 1;
				Range range = new Range();
				range.fromPK = pks.get(fromIndex);
				range.toPK = pks.get(toIndex);
				range.pks = pks.subList(fromIndex, toIndex + 1);
				range.size = toIndex - fromIndex + 1;
				ranges.add(range);
			} while (toIndex != total - 1);
		}
		return ranges;
	}

	/**
	 * Five elements with pageSize 2 give pages of 2, 2 and 1. An empty list gives no pages. Each
	 * page is a subList view of the input.
	 */
	private static List<List<Object>> splitList(List<Object> list, int pageSize) {
		List<List<Object>> pages = new ArrayList<List<Object>>(list.size() / pageSize + 1);
		int total = list.size();
		for (int i = 0; i < total; ) {
			int toIndex = Math.min(i + pageSize, total);
			pages.add(list.subList(i, toIndex));
			i = toIndex;
		}
		return pages;
	}

	/**
	 * A count of 3 yields "?,?,?". Callers pass only non-empty page sizes, because a count of 0
	 * would make the initial capacity negative.
	 */
	private static String buildPlaceholders(int count) {
		StringBuilder sb = new StringBuilder(count * 2 - 1);
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * Inclusive key bounds for one slice, with its row count. pks is set only by
	 * readerByMovingTable and splitRange.
	 */
	static class Range {
		private Object fromPK;
		private Object toPK;
		private List<Object> pks;
		private long size;
	}

}
