/*
 * Folds posted log rows, or bill rows rebuilt for one period, into balance rows that each cover a
 * span of periods; subclasses supply the tables, SQL, key columns and amount arithmetic. Each
 * entry point first loads the org's common assist items into comassist, which later queries and
 * transferMid depend on. It then gets a DataSet ordered by period and key and hands it to
 * updateBalance. That method cuts the rows into batches. For each batch it reads the matching
 * balance rows, turns the differences into delete, end-period, insert and update parameters
 * collected in Params, and writes them through storeDB in a transaction of its own.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

/**
 * D is one stored balance row, L the accumulated log data for one key, and K the key that groups
 * log rows and balance rows.
 */
public abstract class AbstractCalculator<D extends Data, L extends Log, K extends Key> implements ICalculator {

    protected static final DBRoute gl = DBRoute.of("gl");
    private static kd.bos.logging.Log logger = LogFactory.getLog("kd.fi.gl.balcal.AbstractCalculator");
    /**
     * Soft batch size: a batch is flushed only when the key also changes, so all rows of one key
     * land in the same batch.
     */
    private static final int MAX_RECORD_NUM = 200;
    /**
     * Threshold for splitting log status updates; see setCalculateStatus.
     */
    private static final int MAX_UPDATE_PARAM_NUM = 2000;
    /**
     * Entry i-1 describes column fcomassist{i}id; replaced by initComassist at the start of every
     * entry point.
     */
    protected List<CommonAssist> comassist = new ArrayList<>(2);


    @Override
    public int calculate(long orgId, long bookTypeId){
    	initComassist(orgId, bookTypeId);
    	DataSet ds = DB.queryDataSet("AbstractCalculator.reCalculate",gl, getLogSql(),getLogParams(orgId, bookTypeId));
        return updateBalance(orgId, bookTypeId,ds,false,0);
    }

    @Override
    public int reCalculate(final long orgId,final long bookTypeId,final long periodId){
    	initComassist(orgId, bookTypeId);
        DataSet dataSet = getBillDataSet(orgId, bookTypeId, periodId);
        dataSet = transferMid(dataSet);

        return updateBalance(orgId, bookTypeId, dataSet,true,periodId);
    }

    @Override
	public int reCalculateByAccount(long orgId,long bookTypeId,long periodId,Set<Long> accountMasterIds) {
    	initComassist(orgId, bookTypeId);
    	boolean entryRedundantFilterEnable = VoucherQueryUtils.isEntryRedundantFilterEnable();
    	// The account count goes to the SQL builder and the ids go to getBillParams, so both
    	// subclass methods must agree on how many placeholders the filter has.
    	DataSet ds = DB.queryDataSet("reCalculateByAccount", gl,getBillSqlAccount(orgId,  accountMasterIds.size(), entryRedundantFilterEnable),
    			getBillParams(orgId, bookTypeId, periodId, accountMasterIds, entryRedundantFilterEnable));
    	ds = transferMid(ds);
    	return  updateBalance(orgId,bookTypeId,ds,true,periodId);
	}

