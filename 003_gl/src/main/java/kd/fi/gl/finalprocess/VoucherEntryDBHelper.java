/*
 * Reads, deletes and batch-inserts voucher entry rows in t_gl_voucherentry. Before any SQL, every
 * method opens a ShardingHintContext on t_gl_voucher, keyed by voucher ids or, for inserts, by org
 * and period, and try-with-resources closes it when the method returns. Deletes and inserts run in
 * their own new transaction, which is marked for rollback and the error rethrown on failure.
 * querySortedEntries selects the same 25 fixed columns, in the same order, as the first 25 insert
 * columns of saveMergedEntries, which adds fseq, followed by the extra entry field aliases.
 */
package kd.fi.gl.finalprocess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.bean.EntryFieldInfo;
import kd.fi.gl.bean.GlVoucherField;

public class VoucherEntryDBHelper {
	/**
	 * Ends in "where ", so the caller must append the condition.
	 */
	private static final String DELETE_SQL_VOUCHER_ENTRIES = "delete from t_gl_voucherentry where ";
	private static final Log logger = LogFactory.getLog(VoucherEntryDBHelper.class.getTypeName());

	/**
	 * Wraps the single id in a set and goes through the same hinted, separately committed delete.
	 */
	public static void deleteEntryById(Object destVid, String sqlTag){
		deleteEntryById(new HashSet<>(Collections.singletonList(destVid)), sqlTag);
	}
	
