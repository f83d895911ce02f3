/*
 * Base for reciprocal-account write-off units. invokeWriteOff loads this unit's records from the
 * shared context and lets a subclass prepare them. It then keeps asking the subclass for a batch
 * of voucher ids and runs its in-memory write-off until an empty batch comes back. In a real run,
 * each batch gets its own new transaction that locks the vouchers, applies the write-off, saves
 * log rows to gl_reciprocal_log, batch-updates balances and status in T_GL_ACCCURRENT, and removes
 * finished records from the context; a simulated run does only the in-memory write-off and
 * removal. generateWriteOffLog is the shared pairing step that subtracts the smaller balance from
 * both records and queues results in the context.
 */
package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLUtil;

public abstract class AbstractRcpWriteOffLoginUnit extends AbstractReciprocalLogicUnit{

	protected static final int INIT_CAPACITY = 1024;
	
    private static final DBRoute GL = new DBRoute("gl");
    
	protected static final int BATCH_COUNT = 1000;
	
	private static final String RECIPROCAL_LOG = "gl_reciprocal_log";
	
	/**
	 * Parameters are bound in array order: local balance, foreign balance, status, modify time and
	 * writer id, then the master id that selects the row.
	 */
	private static final String UPDATE_ACCCURRENT_SQL = "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?";
	
	/**
	 * Records of this unit's write-off source type, filled by initCurUnitVariables and handed to
	 * subclasses through getAllRecords; null until invokeWriteOff runs.
	 */
	private List<ReciprocalRecord> lstCurUnitRecords;
	
	/**
	 * Distributed cache of the writeoff module; here it only holds a running count of fully
	 * written-off records per org and book type.
	 */
	private DistributeCache cache =CacheHelper.getDistributeCache(CacheModule.writeoff);
	
	private DynamicObjectType logType;
	
	public AbstractRcpWriteOffLoginUnit() {
		// Resolved once per instance so saveReciprocalLog can create log entities for every batch
		// without another metadata lookup.
		logType = EntityMetadataCache.getDataEntityType(RECIPROCAL_LOG);
	}
	
	protected List<ReciprocalRecord> getAllRecords(){
		return lstCurUnitRecords;
	}
	
	/**
	 * Looks the id up in the context's shared entry-to-record map and returns null if it is not
	 * there.
	 */
	protected ReciprocalRecord getRecordById(Long id) {
    	Map<Long,ReciprocalRecord> entryAndMapRecord = context.getEntryAndRecordMap();
    	return entryAndMapRecord.get(id);
    }
	
	private static final Log logger = LogFactory.getLog(AbstractRcpWriteOffLoginUnit.class);

    /**
     * Collects one voucher's records through its entry ids. Entry ids with no record are skipped,
     * and an unknown voucher gives an empty list, not null.
     */
    protected List<ReciprocalRecord> getRecordsByVchId(Long vchId) {
    	Set<Long> lstIds = context.getVoucherAndEntryMap().get(vchId);
		Map<Long,ReciprocalRecord> entryAndMapRecord = context.getEntryAndRecordMap();
		List<ReciprocalRecord> lstRecords = new ArrayList<ReciprocalRecord>();
		if(lstIds != null) {
			for(Long id:lstIds) {
				ReciprocalRecord record = entryAndMapRecord.get(id);
				if(record != null) {
					lstRecords.add(record);
				}
			}
		}
		return lstRecords;
	}
    
    protected void addSuccessRecord(ReciprocalRecord record) {
    	context.addSuccessRecord(record);
    }
	
	protected abstract String getQuerySourceType();
	
	protected abstract String getWriteOffSourceType(); // 待抵销的分录
	
	public abstract Boolean isNeedSplit(); // 是否需要拆单
	
	/**
	 * Default answer is true; subclasses may override it.
	 */
	public Boolean reLoadRecords() {
		return Boolean.TRUE;
	}
    
	@Override
	protected void execute() {
		RcpWriteOffUtils.writeOff(this);
	}
	
	protected abstract void beforeWriteOffEvent(); // 抵销事件之前的预处理
	
	private void writeOffEvent() {
		// The simulation flag is read from the context and decides whether batches touch the
		// database at all.
		if(context.IsSimulate()) {
			simulateWriteOffEvent();
		}
		else {
			autoWriteOffEvent();
		}
	}
	
	/**
	 * Returns before any subclass hook when the unit has no records, so beforeWriteOffEvent never
	 * sees a null or empty record list.
	 */
	public void invokeWriteOff() {
		if(!initCurUnitVariables()) {
			return;
		}
		beforeWriteOffEvent();	// 参数预处理
		writeOffEvent(); // 执行抵销
	}
	
