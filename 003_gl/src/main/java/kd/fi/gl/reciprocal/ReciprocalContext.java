/*
 * Holds the working state of one write-off or reconciliation run for a single scheme. That state
 * covers the loaded records indexed by voucher and by entry id, error messages, write-off logs,
 * the successful and zero-balance record lists, and the run's date, executing user and simulate
 * flag. Records enter through addRecords, which updates the voucher map, the entry map and the
 * loaded-id set together. getRecords reads them back either wholesale or filtered by the current
 * task's entry ids. setCurTask must be called before getRecords is asked for a specific source
 * type, and before logInfo runs with a scheme, because both dereference the task.
 */
package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 对账、核销上下文，保存对账、核销过程中信息
 */
public class ReciprocalContext {

    /**
     * 核销方案
     */
    private ReciprocalScheme scheme;

    /**
     * 凭证和分录Id的映射关系
     */
    private Map<Long, Set<Long>> vchAndEntryIdMap;

    /**
     * 分录Id和分录记录的映射关系
     */
    private Map<Long, ReciprocalRecord> entryAndRecordMap;

    /**
     * 错误信息
     */
    private List<String> errMsgs;

    /**
     * 核销日志
     */
    private List<ReciprocalLog> reciprocalLogs;

    /**
     * 核销成功的记录行
     */
    private List<ReciprocalRecord> successRcpRecords;

    /**
     * 核销金额已经为0的记录行
     */
    private List<ReciprocalRecord> balZeroRecords;

    /**
     * 核销日期
     */
    private Date writeOffDate;

    /**
     * 执行人Id
     */
    private Long writer;
    /**
     * 是否是模拟核销
     */
    private Boolean bSimulate;
    /**
     * 当前核销任务
     */
    private RcpTask task;

    private static final Log logger = LogFactory.getLog(ReciprocalContext.class);

    private String    curUnit;

    /**
     * 本次已加载到内存的自动核销主键ID集合
     */
    private Set<Long> loadedRecordIds;


    /**
     * The write-off date and the executing user are captured once here, so every record handled
     * through this context shares them. RequestContext.get() needs a current request context on
     * this thread. The LinkedHashMaps keep insertion order, so getRecords("-1") returns records in
     * the order they were added.
     */
    public ReciprocalContext(ReciprocalScheme scheme, boolean bIsSimulate) {
        this.scheme = scheme;
        this.errMsgs = new ArrayList<String>();
        this.reciprocalLogs = new ArrayList<ReciprocalLog>();
        this.successRcpRecords = new ArrayList<ReciprocalRecord>();
        this.balZeroRecords = new ArrayList<ReciprocalRecord>();
        this.vchAndEntryIdMap = new LinkedHashMap<Long, Set<Long>>();
        this.entryAndRecordMap = new LinkedHashMap<Long, ReciprocalRecord>();
        this.writeOffDate = TimeServiceHelper.now();
        writer = Long.valueOf(RequestContext.get().getUserId());
        this.loadedRecordIds = new HashSet<>();
        bSimulate = bIsSimulate;
    }

    public void setCurTask(RcpTask task) {
        this.task = task;
    }

    public RcpTask getCurTask() {
        return this.task;
    }

    public ReciprocalScheme getScheme() {
        return scheme;
    }

    public Date getWriteOffDate() {
        return writeOffDate;
    }

    public Long getWriter() {
        return writer;
    }

    public void addReciprocalLog(ReciprocalLog log) {
        reciprocalLogs.add(log);
    }

    public List<ReciprocalLog> getReciprocalLogs() {
        return reciprocalLogs;
    }

    /**
     * srcType is not used here. A record is filed under its voucher id, so records 1 and 2 of
     * voucher 10 give {10: {1, 2}}. Re-adding an id replaces the stored record, while the id sets
     * ignore the duplicate.
     */
    public void addRecords(String srcType, ReciprocalRecord record) {
        Set<Long> lstEntryIds = vchAndEntryIdMap.get(record.getVoucherId());
        if (lstEntryIds == null) {
            lstEntryIds = new HashSet<Long>();
            vchAndEntryIdMap.put(record.getVoucherId(), lstEntryIds);
        }
        lstEntryIds.add(record.getId());
        entryAndRecordMap.put(record.getId(), record);
        loadedRecordIds.add(record.getId());
    }

    public Map<Long, Set<Long>> getVoucherAndEntryMap() {
        return vchAndEntryIdMap;
    }

    public Map<Long, ReciprocalRecord> getEntryAndRecordMap() {
        return entryAndRecordMap;
    }

    /**
     * 获取记录行
     * 
     * @param srcType
     * @return
     */
    public List<ReciprocalRecord> getRecords(String srcType) {
        // A null type yields an empty list. "-1" returns every record still in the entry map,
        // including status "2". Any other type returns null, not an empty list, when the task
        // holds no ids for it, so callers must handle both.
        List<ReciprocalRecord> records = new ArrayList<ReciprocalRecord>();
        if (srcType == null) {
            return records;
        }
        if ("-1".equals(srcType)) { // 所有来源单据
            records.addAll(entryAndRecordMap.values());
        } else {
            Set<Long> ids = task.getEntryIds(srcType);
            if (ids == null) {
                return null;
            }
            for (Long id : ids) {
                ReciprocalRecord record = entryAndRecordMap.get(id);
                // Ids whose record was removed from the entry map are skipped here, because the
                // lookup yields null.
                if (record != null && !record.getStatus().equals("2")) { // 状态为2的记录不返回
                    records.add(record);
                }
            }
        }
        return records;
    }

    /**
     * 移除记录行
     * 
     * @param lstRecords
     * @param excludeIds
     */
    public void removeRecords(List<ReciprocalRecord> lstRecords, Set<Long> excludeIds) {
        // Only the entry-to-record map shrinks; the voucher map and loadedRecordIds keep the ids.
        // A null excludeIds removes every listed record.
        lstRecords.forEach(p -> {
            if (null == excludeIds || !excludeIds.contains(p.getId())) {
                entryAndRecordMap.remove(p.getId());
            }
        });
    }

    public void addErrMsg(String msg) {
        errMsgs.add(msg);
    }

    public List<String> getErrMsgs() {
        return errMsgs;
    }

    public void addSuccessRecord(ReciprocalRecord record) {
        successRcpRecords.add(record);
    }

    public List<ReciprocalRecord> getSuccessRecords() {
        return successRcpRecords;
    }

    public void addBalZeroRecord(ReciprocalRecord record) {
        balZeroRecords.add(record);
    }

    public List<ReciprocalRecord> getBalZeroRecords() {
        return balZeroRecords;
    }

    public Boolean IsSimulate() {
        return this.bSimulate;
    }

    public void logInfo(String info) {
        // Nothing is logged without a scheme; with one, the current task must already be set.
        if (this.scheme != null) {
            logger.info(String.format("taskId:%s， 当前方案：%s，组织%s，操作日志信息：%s",
                    this.getCurTask().getTaskId(), this.scheme.getNumber(), this.scheme.getOrg(), info));
        }
    }

    public String getCurUnit() {
        return curUnit;
    }

    public void setCurUnit(String unitName) {
        this.curUnit = unitName;
    }

    /**
     * Grows with every addRecords call and is not reduced by removeRecords.
     */
    public Set<Long> getLoadedRecordIds() {
        return loadedRecordIds;
    }
}