    /**
     * Optional.get throws NoSuchElementException when ComAssistTable has no entry for this org and
     * book type.
     */
    private void initComassist(long orgId, long bookTypeId) {
	      //辅助核算项
		Optional<ComAssistTable> assistTable = ComAssistTable.get(orgId,bookTypeId);
		this.comassist = assistTable.get().getCommonAssists();
	}
	/**
	 * Replaces each assist id column whose value source has a master id property with that master
	 * id. It then sorts the rows so updateBalance can batch them.
	 */
	private DataSet transferMid(DataSet ds) {
    	Map<Integer,Set<Long>> map = new HashMap<>();
    	int size = comassist.size();
    	Set<Integer> hasMid = new HashSet<>(2);
        // Indexes start at 1 to match the column names fcomassist1id, fcomassist2id and so on.
        for(int i = 1;i <= size;i++) { //处理辅助核算组件的mid
        	if (CommonAssistUtil.hasMasteridProp(comassist.get(i - 1).valueSource)) {
        		hasMid.add(i);
        	}
        }
        if(!hasMid.isEmpty()) {
        	// Ids are read from a copy, leaving ds itself available for the joins below.
        	for(Row row : ds.copy()) {
        		for(int i : hasMid) {
        			Set<Long> ids = map.computeIfAbsent(i, x -> new HashSet<>());
        			ids.add(row.getLong("fcomassist" + i + "id"));
        		}
        	}
        	for(int i : hasMid) {
        		String comField = "fcomassist" + i + "id";
        		DataSet comds = QueryServiceHelper.queryDataSet("AbstractCalculator.reCalculate", comassist.get(i-1).valueSource,
        				 "id "+comField+",masterid", new QFilter[] {new QFilter("id","in",map.get(i))}, null);
        		List<String> fields = GLUtil.getDataSetCols(ds);
        		// The old column is dropped so the select below can add masterid back under the
        		// same name; for example, an fcomassist1id of 101 whose masterid is 100 leaves the
        		// row with fcomassist1id 100.
        		fields.removeIf(x -> x.equals("fcomassist" + i + "id"));
        		// With a LEFT join, a row whose id has no match keeps its row but gets a null in
        		// that column.
        		ds = ds.join(comds,JoinType.LEFT)
        				.on(comField, comField)
    					.select(fields.toArray(new String[0]), new String[] {"masterid " + comField})
    					.finish();
        	}
        }
        // updateBalance relies on this order: rows of one period and one key must be adjacent.
        ds=ds.orderBy(getOrderBy());
		return ds;
	}