	private boolean initCurUnitVariables() {
		lstCurUnitRecords = context.getRecords(getWriteOffSourceType());
		// Debug output only; it dumps the whole record list as JSON.
		if (DebugTrace.enable()) {
			ReciprocalScheme scheme=context.getScheme();
			String sourceType=getWriteOffSourceType();
			if (DebugTrace.enable()) {
				logger.info("=====reciprocalAging_taskId:{}_AbstractRcpWriteOffLoginUnit_initCurUnitVariables_当前方案:{}_组织:{}_执行单元:{}_sourceType:{}_unitRecordsSize:{}_unitRecords:{}=====",
						context.getCurTask().getTaskId(), scheme.getNumber(),scheme.getOrg(),getClass().getName(),sourceType,lstCurUnitRecords==null?0:lstCurUnitRecords.size(),lstCurUnitRecords ==null?0:JSON.toJSON(lstCurUnitRecords));
			}
		}
		boolean isSuccessInit=true;
		// Null and empty are handled the same way: the unit logs that it is skipped and reports
		// failure.
		if(lstCurUnitRecords == null || lstCurUnitRecords.isEmpty()) {
			isSuccessInit=false;
			logInfo(String.format(ResManager.loadKDString("执行单元%s，获取往来账记录失败，即将跳过本单元执行逻辑。",
					"AbstractRcpWriteOffLoginUnit_0", "fi-gl-common", new Object[0]), getClass().getName()));
			return isSuccessInit;
		}
		logInfo(String.format(ResManager.loadKDString("执行单元%1$s，获取往来账记录数量%2$s。",
				"AbstractRcpWriteOffLoginUnit_1", "fi-gl-common", new Object[0]), getClass().getName(),lstCurUnitRecords.size()));
		return isSuccessInit;
	}
	
	private void logInfo(String msg) {
		context.logInfo(msg);
	}
	
	public void autoWriteOffEvent() {
		// Each turn of the loop handles one batch, so the subclass must sooner or later return an
		// empty list to end it.
		List<Long> vchids = getBatchRecords();// 获取当前批次数据
		while(!vchids.isEmpty()) {
			// Each batch runs in its own new transaction, so a failing batch rolls back only its
			// own database work while earlier batches stay committed.
			try(TXHandle handler = TX.requiresNew()){
				try {
					// The batch's vouchers go to GLUtil.lockVouchers before any record is changed.
					lockVoucher(vchids);
					doEveryWriteOff(); // 执行内存中的抵销操作,即对往来账内存数据体进行抵销
					// Order matters: logs and success records gathered by doEveryWriteOff are
					// saved and cleared before delBalZeroRecords takes finished records out of the
					// context.
					saveReciprocalLog(); // 保存核销日志
					reWriteReciprocalRecord(); // 回写往来账
					delBalZeroRecords(); // 删除内存中往来账余额为0的记录
				}catch(Exception ex) {
					// Marks the batch for rollback and rethrows, so the loop stops at the first
					// failing batch.
					handler.markRollback();
					throw ex;
				}
			}
			vchids = getBatchRecords();
		}
	}
	
	/**
	 * Same batch loop without transaction, lock, log save or balance update; an error is written
	 * to the context log and rethrown.
	 */
	public void simulateWriteOffEvent() {
		List<Long> vchids = getBatchRecords();// 获取当前批次数据
		while(!vchids.isEmpty()) {
			try {
				doEveryWriteOff(); // 执行内存中的抵销操作,即对往来账内存数据体进行抵销
				delBalZeroRecords();
			}catch(Exception ex) {
				logInfo(ex.getMessage());
				throw ex;
			}
			vchids = getBatchRecords();
		}
		if (DebugTrace.enable()) {
			ReciprocalContext context=this.context;
			ReciprocalScheme scheme=context.getScheme();
			// Uses source type "-1", the value AmtEqlWriteOffLogicUnit returns to query both
			// sides.
			List<ReciprocalRecord> records=context.getRecords("-1");
			if (DebugTrace.enable()) {
				logger.info("=====reciprocalAging_taskId:{}_AbstractRcpWriteOffLoginUnit_simulateWriteOffEvent_当前方案:{}_组织:{}_执行单元:{}_执行该单元后内存数据recordsSize:{}_records:{}=====",
						context.getCurTask().getTaskId(),scheme.getNumber(),scheme.getOrg(),getClass().getName(),records==null?0:records.size(),records==null?0:JSON.toJSON(records));
			}
		}
	}
	
	protected abstract List<Long> getBatchRecords();
	
