/*
 * Pages through the main table for rows whose pk has no row in the pk table and sends each row's
 * pk and sharding field values to the writer. Each query uses keyset paging: rows are sorted by
 * pk, at most PAGE_SIZE rows are read, and the next page starts after the last pk seen. Between
 * pages it checks the task runtime and stops on interrupt or pause.
 */
package kd.bos.xdb.task.service.incranalysis.reader;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.transport.exchanger.RecordSender;
import kd.bos.xdb.transport.record.RowRecord;

public class IncrAnalysisReader implements Reader {

	private final Configuration configuration;

	private final String originalTable;
	private final String pkTable;
	private final String[] shardingFields;
	private final String pkField;
	/**
	 * The sharding field's position that holds the pk, or -1 when the pk is not a sharding field
	 * and has to be selected as an extra leading column.
	 */
	private final int shardFieldsPkIndex;
	private final PkTypeEnum pkTypeEnum;

	/**
	 * The resume point from a previous run, or null to start from the beginning.
	 */
	private final Object lastPk;

	public IncrAnalysisReader(Configuration configuration, Object lastPk) {
		super();
		this.configuration = configuration;
		TableName mainTN = TableName.of(configuration.getMainTable());
		this.originalTable = mainTN.getOriginalName();
		this.pkTable = mainTN.getPKTable();
		this.shardingFields = configuration.getMainShardingConfig().getShardingFields();
		this.pkField = configuration.getRootDT().getPrimaryKey().getAlias();
		this.shardFieldsPkIndex = ActionUtil.findPkindexInShardfields(shardingFields, pkField);
		this.pkTypeEnum = XDBManagerUtil.getPkTypeEnum(configuration.getEntitynumber());
		this.lastPk = lastPk;
	}

	@Override
	public boolean startRead(RecordSender recordSender) {
		DBRoute route = configuration.getRoute();
		String mainTable = configuration.getMainTable();
		Object fromPK = null;
		if (lastPk != null) {
			// The saved pk comes back as text, so for long keys it is parsed so the > comparison
			// stays numeric.
			fromPK = pkTypeEnum == PkTypeEnum.pk_long ? Long.parseLong(lastPk.toString()) : lastPk.toString();
		}
		for (;;) {
			if (ShardTaskRuntime.get().isTaskInterrupted(mainTable)) {
				return false;
			}
			if (ShardTaskRuntime.get().isTaskPaused(mainTable)) {
				// Returns true on pause and false on interrupt or normal end, so the caller can
				// tell the two cases apart.
				return true;
			}
			int pageCount = 0;
			List<Object> paramList = new ArrayList<>(2);
			StringBuilder sql = new StringBuilder(256);
			sql.append("select top ").append(XDBManagerConstant.PAGE_SIZE);
			// Example: shardingFields {fa, fb} with pk fid gives "select top N o.fid, o.fa, o.fb";
			// with {fid, fb} it gives "select top N o.fid, o.fb".
			if (shardFieldsPkIndex == -1) {
				sql.append(" o.").append(pkField);
			}

			for (int i = 0; i < shardingFields.length; i++) {
				if (i > 0 || shardFieldsPkIndex == -1) {
					sql.append(",");
				}
				sql.append(" o.").append(shardingFields[i]);
			}
			sql.append(" from ").append(originalTable).append(" o");
			sql.append(" left join ").append(pkTable).append(" pk on pk.fpk = o.").append(pkField);
			if (fromPK != null) {
				// The pk bound keeps paging moving past rows already sent, and pk.fpk is null
				// keeps only rows missing from the pk table.
				sql.append(" where o.").append(pkField).append(" > ? and pk.fpk is null");
				paramList.add(fromPK);
			} else {
				sql.append(" where pk.fpk is null");
			}
			sql.append(" order by o.").append(pkField).append(" asc");

			String querySql = ActionUtil.wrapSQL(sql.toString(), false, true);
			try (DataSet ds = DB.queryDataSet("LogIncrAnalysisReader", route, querySql, paramList.toArray())) {
				for (Row row : ds) {
					// With index -1 the pk is column 0; otherwise it is read from its place among
					// the sharding fields.
					Object pkValue = row.get(shardFieldsPkIndex == -1 ? 0 : shardFieldsPkIndex);
					fromPK = pkValue;
					pageCount++;

					RowRecord rowRecord = new RowRecord(shardingFields.length);
					rowRecord.setPk(pkValue);
					for (int i = 0; i < shardingFields.length; i++) {
						// Sharding values are shifted by one when the pk was added as column 0, so
						// the record's columns always follow shardingFields order.
						rowRecord.setColumn(i, row.get(i + (shardFieldsPkIndex == -1 ? 1 : 0)));
					}

					recordSender.sendToWriter(rowRecord);
				}
			}
			// A short page means no rows are left past fromPK; a full page triggers another query.
			if (pageCount < XDBManagerConstant.PAGE_SIZE) {
				break;
			}
		}
		return false;
	}
}
