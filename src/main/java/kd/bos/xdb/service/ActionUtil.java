/*
 * Runs maintenance SQL (count, drop, truncate) against a routed database, skipping the work when
 * the table is absent. It also backs up or renames tables through the shared meta service and
 * keeps primary-key and index names in step with the new table names. Most statements pass through
 * wrapSQL, which adds a no-sharding hint and optionally a dialect marker. startConfig and
 * endConfig share a counter so that overlapping callers raise the global query timeout once and
 * restore it once.
 */
package kd.bos.xdb.service;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.ORM;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.tablemanager.meta.PkInfo;
import kd.bos.xdb.temptable.pk.PKTempTableHint;

public final class ActionUtil {

	/**
	 * The raised timeout that startConfig installs while at least one caller is active; the value
	 * is not lowered until the count returns to zero.
	 */
	private static final int LONG_QUERY_TIMEOUT_SECONDS = 3000;

	/**
	 * Read once when the class loads, so endConfig restores the value seen at that moment, not any
	 * value set on the config later.
	 */
	private static final int DEFAULT_QUERY_TIMEOUT_SECONDS = XDBConfig.get().getQueryTimeoutSeconds();

	/**
	 * Counts startConfig calls not yet matched by endConfig; it is also the lock both methods
	 * take, so the count change and the config write happen together.
	 */
	private static final AtomicInteger handlerCount = new AtomicInteger();

	/**
	 * 统计表的记录条数
	 * @param route
	 * @param tableName
	 * @return 表有对应的物理表时返回记录条数，若表没有对应物理表时返回-1
     */
	public static long countTableRecord(DBRoute route, String tableName) {
		// The query is built before the existence check but runs only when the table exists;
		// count(1) yields exactly one row, so a single rs.next() is enough.
		String sql = wrapSQL("select count(1) c from " + tableName, true, true);
		if (DB.exitsTable(route, tableName)) {
			return DB.query(route, sql, rs -> {
				rs.next();
				return rs.getLong(1);
			});
		}
		return -1;
	}

	/**
	 * 删除表, 表不存在时不做处理
	 * @param route
	 * @param tableName
     */
	public static void dropTable(DBRoute route, String tableName) {
		if (DB.exitsTable(route, tableName)) {
			String dropSql = "DROP TABLE " + tableName;
			// PURGE is appended only for Oracle and YasDB, e.g. "DROP TABLE t_x PURGE"; other
			// databases get the plain statement.
			if(DB.getDBType(route) == DBType.Oracle || DB.getDBType(route) == DBType.YasDB)
				dropSql = dropSql + " PURGE";
			String sql = wrapSQL(dropSql, true, true);
			DB.execute(route, sql);
		}
	}

	/**
	 * 清空表, 表不存在时不做处理
	 * @param route
	 * @param tableName
     */
	public static void truncateTable(DBRoute route, String tableName) {
		if (DB.exitsTable(route, tableName)) {
			String sql = wrapSQL("truncate table " + tableName, true, true);
			DB.execute(route, sql);
		}
	}

	/**
	 * 将物理表改名并且将主键改名
	 * 改名规则如下:
	 * 表名加后缀：TABLE$bak
	 * 主键索引名加后缀：$bak
	 * @param route 数据库路由
	 * @param tableName 待备份物理表名
	 */
	public static void backupTable(DBRoute route, String tableName) {

		// Key info is read before the rename, while the table still has its old name, and is used
		// afterwards to rename the key on the backup table.
		PkInfo pkInfo = MetaFactory.getMeta().queryPkInfo(route.getRouteKey(), tableName);
		// 表存在时改名为备份表
		if (DB.exitsTableForManager(route, tableName)){
			MetaFactory.getMeta().renameTable(tableName, tableName + "$bak");
		}
		// 先删除备份表的所有索引, 不能删除主键索引
		clearAllIndex(tableName +"$BAK");
		// 将主键索引名加后缀$bak
		if (pkInfo != null && pkInfo.getIndexName() != null) {
			MetaFactory.getMeta().renamePK(route.getRouteKey(),
					tableName + "$BAK",
					pkInfo.getIndexName(), pkInfo.getIndexName() + "$bak");
		}
	}

	/**
	 * 清除当前表除主键外的所有索引
	 * @param tableName
     */
	static void clearAllIndex(String tableName) {
		// If the table has no primary key, every listed index is dropped.
		PkInfo pkInfo = MetaFactory.getMeta().queryPkInfo(tableName);
		List<IndexInfo> indexInfoList = MetaFactory.getMeta().queryIndexInfos(tableName);
		for (IndexInfo indexInfo : indexInfoList) {
			if (pkInfo != null && indexInfo.getIndexName().equals(pkInfo.getIndexName())) continue;
			MetaFactory.getMeta().dropIndex(tableName, indexInfo.getIndexName());
		}
	}