	private void lockVoucher(List<Long> vchids) {
		GLUtil.lockVouchers(vchids);
	}
	
	protected abstract void doEveryWriteOff();
	
	/**
	 * Turns each queued ReciprocalLog into a gl_reciprocal_log entity and saves them all in one
	 * call. It then clears the queue so the next batch does not save them again.
	 */
	protected void saveReciprocalLog() {
		List<ReciprocalLog> lstLogs=context.getReciprocalLogs();
		boolean manualWriteoff = context.getScheme().isManualWriteoff();
		List<DynamicObject> lstSaveDatas=new ArrayList<DynamicObject>(lstLogs.size());
		for(ReciprocalLog log : lstLogs) {
			DynamicObject saveObj=(DynamicObject) logType.createInstance();
			saveObj.set("org",log.getOrg());
			saveObj.set("booktype",log.getBookType());
            saveObj.set("period",log.getPeriod());
            saveObj.set("writeoffdate",log.getWriteOffDate());
            saveObj.set("accounttable",log.getAcctTable());
            saveObj.set("account",log.getAccount());
            saveObj.set("assgrp",log.getAssgrp());
         
            saveObj.set("currency",log.getCurrency());
            saveObj.set("amountfor",log.getAmountFor());
            saveObj.set("localcurrency",log.getLocalCurrency());
            saveObj.set("amount",log.getAmount());
            
            saveObj.set("buyerentry",log.getBuyerEntryId());
            saveObj.set("writeoffentry",log.getWriteOffEntryId());
            saveObj.set("writer",log.getWriter());
            // Manual schemes give "0"; all others give "1".
            saveObj.set("writeofftype", manualWriteoff ? "0" : "1"); // 标识是否为手工核销
            lstSaveDatas.add(saveObj);
		}
		SaveServiceHelper.save(logType, lstSaveDatas.toArray(new DynamicObject[]{}));
		lstLogs.clear();
	}
	
	/**
	 * Writes balance and status of each success record back in one JDBC batch, all stamped with a
	 * single time taken before the loop.
	 */
	protected void reWriteReciprocalRecord() {
		List<ReciprocalRecord> lstSuccessRecords=context.getSuccessRecords();
		Date modifyDate=TimeServiceHelper.now();
		List<Object[]> updateParams=new ArrayList<Object[]>(INIT_CAPACITY);
		Long zeroId=0L;
		for(ReciprocalRecord record : lstSuccessRecords) {
			if(zeroId.equals(record.getMasterId())) {
				// 临时数据，过滤
				continue;
			}
			updateParams.add(new Object[]{
					record.getAmountBal(),
					record.getAmountBalFor(),
					record.getStatus(),
					modifyDate,
					context.getWriter(),
					record.getMasterId(),
			});
		}
		// The success list is cleared only when something was updated. If every record had master
		// id 0, they stay in the list and are visited again in the next batch.
		if(!updateParams.isEmpty()) {
			DB.executeBatch(GL, UPDATE_ACCCURRENT_SQL, updateParams);
			lstSuccessRecords.clear();
		}
	}
	
	// 删除余额为0或者正常抵销完成的数据，然后再获取新的数据
	private void delBalZeroRecords(){
		// For write-off type 1, this batch's count of finished records is added to a cached string
		// counter keyed by org, book type and a fixed suffix. For example, a stored "10" plus 4
		// records becomes "14", and a missing value counts as 0.
		List<ReciprocalRecord> balZeroRecords=context.getBalZeroRecords(); // 正常抵销删除
		if(context.getScheme().getWriteOffType()==1) {
			String key=context.getScheme().getOrg() + ""+ context.getScheme().getBookType()+"haswriteoffcount";
			String writeOffCount = cache.get(key);
			int num = StringUtils.isEmpty(writeOffCount)? 0 : Integer.parseInt(writeOffCount);
			cache.put(key,num+balZeroRecords.size()+"");
		}
		// 模拟抵销时，本位币余额不为0的记录不从内存中移除
		Set<Long> excludeIds = null;
		// In simulation, records whose local balance is still non-zero are passed as excluded ids,
		// so a record cleared only in foreign currency is not removed.
		if(context.IsSimulate()) {
			excludeIds = balZeroRecords.stream()
				.filter(x->x.getAmountBal().compareTo(BigDecimal.ZERO)!=0)
				.map(x->x.getId())
				.collect(Collectors.toSet());
		}
		context.removeRecords(balZeroRecords,excludeIds);
		// Cleared so the next batch starts with an empty list.
		balZeroRecords.clear();
	}
	