	public static void deleteEntryById(Set<Object> destVids, String sqlTag){
		// The hint names the same ids as the IN clause, so routing reaches the shards that hold
		// those vouchers.
		HintCondition hintId = new HintCondition("fid", "in", destVids);
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_voucher",
				hintId).prepareShardingIndex()) {
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append(DELETE_SQL_VOUCHER_ENTRIES);
			sqlBuilder.appendIn("fid",new ArrayList<>(destVids));
			if(DebugTrace.enable()){
				logger.info("{} destVids: {},  sql: {}",sqlTag,destVids,sqlBuilder.toString());
			}
			 // 使用独立事务
			try (TXHandle h = TX.requiresNew(sqlTag)) {
				try {
					DB.execute(DBRoute.of("gl"),sqlBuilder);
				} catch (Throwable e) {
					// Marking rollback before rethrowing makes sure the partial delete is undone
					// and the caller still sees the failure.
					h.markRollback();
					logger.error("{} error, destVids: {}",sqlTag, destVids, e);
					throw e;
				}
			}
		}
	}

    /**
     * Goes through the gl_voucher entity rather than raw SQL, so selectFields must use entity
     * field names; rows come back ordered by voucher id.
     */
    public static DataSet getSrcVoucherEntries(Set<Object> srcVidList, String selectFields) {
		HintCondition hintId = new HintCondition("fid", "in", srcVidList);
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_voucher",
				hintId).prepareShardingIndex()) {
			QFilter idFilter = new QFilter("id","in",srcVidList);
			return QueryServiceHelper.queryDataSet("VoucherEntryDBHelper.getSrcVoucherEntries",
					"gl_voucher", selectFields,
					new QFilter []{idFilter},"id");
		}
	}

	/**
	 * Returns rows ordered by fid, so all entries of one voucher are adjacent.
	 */
	public static DataSet getDestVoucherEntries(Set<Object> destVids) {
		HintCondition hintId = new HintCondition("fid", "in", destVids);
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_voucher",
				hintId).prepareShardingIndex()) {
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("select fid, fentryid, faccountid, fmaincfitemid, fmaincfamount, ");
			sqlBuilder.append(" fsuppcfitemid, fsuppcfamount, flocaldebit, flocalcredit from t_gl_voucherentry where ");
			sqlBuilder.appendIn("fid",new ArrayList<>(destVids));
			sqlBuilder.append(" order by fid ");

			return DB.queryDataSet("getDestVoucherEntries",DBRoute.of("fi"), sqlBuilder);
			
		}
	}

	/**
	 * Column list is the 25 fixed columns plus one alias per extra entry field, ordered by fid
	 * then fseq so each voucher's entries arrive in their sequence.
	 */
	public static DataSet querySortedEntries(Set<Object> destVids, GlVoucherField glVoucherField){
		HintCondition hintId = new HintCondition("fid", "in", destVids);
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_voucher",
				hintId).prepareShardingIndex()) {
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("select fid, fentryid, faccountid, fassgrpid, fcurrencyid, flocalexchangerate, fmeasureunitid,");
			sqlBuilder.append("fmaincfitemid, fmaincfassgrpid, fmaincfamount, fsuppcfitemid, fsuppcfamount,");
			sqlBuilder.append("foriginaldebit, foriginalcredit, flocaldebit, flocalcredit,");
			sqlBuilder.append(" fquantity, fprice, fdescription, fentrydc,fexpiredate, fbusinessnum, fbiznumrecordid, forgid, fperiodid");
			List<EntryFieldInfo> allEntryFieldInfos = glVoucherField.getAllEntryFieldInfos();
			if(!allEntryFieldInfos.isEmpty()){
				for (EntryFieldInfo entryFieldInfo : allEntryFieldInfos) {
					sqlBuilder.append(",").append(entryFieldInfo.getAlias());
				}
			}
			sqlBuilder.append( " from t_gl_voucherentry where ");
			sqlBuilder.appendIn("fid",new ArrayList<>(destVids));
			sqlBuilder.append(" order by fid,fseq");
			return DB.queryDataSet("querySortedEntries", DBRoute.of("fi"),sqlBuilder);
		}
	}

	/**
	 * Each paramList row must hold values in insert-column order, 26 fixed values then one per
	 * extra field alias, so index 23 is the org id and index 24 the period id.
	 */
	public static void saveMergedEntries(List<Object[]> paramList, GlVoucherField glVoucherField) {
			if (paramList.isEmpty()) {
				return;
			}
			logger.info("saveMergedEntries, paramList.size: {},  destvid: {}, entryid[0]: {}"
					,paramList.size(),paramList.get(0)[0],paramList.get(0)[1]);

			// Only the first row's org is read and used as the org hint for every period group;
			// building the string first accepts either a Long or a String, while a null turns into
			// "null" and makes parseLong throw.
			Long orgId = Long.parseLong(paramList.get(0)[23] + "");
			Map<Long,List<Object[]>> periodIdAndparamList = new HashMap<>();
			// Groups rows by period, so rows with periods 5, 5 and 6 become two batches of two
			// rows and one row.
			for(Object[] obj : paramList){
				Long periodId = Long.parseLong(obj[24] + "");
				periodIdAndparamList.computeIfAbsent(periodId, fun -> new ArrayList<>()).add(obj);
			}
			// 合并凭证是，有可能跨期间，要重复根据 orgId, periodId 构建 ShardingHintContext
			for(Map.Entry<Long, List<Object[]>> entry : periodIdAndparamList.entrySet()){
				HintCondition hintOrg = new HintCondition("forgid", "=", orgId);
				HintCondition hintPeroid = new HintCondition("fperiodid", "=", entry.getKey());
				try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_voucher",
						hintOrg,hintPeroid).prepareShardingIndex()) {
					List<EntryFieldInfo> allEntryFieldInfos = glVoucherField.getAllEntryFieldInfos();

					StringBuilder insertEntriesSql = new StringBuilder();
					insertEntriesSql.append("insert into t_gl_voucherentry (")
							.append("fid, fentryid, faccountid, fassgrpid, fcurrencyid, flocalexchangerate, fmeasureunitid, ")
							.append("fmaincfitemid, fmaincfassgrpid, fmaincfamount, fsuppcfitemid, fsuppcfamount,")
							.append("foriginaldebit, foriginalcredit, flocaldebit, flocalcredit,")
							.append(" fquantity, fprice, fdescription, fentrydc,fexpiredate, fbusinessnum, fbiznumrecordid, forgid, fperiodid, fseq");

					if(!allEntryFieldInfos.isEmpty()){
						for (EntryFieldInfo entryFieldInfo : allEntryFieldInfos) {
							insertEntriesSql.append(",").append(entryFieldInfo.getAlias());
						}
					}
					// 26 placeholders cover the fixed columns through fseq; the loop adds one per
					// extra field, so three extra aliases make 29.
					insertEntriesSql.append(") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
					int size = allEntryFieldInfos.size();
					for (int i = 0; i < size; i++) {
						insertEntriesSql.append(",?");
					}
					insertEntriesSql.append(")");

					// Each period batch commits in its own new transaction, so if a later batch
					// fails, the batches already written stay committed.
					try (TXHandle h = TX.requiresNew("saveMergedEntries")) {
						try {
							DB.executeBatch(DBRoute.of("gl"),insertEntriesSql.toString(), entry.getValue());
						} catch (Throwable e) {
							h.markRollback();
							logger.error("saveMergedEntries error, destVid: {}", paramList.get(0)[0], e);
							throw e;
						}
					}
				}
			}
	}
}