	/**
	 * 删除sharding上的表索引
	 * @param dbRoute 数据库路由
	 * @param tableName 索引表名
	 * @param indexNames 索引名
     */
	static void dropTableIndex(DBRoute dbRoute, String tableName, List<String> indexNames) {
		for (String indexName : indexNames) {
			// EXEC p_DropIdx 'idx_t_co_billhead_q1','T_CO_BILLHEAD'
			StringBuilder dropTableIndex = new StringBuilder(256);
			// Each index is a separate statement, e.g. index idx_a on T_B gives EXEC p_DropIdx
			// 'idx_a', 'T_B'; wrapSQL below adds only the no-sharding hint, with no dialect
			// marker.
			dropTableIndex.append("EXEC p_DropIdx '").append(indexName).append("', '").append(tableName).append("';");

			String sql = wrapSQL(dropTableIndex.toString(),false, true);
			DB.execute(dbRoute, sql);
		}
	}

	/**
	 * 设置查询的超时时间延长
	 */
	public static void startConfig() {
		// Only the first of several overlapping callers changes the timeout; each call must be
		// paired with endConfig, or the raised value stays in place.
		synchronized (handlerCount) {
			int c = handlerCount.incrementAndGet();
			if(c==1){
				// 修改超时时间, 并记录handler数量
				XDBConfig xconfig = XDBConfig.get();
				xconfig.setQueryTimeoutSeconds(LONG_QUERY_TIMEOUT_SECONDS);
			}
		}
	}

	/**
	 * 查询超时时间恢复
	 */
	public static void endConfig() {
		//超时时长恢复初始化
		synchronized (handlerCount) {
			// Only the call that brings the count back to zero restores the default.
			int c = handlerCount.decrementAndGet();
			if(c==0){
				// 恢复超时时间
				XDBConfig xconfig = XDBConfig.get();
				xconfig.setQueryTimeoutSeconds(DEFAULT_QUERY_TIMEOUT_SECONDS);
			}
		}
	}

	/**
	 * SQL预处理
	 * @param sql
	 * @param dialect
	 * @param noSharding
     * @return
     */
	public static String wrapSQL(String sql, boolean dialect, boolean noSharding) {
		// The hint is applied first and the dialect marker is prefixed afterwards, so the marker
		// always ends up at the very front of the returned text.
		if (noSharding) {
			sql = NoShardingHint.genNoShardingSQL(sql);
		}
		if (dialect) {
			sql = "/*dialect*/" + sql;
		}
		return sql;
	}

	/**
	 * 数组转字符串, 无空格
	 * @param array
	 * @param delim
	 * @return
     */
	public static String joinArray(String[] array, String delim) {
		// Example: {"a","b","c"} with "," gives "a,b,c"; an empty array gives an empty string.
		StringBuilder sb = new StringBuilder();
		int n = array.length;
		for (int i=0;i<n;i++) {
			if (i > 0) //第一个不加分割符号
				sb.append(delim);
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/**
	 * 查找主键在分片字段数组中的位置, 未找到返回-1
	 * @param array
	 * @param field
	 * @return
	 */
	public static int findPkindexInShardfields(String[] array, String field){
		// The match ignores case and the first hit wins:
		// {"fid","forgid"} with "FORGID" gives 1.
		int index = -1;

		int n = array.length;
		for (int i=0;i<n;i++) {
			if (array[i].equalsIgnoreCase(field)){
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * 包装SQLBuilder
	 * @param sqlBuilder
     */
	public static void wrapSqlBuilderExecute(DBRoute dbRoute, SqlBuilder sqlBuilder) {
		DBType dbType = DB.getDBType(dbRoute);
		// The skip hint is opened in try-with-resources, so it covers only this one execute and is
		// closed even if the execute throws.
		if (dbType == DBType.MySQL) {
			// MySQL下执行时跳过主键临时表
			try (PKTempTableHint hint = PKTempTableHint.skip()) {
				DB.execute(dbRoute, sqlBuilder);
			}
		} else {
			DB.execute(dbRoute, sqlBuilder);
		}
	}

	public static PkTypeEnum getPkTypeEnum(String entitynumber) {
		ISimpleProperty property = ORM.create().getDataEntityType(entitynumber).getPrimaryKey();
		PkTypeEnum type = null;
		// A String key maps to pk_string; a key of any other property type maps to pk_long.
		if(property.getPropertyType()== String.class)
			type=PkTypeEnum.pk_string;
		else
			type=PkTypeEnum.pk_long;
		return type;
	}

	public static void renameTable(String fromTable,String toTable){
		MetaFactory.getMeta().renameTable(fromTable,toTable);
	}

	public static void renameTable(String fromTable,String toTable,String route){
		// Key info is read before the rename; afterwards the key is renamed to "pk_" plus the new
		// name, e.g. toTable t_a gives pk_t_a. A key without a name is left alone.
		PkInfo pkInfo = MetaFactory.getMeta().queryPkInfo(route,fromTable);
		MetaFactory.getMeta().renameTable(route,fromTable,toTable);
		if (pkInfo != null && StringUtils.isNotEmpty(pkInfo.getIndexName())) {
			MetaFactory.getMeta().renamePK(route, toTable, pkInfo.getIndexName(),"pk_" + toTable);
		}
	}

	public static void createPKTable(String dbRoute, PkTypeEnum pkType, String pkTable){
		MetaFactory.getMeta().createPKTable(dbRoute, pkType, pkTable);
	}
}