	/**
	 * Builds one log entry from the buyer record's org, book, period, account and currencies plus
	 * the amounts just written off, and queues it in the context for saveReciprocalLog.
	 */
	protected void addReciprocalLog(ReciprocalRecord buyerRecord,ReciprocalRecord writeOffRecord,BigDecimal writeOffAmount,BigDecimal writeOffAmountFor) {
		// 记录抵销日志
        ReciprocalLog rcpLog=new ReciprocalLog();
        rcpLog.setOrg(buyerRecord.getOrg());
        rcpLog.setBookType(buyerRecord.getBookType());
        rcpLog.setPeriod(buyerRecord.getPeriod());
        rcpLog.setWriteOffDate(context.getWriteOffDate());
        rcpLog.setAcctTable(buyerRecord.getAccountTable());
        rcpLog.setAccount(buyerRecord.getAccount());
        rcpLog.setAssgrp(buyerRecord.getAssgrp());
        rcpLog.setCurrency(buyerRecord.getCurrency());
        rcpLog.setLocalCurrency(buyerRecord.getLocalCurrency());
        rcpLog.setAmount(writeOffAmount);
        rcpLog.setAmountFor(writeOffAmountFor);
        rcpLog.setBuyerEntryId(buyerRecord.getId());
        rcpLog.setWriteOffEntryId(writeOffRecord.getId());
        rcpLog.setWriter(context.getWriter());
        context.addReciprocalLog(rcpLog);
	}

	// 对两条记录按较小的余额进行抵销，由子类调用
	protected void generateWriteOffLog(ReciprocalRecord srcRecord,ReciprocalRecord targetRecord) {
		// Nothing happens when either side has no foreign balance left.
		if(srcRecord.getAmountBalFor().compareTo(BigDecimal.ZERO)==0 || 
				targetRecord.getAmountBalFor().compareTo(BigDecimal.ZERO)==0) {
			return;
		}
		ReciprocalRecord buyerRecord=null;
		ReciprocalRecord writeOffRecord=null;
		// Entry type "0" marks the buyer side, whichever argument it came in as; any other type is
		// the write-off side.
		if("0".equals(srcRecord.entryType())) {
			buyerRecord=srcRecord;
			writeOffRecord=targetRecord;
		}
		else {
			buyerRecord=targetRecord;
			writeOffRecord=srcRecord;
		}
		
		// Balances are compared as absolute values, so their signs do not affect which amount is
		// picked.
		BigDecimal srcAmt=srcRecord.getAmountBal().abs();
		BigDecimal srcAmtFor=srcRecord.getAmountBalFor().abs();
		BigDecimal tgtAmt=targetRecord.getAmountBal().abs();
		BigDecimal tgtAmtFor=targetRecord.getAmountBalFor().abs();
		
		// Local and foreign amounts are each the smaller of the two, chosen independently. For
		// example, src 100/80 and target 60/90 give 60 local and 80 foreign.
		BigDecimal writeOffAmtLocal=srcAmt.compareTo(tgtAmt)<=0?srcAmt:tgtAmt;
		BigDecimal writeOffAmtFor=srcAmtFor.compareTo(tgtAmtFor)<=0?srcAmtFor:tgtAmtFor;
		
		buyerRecord.substractBalLocal(writeOffAmtLocal);
		buyerRecord.substractBalFor(writeOffAmtFor);
		
		writeOffRecord.substractBalLocal(writeOffAmtLocal);
		writeOffRecord.substractBalFor(writeOffAmtFor);
		// Status depends only on the foreign balance: zero means finished and queued for removal,
		// anything else means partly written off.
		if(writeOffRecord.getAmountBalFor().compareTo(BigDecimal.ZERO)==0) {
			writeOffRecord.setStatus("2");   // 抵销完毕
			context.addBalZeroRecord(writeOffRecord);
		}
		else {
			writeOffRecord.setStatus("1");   // 部分抵销
		}
		// buyerRecord 为与之抵销的记录
		if(buyerRecord.getAmountBalFor().compareTo(BigDecimal.ZERO)==0) {
			buyerRecord.setStatus("2");   // 抵销完毕
			context.addBalZeroRecord(buyerRecord);
		}
		else {
			buyerRecord.setStatus("1");   // 部分抵销
		}
		// Success records and logs are queued only outside simulation, because a simulated run
		// never saves them.
		if(!context.IsSimulate()) {
			context.addSuccessRecord(writeOffRecord);
			context.addSuccessRecord(buyerRecord);
			addReciprocalLog(buyerRecord,writeOffRecord,writeOffAmtLocal,writeOffAmtFor);
		}
	}
}
