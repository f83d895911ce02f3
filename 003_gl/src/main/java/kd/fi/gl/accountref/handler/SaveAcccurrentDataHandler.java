/*
 * Moves reciprocal current-item rows in T_GL_ACCCURRENT from old accounts to new accounts for one
 * account-table swap context. handle first stamps each old row with a modify time and its
 * uneffective date. It then inserts one new row per entry in the context's insert list, using
 * freshly generated ids. Finally it writes gl_reci_init_state records for the new accounts. Both
 * SQL phases buffer parameter arrays and pass them to patchExecute in batches of
 * SPLIT_EXECUTE_COUNT. The init-state step maps old account ids to master ids, carries the latest
 * end-init period over to each new account, and leaves alone any new account that already has a
 * state.
 */
package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.AcccurrentData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;

/**
 * @desc: 往来项处理器，新增业务数据，停用原业务数据并重写初始化状态
 */
public class SaveAcccurrentDataHandler extends AbstractSaveDataHandler {


    /**
     * Queried with the alias masterid, so buildNewAcctInitPeriod reads the value back under that
     * short name.
     */
    private static final String ACCOUNT_MASTERID = "account.masterid";

    private static final String ENDINITPERIOD = "endinitperiod";

    private static final String ISENDINIT = "isendinit";

    private static final String MODIFYDATE = "modifydate";

    private static final String MODIFIER_ID = "modifier_id";

    private static final String T_GL_ACCCURRENT = "T_GL_ACCCURRENT";


    /**
     * Row count at which a buffered batch is flushed. For 12,000 rows the loops flush 5000, then
     * 5000, and then the remaining 2000 after the loop ends.
     */
    protected static final int SPLIT_EXECUTE_COUNT = 5000;

    /**
     * Has 26 placeholders, and their order must match the indexes filled in insertBalData; a
     * shifted index would put values into the wrong columns.
     */
    private static final String INSERT_BAL_SQL = "INSERT INTO T_GL_ACCCURRENT(FID,FORGID,FBOOKTYPEID,FPERIODID,FACCTABLEID,FACCOUNTID," +
            "FASSGRPID,FCURRENCYID,FAMOUNTFOR,FAMOUNTBALFOR,FLOCALCURRENCYID,FAMOUNT,FAMOUNTBAL,FBIZDATE,FEXPIREDATE,FBIZNUM,FDESCRIPTION,FSTATUS,FVCHENTRYID,FSOURCETYPE,FVOUCHERID,"
            + "FMODIFYTIME,FCREATETIME, FMASTERID, FEFFECTIVEDATE, FUNEFFECTIVEDATE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Old rows are kept rather than deleted; only their modify time and uneffective date are
     * rewritten, matched by FID.
     */
    protected static final String UPDATE_OLDACCT_SQL = "UPDATE T_GL_ACCCURRENT SET FMODIFYTIME=?, FUNEFFECTIVEDATE=? "
            + "WHERE FID=?";


    /**
     * 往来项处理方式
     * @param context
     */
    @Override
    public void handle(SingleAccountRefContext context) {

        // 停用旧科目的业务数据
        updateOldBalData(context);

        // 新增转换成新科目的业务数据
        insertBalData(context);

    }

    /**
     * Parameters go in the order modify time, uneffective date, id, to match UPDATE_OLDACCT_SQL. A
     * single timestamp is taken before the loop, so every row updated in this call shares it. An
     * empty old-data collection issues no SQL at all.
     */
    private void updateOldBalData(SingleAccountRefContext context) {

        List<Object[]> updateParams = new ArrayList<Object[]>(1024);
        Collection<AbstractBalData> oldBalDatas = context.getOldBalDatas();
        Date date = TimeServiceHelper.now();

        for (AbstractBalData oldBalData : oldBalDatas) {
            // The cast requires the context to hold AcccurrentData; any other AbstractBalData
            // subtype throws ClassCastException here.
            AcccurrentData balData = (AcccurrentData) oldBalData;
            Object[] updateParam = new Object[3];
            updateParam[0] = date;
            updateParam[1] = balData.getUneffectivedate();
            updateParam[2] = balData.getId();
            updateParams.add(updateParam);
            if(updateParams.size() >= SPLIT_EXECUTE_COUNT) {
                patchExecute(UPDATE_OLDACCT_SQL, updateParams);
                // Clearing after each flush keeps the next batch from resending rows that were
                // already submitted.
                updateParams.clear();
            }
        }
        // Flushes the last partial batch, for example the final 2000 of 12,000 rows.
        if(updateParams.size() > 0) {
            patchExecute(UPDATE_OLDACCT_SQL, updateParams);
        }
    }