    private Integer updateBalance(long orgId,long bookTypeId,DataSet ds,boolean reCal,long periodId){
    	long startPeriodId = 0;
    	// Recalculation needs the book's start period, or the cashflow init period for
    	// CashflowCalculator, which getUpdateBalAmtParam receives as startPeriodId.
    	if(reCal) {
	      	QFilter forg = new QFilter("org","=",orgId);
            QFilter fbt = new QFilter("bookstype","=",bookTypeId);
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "startperiod, cashinitperiod", new QFilter[]{forg,fbt});
            boolean isCash = this instanceof CashflowCalculator;
            long cashInitPid = book.getLong("cashinitperiod");
            // A cashflow recalculation is skipped, returning 0, when cashflow is not initialised
            // (0) or the period is earlier than its init period.
            if (isCash && (periodId < cashInitPid || cashInitPid == 0)) {
                return 0;
            }
            startPeriodId = isCash ? cashInitPid : book.getLong("startperiod");
	    }
    	List<Long> logIds = new ArrayList<>();
    	LogList<K> logList = new LogList<>();
    	Set<Long> voucherIds = new HashSet<>(16);
    	List<Long> periodIdList = null;
    	K pk = null;
    	long period = 0;
    	long pdId = 0;
    	int index = 0;
    	for(Row rs : ds){
            long pd = rs.getLong("fperiodid");
            K lpk = getPK(rs);
            // Only incremental BalanceCalculator runs gather voucher ids. The current row's id is
            // added before the flush check below, so it is deleted with the batch being flushed.
            if(!reCal && this instanceof BalanceCalculator && rs.getInteger("fcount").intValue() > 0){
                voucherIds.add(rs.getLong("fvoucherid"));
            }
            // Flush when the period changes, or when the key changes and the batch holds at least
            // 200 entries; e.g. 250 rows of one key stay together, and the flush happens at the
            // first row of the next key.
            if (!logList.isEmpty() && (period != pd || (!lpk.equals(pk) && logList.size() >= MAX_RECORD_NUM))) {
                // The list of end periods at or after the batch period is fetched again only when
                // the period differs from the last lookup.
                if (period != pdId) {
                    pdId = period;
                    if(this instanceof CashflowCalculator) {
                    	periodIdList = PeriodUtil.getCashflowAvailableEndPeriodIds(">=",period, new Long[]{orgId});
                    } else {
                    	periodIdList = PeriodUtil.getAvailableEndPeriodIds(">=",period, new Long[]{orgId});
                    }
                }
                // The period passed is the batch's period, not that of the current row, which
                // starts the next batch.
                updateBalance(orgId, bookTypeId, period, logList, logIds, periodIdList, reCal, startPeriodId, voucherIds);
                voucherIds.clear();
            }
            logList.add(lpk, this.getLogData(rs));
            if(!reCal) {
            	logIds.add(rs.getLong("fid"));
            }
            period = pd;
            pk = lpk;
            index++;
        }
	    // Flushes the last batch, which the loop leaves pending.
	    if (!logList.isEmpty()) {
            if (period != pdId) {
            	if(this instanceof CashflowCalculator) {
                    periodIdList = PeriodUtil.getCashflowAvailableEndPeriodIds(">=",period, new Long[]{orgId});
                } else {
                    periodIdList = PeriodUtil.getAvailableEndPeriodIds(">=",period, new Long[]{orgId});
                }
            }
            updateBalance(orgId, bookTypeId, period, logList, logIds, periodIdList, reCal, startPeriodId, voucherIds);
	    }
	    // Runs even when ds had no rows.
	    updateVerBalance();
	    // Counts every row read, not the balance rows written.
	    return index;
    }

    /**
     * Merges one batch into the balance table. It relies on fendperiodid equalling the fperiodid
     * of the following row of the same key, with the last row ending at GLUtil.MAX_PERIOD.
     */
    private void updateBalance(long orgId, long bookTypeId,long periodId,LogList<K> logList,List<Long> logIds,List<Long> periodList,boolean reCal,long startPeriodId,Set<Long> voucherIds) {

        // Each list is ascending by fendperiodid, as getBalSqlBuilder orders it.
        Map<K,List<D>> balData = getBalanceData(orgId, bookTypeId, logList, periodList, reCal);
        Params params = new Params();

        for (Map.Entry<K, Log> entry : logList.getData().entrySet()) {
            K key = entry.getKey();
        	L logData = (L) entry.getValue();
            // With a function returning null, computeIfAbsent adds no entry and yields null for a
            // missing key.
            List<D> balList = balData.computeIfAbsent(key, k -> null);
            // No balance row reaches this period: a new row is opened from periodId to MAX_PERIOD.
            if (balList == null || balList.isEmpty()){
                params.addNewBalParam(getNewBalParam(orgId, bookTypeId, periodId, key, logData, null, GLUtil.MAX_PERIOD));
                putCache(logData, key, orgId, bookTypeId, periodId);
                continue;
            }
            Iterator<D> it = balList.iterator();
            if(it.hasNext()) {
            	D bal = it.next();
                D preBal = null;
                // A row ending exactly at periodId precedes it; the row after it is the one
                // covering periodId.
                if(bal.getEndPeriodId()==periodId && it.hasNext()){
                    preBal = bal;
                    bal = it.next();
                }
                if(!it.hasNext()) {  //可能被计算的存自定义开始期间，可能出现单期情况，最后一条在设定后删除，放到缓存中
                	putCache(bal);
                }
                if(bal.getPeriodId() == periodId){
                    // A row whose count nets to zero is deleted when a preceding row exists or
                    // isBalZero holds; the preceding row then takes over the deleted row's end
                    // period.
                    if(bal.getCount()+logData.getCount() == 0 && (preBal != null||isBalZero(bal,logData))) {
                        params.addRemoveBalId(bal.getId());
                        if(preBal!=null)
                            params.addUpdateEndPeriodParam(new Object[]{
                                    bal.getEndPeriodId(),
                                    preBal.getId()});
                    }
                    // An empty param means the recalculated amounts already match, so the row and
                    // the rows after it are left untouched.
                    Object[] param = getUpdateBalParam(periodId, logData,  bal, preBal,reCal,startPeriodId);
                    if(param.length>0){
                        params.addUpdateBalParam(param);
                        if(!reCal) dealNext(periodId, logData, it, params);
                        else recalDealNext( periodId, logData, it, params,bal);
                    }
                }else if(bal.getPeriodId() < periodId){
                    // The row covers periodId from an earlier period and is split: it now ends at
                    // periodId and a new row runs from periodId to its old end; e.g. a row
                    // spanning 3 to MAX with a log in 5 becomes 3 to 5 plus 5 to MAX.
                    long endPeriodId = bal.getEndPeriodId();
                    params.addUpdateEndPeriodParam(new Object[]{
                            periodId,
                            bal.getId()});
                    params.addNewBalParam(getNewBalParam(orgId, bookTypeId, periodId, key, logData, bal, endPeriodId));
                    dealNext( periodId, logData, it, params);
                } else {
                    // The first row starts after periodId, so a new row fills the gap up to that
                    // start. A fresh iterator lets dealNext also adjust that first row.
                    long endPeriodId = bal.getPeriodId();
                    params.addNewBalParam(getNewBalParam(orgId, bookTypeId, periodId, key, logData, null, endPeriodId));
                    dealNext( periodId, logData, balList.iterator(), params);
                }
            }
        }
        // storeDB clears logIds and this method clears logList, so the caller reuses both for the
        // next batch.
        storeDB(params,logIds,reCal,voucherIds);
        logList.clear();
    }

    protected abstract boolean isBalZero(D bal,L logData);

    protected abstract void updateVerBalance();

    protected abstract void putCache(D bal);

    /**
     * One ",?" per assist item, e.g. ",?,?" for two items.
     */
    protected String getDynparam() {
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<comassist.size();i++) {
			sb.append(",?");
		}
		return sb.toString();
	}
    protected abstract void putCache(L logData, K key, long orgId, long bookTypeId, long periodId);

    protected abstract DataSet getBillDataSet(long orgId, long bookTypeId, long periodId);

    private void storeDB(Params params, List<Long> logIds, boolean reCal,Set<Long> voucherIds) {
        // Runs in a new transaction, so each batch commits or rolls back on its own, apart from
        // any caller transaction.
        try(TXHandle h = TX.requiresNew(getClass().getName()+"update")){
        	try{
                // Deletes run first, then end-period changes, inserts and updates; the rows
                // removed here are those whose ranges were handed to their preceding rows.
                if(!params.getRemoveBalIds().isEmpty())
                    DB.execute(gl, getRemoveBalSql(params.getRemoveBalIds().size()), params.getRemoveBalIds().toArray());
                if(!params.getUpdateEndPeriodParams().isEmpty())
                    DB.executeBatch(gl, "UPDATE " + getTab() + " set fendperiodid = ? where fid = ?",
                            params.getUpdateEndPeriodParams());
                if(!params.getNewBalParams().isEmpty())
                    DB.executeBatch(gl, getInsertBalSql(), params.getNewBalParams());
                if(!params.getUpdateBalParams().isEmpty())
                    DB.executeBatch(gl, getUpdBalSql(reCal), params.getUpdateBalParams());
                if(!params.getUpdateCurrYBalParams().isEmpty())
                    DB.executeBatch(gl, getUpdCurrYBalSql(), params.getUpdateCurrYBalParams());
                if(!params.getUpdateLaterYBalParams().isEmpty())
                    DB.executeBatch(gl, getUpdLaterYBalSql(), params.getUpdateLaterYBalParams());
                // Log rows are marked calculated inside the same transaction, so a rollback also
                // leaves them pending.
                setCalculateStatus(logIds);
                if(!voucherIds.isEmpty()) {
                	TempVoucherService.deleteByIds(voucherIds.toArray(new Long[0]));
                	TempVoucherCFService.deleteByIds(voucherIds.toArray(new Long[0]));
                }
            }catch(Exception e){
                h.markRollback();
                throw e;
            }finally{
            	// Cleared whether the batch committed or failed.
            	logIds.clear();
            }
        }
    }

    /**
     * Builds one placeholder per id, e.g. 3 gives "where fid in (?,?,?)".
     */
    private String getRemoveBalSql(int count) {
        StringBuilder sql = new StringBuilder();
        sql.append("delete from ").append(getTab()).append(" where fid in (");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append("?");
        }
        sql.append(")");
        return sql.toString();
    }

    /**
     * Groups the balance rows by key, keeping the SQL's fendperiodid order within each list.
     */
    private Map<K,List<D>> getBalanceData(long orgId, long bookTypeId,
                                         LogList<K> logList, List<Long> periodIdList, boolean reCal) {
        SqlBuilder sqlBuilder = getBalSqlBuilder(orgId, bookTypeId, periodIdList, logList, reCal);
        return DB.query(gl, sqlBuilder, new ResultSetHandler<Map<K,List<D>>>() {

            @Override
            public Map<K,List<D>> handle(ResultSet rs) throws Exception {

                Map<K,List<D>> data = new HashMap<>();
                while (rs.next()) {
                    K key = getPK(rs);
                    List<D> dataList = data.computeIfAbsent(key, k -> new ArrayList<>());
                    dataList.add(getBalanceData(rs, reCal));
                }
                return data;
            }
        });
    }

    /**
     * Filters each key column by the set of values seen in the batch. This can also match key
     * combinations that are not in the batch; those land under their own keys and are never read
     * by the caller.
     */
    private SqlBuilder getBalSqlBuilder(long orgId, long bookTypeId, List<Long> periodIdList,
            LogList<K> logList, boolean reCal) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(" SELECT fid,fperiodid,fendperiodid,forgid,fbooktypeid,");
        String[] keys = getKeyFields();
        for (String key : keys) {
            sql.append(key).append(",");
        }
        sql.append(getAmountSelectFields(reCal));
        sql.append(", fcount FROM").append(getTab())
            .append(" where forgid = ?", orgId)
            .append(" and fbooktypeid=? and", bookTypeId)
            .appendIn(" fendperiodid", periodIdList.toArray());

        Object[] params = new Object[keys.length];
        for (int j = 0; j < keys.length; j++) {
        	params[j] = new HashSet<>(MAX_RECORD_NUM);
        }

        Set<K> logKeys = logList.getData().keySet();
        for (K key : logKeys) {
        	int i = 0;
        	// Position i of getKeyValues must match getKeyFields()[i].
        	for(Long p : key.getKeyValues()) {
        		((Set<Long>) params[i]).add(p);
        		i++;
        	}
        }
        for (int j = 0; j < keys.length; j++) {
            sql.append(" and ");
            sql.appendIn(keys[j], ((Set)params[j]).toArray());
        }
        sql.append(" ORDER BY fendperiodid");
        return sql;
    }

    private Object[] getLogParams(long orgId, long bookTypeId) {
        return new Object[] { orgId, bookTypeId };
    }
    protected abstract Object[] getBillParams(long orgId, long bookTypeId, long periodId);
    protected abstract Object[] getBillParams(long orgId, long bookTypeId, long periodId, Set<Long> accountMasterIds, boolean entryRedundantFilterEnable);

    /**
     * An update is issued once the buffer holds more than MAX_UPDATE_PARAM_NUM ids, so each
     * statement covers up to 2001 ids; e.g. 4500 ids give statements of 2001, 2001 and 498.
     */
    private void setCalculateStatus(List<Long> logIds) {
        if(logIds.isEmpty()){
        	return;
        }
        List<Long> logs = new ArrayList<>(MAX_UPDATE_PARAM_NUM);
        for(Long id : logIds){
            if(logs.size()>MAX_UPDATE_PARAM_NUM){
                updateLogStatus(logs);
                logs.clear();
            }
            logs.add(id);
        }
        if(!logs.isEmpty()){
        	updateLogStatus(logs);
        }
    }

    private void updateLogStatus(List<Long> logIds){
    	SqlBuilder sqlBuilder = new SqlBuilder();
    	sqlBuilder.append("update ");
    	sqlBuilder.append(getLogTab());
	    sqlBuilder.appendIn(" set fcalculated='1' where fid ", logIds.toArray());
	    DB.execute(gl,sqlBuilder);
    }

    /**
     * Parameter order must match getInsertBalSql: new id, org, book type, start and end period,
     * key values, amounts, count.
     */
    protected Object[] getNewBalParam(long orgId, long bookTypeId, long periodId, K pk, L logData, D preBalData,
                                  long endPeriodId) {
    	Long[] keys = pk.getKeyValues();
    	List<Object> param = new ArrayList<>(keys.length);
    	long balId = genId();
    	param.add(balId);
    	param.add(orgId);
    	param.add(bookTypeId);
    	param.add(periodId);
    	param.add(endPeriodId);


	  for(int i=0;i<keys.length;i++) {
			param.add(keys[i]);
	      }
    	param.addAll(getNewBalAmtParam(pk, periodId, logData, preBalData));
    	param.add(logData.getCount());
    	return param.toArray();
    }

    /**
     * Parameter order must match getUpdBalSql: amounts, count, then the row id.
     */
    private Object[] getUpdateBalParam(long periodId,L logData,D bal,D preBal,boolean reCal, long startPeriodId) {
    	List<BigDecimal> updParam =  getUpdateBalAmtParam(periodId,logData, bal,preBal,reCal,startPeriodId);
    	if(reCal && equals(bal,updParam.toArray(new BigDecimal[0]))){
    		return new Object[0];
    	}
    	List<Object> param = new ArrayList<>();
    	param.addAll(updParam);
    	param.add(logData.getCount());
    	param.add(bal.getId());
    	return param.toArray();
    }

    private long genId(){
        return DB.genLongId(getTab());
    }

    protected abstract boolean equals(D bal, BigDecimal[] amounts);

    protected abstract List<BigDecimal> getNewBalAmtParam(K keys, long periodId, L logData,D preBalData);

    protected abstract List<BigDecimal> getUpdateBalAmtParam(long periodId,L logData, D bal,D preBal,boolean reCal, long startPeriodId);

    protected abstract void dealNext(long periodId,L logData, Iterator<D> it, Params params);

    protected abstract void recalDealNext(long periodId,L logData, Iterator<D> it, Params params ,D bal);

    protected abstract String getTab();

    protected abstract String getLogTab();

    protected abstract String getLogSql();

    /**
     * Yields a trailing comma, e.g. "fcomassist1id,fcomassist2id," for two items.
     */
    protected String getComassistField() {
    	StringBuilder sb = new StringBuilder();
    	for(int i=1;i<=comassist.size();i++) {
    		sb.append("fcomassist").append(i).append("id,");
    	}
    	return sb.toString();
    }

    protected abstract String[] getOrderBy();

    protected abstract String getBillSqlAccount(long orgId, int accountCount, boolean entryRedundantFilterEnable);

    protected abstract String getAmountSelectFields(boolean reCal);

    protected abstract String[] getKeyFields();

    protected abstract String getUpdBalSql(boolean reCal);

    protected abstract String getInsertBalSql();

	protected abstract String getUpdCurrYBalSql();

	protected abstract String getUpdLaterYBalSql();

    protected abstract K getPK(ResultSet rs) throws SQLException;

    protected abstract K getPK(Row row);

    protected abstract L getLogData(Row row);

    protected abstract D getBalanceData(ResultSet rs,boolean reCal) throws SQLException;


    /**
     * Collects the write parameters of one batch for storeDB; removeBalIds is a set, so an id
     * added twice is deleted once.
     */
    class Params {
        private List<Object[]> newBalParams = new ArrayList<>();
        private List<Object[]> updateEndPeriodParams = new ArrayList<>();
        private List<Object[]> updateBalParams = new ArrayList<>();
        private List<Object[]> updateCurrYBalParams = new ArrayList<>();
		private List<Object[]> updateLaterYBalParams = new ArrayList<>();
        private Set<Long> removeBalIds = new HashSet<>();

        public void addNewBalParam(Object[] param) {
            newBalParams.add(param);
        }

        public void addUpdateEndPeriodParam(Object[] param) {
            updateEndPeriodParams.add(param);
        }

        public void addUpdateBalParam(Object[] param) {
            updateBalParams.add(param);
        }

        public void addUpdateCurrYBalParam(Object[] param) {
            updateCurrYBalParams.add(param);
        }

		public void addUpdateLaterYBalParam(Object[] param) {
			updateLaterYBalParams.add(param);
		}

		public void addRemoveBalId(long balId) {
            removeBalIds.add(balId);
        }

        public List<Object[]> getNewBalParams() {
            return newBalParams;
        }

        public List<Object[]> getUpdateEndPeriodParams() {
            return updateEndPeriodParams;
        }

        public List<Object[]> getUpdateBalParams() {
            return updateBalParams;
        }

        public List<Object[]> getUpdateCurrYBalParams() {
            return updateCurrYBalParams;
        }

		public List<Object[]> getUpdateLaterYBalParams() {
			return updateLaterYBalParams;
		}

		public Set<Long> getRemoveBalIds() {
            return removeBalIds;
        }
    }
}