    /**
     * 新增往来项数据
     * @param context
     */
    private void insertBalData(SingleAccountRefContext context) {

        List<Object[]> insertParams = new ArrayList<Object[]>(1024);
        Collection<AbstractBalData> newBalDatas = context.getInsertBalDatas();
        // One id is generated per new row up front and handed out in iteration order through
        // pkIdx, so the array length equals the collection size.
        long[] pkIds = DB.genLongIds(T_GL_ACCCURRENT, newBalDatas.size());
        int pkIdx = 0;
        Long orgId = context.getOrgId();
        Long bookTypeId = context.getBookTypeId();
        // Every inserted row is tied to the new account table, not the old one.
        Long acctTblId = context.getAcctTblRef().getNewAccountTableId();
        Date date = TimeServiceHelper.now();

        for (AbstractBalData newBalData : newBalDatas) {
            AcccurrentData balData = (AcccurrentData) newBalData;
            Object[] insertParam = new Object[26];
            insertParam[0] = pkIds[pkIdx];
            insertParam[1] = orgId;
            insertParam[2] = bookTypeId;
            insertParam[3] = balData.getPeriodId();
            insertParam[4] = acctTblId;
            // The FACCOUNTID column receives the account master id, not the account id.
            insertParam[5] = balData.getAcctMasterId();
            insertParam[6] = balData.getAssgrpId();
            insertParam[7] = balData.getCurrencyId();
            insertParam[8] = balData.getAmountFor();
            insertParam[9] = balData.getAmountBalFor();
            insertParam[10] = balData.getLocalCurrency();
            insertParam[11] = balData.getAmount();
            insertParam[12] = balData.getAmountBal();
            insertParam[13] = balData.getBizDate();
            insertParam[14] = balData.getExpireDate();
            insertParam[15] = balData.getBizNum();
            insertParam[16] = balData.getDescription();
            insertParam[17] = balData.getStatus();
            insertParam[18] = balData.getVchEntryId();
            insertParam[19] = balData.getSourceType();
            insertParam[20] = balData.getVoucherId();
            // Create time and modify time share one timestamp, and rewriteInitState later stamps
            // the init-state records with the same value.
            insertParam[21] = date;
            insertParam[22] = date;
            insertParam[23] = balData.getMasterId();
            insertParam[24] = balData.getEffectivedate();
            insertParam[25] = balData.getUneffectivedate();
            insertParams.add(insertParam);
            pkIdx++;
            if(insertParams.size() >= SPLIT_EXECUTE_COUNT) {
                patchExecute(INSERT_BAL_SQL, insertParams);
                insertParams.clear();
            }
        }

        if(insertParams.size() > 0) {
            patchExecute(INSERT_BAL_SQL, insertParams);
        }

        // Runs only after the last insert batch has been passed to patchExecute, and reuses the
        // same organization, book type, account table and timestamp.
        rewriteInitState(context, orgId, bookTypeId, acctTblId, date);
    }

    /**
     * 处理初始化状态，新科目期初初始化要设置为结束初始化；
     * 多个原科目对应同一新科目时，取其中最大的结束初始化期间
     *
     * @param context
     */
    private void rewriteInitState(SingleAccountRefContext context, Long orgId, Long bookTypeId, Long acctTblId, Date date) {
        AccountTableRef accountTableRef = context.getAcctTblRef();
        // Maps each old account's master id to its id, so state rows found by master id can be
        // traced back to an old account.
        Map<Long, Long> oldAcctMasterIdAndIdMap = queryMasterAndIdMap(context);

        // 构建新科目与他们的初始化期至的映射关系
        Map<Long, Long> newAcctAndInitPeriodMap = buildNewAcctInitPeriod(context, orgId, bookTypeId, accountTableRef, oldAcctMasterIdAndIdMap);

        // 从结果中移除期初初始化状态已经存在的科目，保持数据库原样
        removeExistsStateAccount(context, orgId, bookTypeId, newAcctAndInitPeriodMap);

        // 保存期初初始化状态
        saveInitState(orgId, bookTypeId, acctTblId, date, newAcctAndInitPeriodMap);
    }

    /**
     * Builds one gl_reci_init_state object per remaining map entry, marks it as ended with the
     * carried period, and saves all of them in one call. An empty map saves nothing.
     */
    private void saveInitState(Long orgId, Long bookTypeId, Long acctTblId, Date date, Map<Long, Long> newAcctAndInitPeriodMap) {
        List<DynamicObject> reciprocalStates = new ArrayList<>(newAcctAndInitPeriodMap.size());
        String userId = RequestContext.get().getUserId();
        for (Map.Entry<Long, Long> entry : newAcctAndInitPeriodMap.entrySet()) {
            DynamicObject reciprocalInitState = BusinessDataServiceHelper.newDynamicObject("gl_reci_init_state");
            reciprocalInitState.set("org", orgId);
            reciprocalInitState.set("booktype", bookTypeId);
            reciprocalInitState.set("accounttable", acctTblId);
            reciprocalInitState.set("account", entry.getKey());
            reciprocalInitState.set("endinitperiod", entry.getValue());
            reciprocalInitState.set("isendinit", true);
            // The request's user id string is parsed as a Long, so a non-numeric value would throw
            // NumberFormatException.
            reciprocalInitState.set("modifier_id", Long.valueOf(userId));
            reciprocalInitState.set("modifydate", date);
            reciprocalStates.add(reciprocalInitState);
        }

        if (!reciprocalStates.isEmpty()) {
            SaveServiceHelper.save(reciprocalStates.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 构建新科目与他们的初始化期至的映射关系
     * @param context
     * @param orgId
     * @param bookTypeId
     * @param accountTableRef
     * @param oldAcctMasterIdAndIdMap
     * @return
     */
    private Map<Long, Long> buildNewAcctInitPeriod(SingleAccountRefContext context, Long orgId, Long bookTypeId, AccountTableRef accountTableRef, Map<Long, Long> oldAcctMasterIdAndIdMap) {
        // Old states are read under the old account table and folded onto the new account ids.
        // When several old accounts map to one new account, the largest end-init period is kept.
        Map<Long,Long> newAcctAndInitPeriodMap = new HashMap<>(1024); // key: newAccountId value: 结束初始化期间

        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        // Reads states under the old account table; removeExistsStateAccount then checks the new
        // table.
        QFilter acctTblFilter = new QFilter("accounttable", "=", context.getAcctTblRef().getOldAccountTableId());
        QFilter accountFilter = new QFilter(ACCOUNT_MASTERID, "in", oldAcctMasterIdAndIdMap.keySet());
        try(DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_reci_init_state", ACCOUNT_MASTERID + " masterid, " + ENDINITPERIOD, new QFilter[]{orgFilter, bookTypeFilter, acctTblFilter, accountFilter}, null)) {
            for (Row row : dSet) {
                Long oldMasterId = row.getLong("masterid");
                Long oldId = oldAcctMasterIdAndIdMap.get(oldMasterId);
                // A state row whose master id is not in the map cannot be linked to an old account
                // id.
                if (oldId == null) {
                    // 和原科目的masterId没匹配上，跳过
                    continue;
                }

                Long newId = accountTableRef.getNewAccountId(oldId);
                // Old accounts that getNewAccountId maps to null produce no init state.
                if (newId == null) {
                    continue;
                }

                Long maxPeriod = newAcctAndInitPeriodMap.get(newId);
                Long oldPeriod = row.getLong(ENDINITPERIOD);
                // For example, if old accounts with periods 101 and 103 both map to new account N,
                // the first row stores 101, the second compares 101 with 103, and N ends with 103.
                if (maxPeriod != null) {
                    maxPeriod = maxPeriod.compareTo(oldPeriod) > 0 ? maxPeriod : oldPeriod;
                } else {
                    maxPeriod = oldPeriod;
                }

                newAcctAndInitPeriodMap.put(newId, maxPeriod);
            }
        }
        return newAcctAndInitPeriodMap;
    }

    /**
     * 查询原科目的masterId和id的映射关系
     * @param context
     * @return
     */
    private Map<Long, Long> queryMasterAndIdMap(SingleAccountRefContext context) {
        Map<Long, Long> oldAcctMasterIdAndIdMap = new HashMap<>(1024);
        // Ids come from the context's old account ids. If two of those ids share a master id, the
        // row read last overwrites the earlier one.
        try(DataSet acctSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview", "id,masterid", new QFilter[]{new QFilter("id", "in", context.getOldAccountIds())}, null)) {
            for (Row row : acctSet) {
                oldAcctMasterIdAndIdMap.put(row.getLong("masterid"), row.getLong("id"));
            }
        }
        return oldAcctMasterIdAndIdMap;
    }

    /**
     * 从结果中移除期初初始化状态已经存在的科目
     *
     * @param context
     * @param orgId
     * @param bookTypeId
     * @param newAcctAndInitPeriodMap
     */
    private void removeExistsStateAccount(SingleAccountRefContext context, Long orgId, Long bookTypeId, Map<Long, Long> newAcctAndInitPeriodMap) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        // Checks the new account table, so only states that already exist for the new accounts are
        // excluded.
        QFilter acctTblFilter = new QFilter("accounttable", "=", context.getAcctTblRef().getNewAccountTableId());
        QFilter accountFilter = new QFilter("account", "in", newAcctAndInitPeriodMap.keySet());

        try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_reci_init_state", "account", new QFilter[]{orgFilter, bookTypeFilter, acctTblFilter, accountFilter}, null)) {
            for (Row row : dSet) {
                // Removing these entries leaves existing state records unchanged, because
                // saveInitState only writes what stays in the map.
                newAcctAndInitPeriodMap.remove(row.getLong("account"));
            }
        }
    }

}
