/*
 * Turns each final-processing scheme in the operation into vouchers and saves them through the
 * voucher "save" operation, then stores the scheme-to-voucher relations. For each scheme,
 * beginOperationTransaction calls initField, then constructVoucher, then the save, then updateSeq,
 * then a progress step. Subclasses keep per-scheme state that initField sets and constructVoucher
 * reads, so the two must run in that order. The ids of all vouchers saved so far build up across
 * schemes and are rewritten into the operate option after each save. A runtime failure runs
 * deleteDirtyEntryRows before it is rethrown. The progress end hook runs on success and on failure
 * alike. The protected helpers cover balance queries, account lookup, expire dates and a
 * distributed progress cache.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.finalprocess.info.GenerateVoucherReslutInfo;
import kd.fi.gl.util.GLUtil;

/**
 * 期末处理方案生成凭证的操作插件基类：逐个方案构造凭证，以系统凭证保存（凭证保存操作），失败时清理已分批写入的分录
 */
public abstract class AbstractFinalProcessingOperateService extends AbstractOperationServicePlugIn {

    /**
     * Set from getOption() at the start of beginOperationTransaction, so it is null before then.
     * Subclasses may read or write it from initField onwards.
     */
    protected OperateOption operateOption;

    /**
     * Grows across every scheme of one run and is never cleared. Each serialized copy therefore
     * holds all vouchers saved so far, not only the current scheme's.
     */
    private final List<Object> savedVoucherIds = new ArrayList<>();

    /**
     * Reads the scheme before its vouchers are built.
     */
    public abstract void initField(DynamicObject dataEntity);

    /**
     * Builds the vouchers for the scheme last passed to initField. An empty list means the scheme
     * produces nothing to save.
     */
    public abstract List<VoucherInfo> constructVoucher();

    /**
     * The scheme entity (ending process type).
     */
    public abstract String getEndingProcessType();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        this.operateOption = getOption();
        DynamicObject[] schemes = e.getDataEntities();
        // The count goes up only after a scheme's vouchers are saved and renumbered. With 3
        // schemes and a failure on the second, progress reaches 1 and then ends.
        cacheSchemeProgressBegin(schemes.length);
        int complete = 0;
        try {
            for (DynamicObject scheme : schemes) {
                initField(scheme);
                List<VoucherInfo> vouchers = constructVoucher();
                saveVouchers(scheme, vouchers);
                updateSeq(vouchers);
                cacheSchemeProgressRuuning(++complete);
            }
        } catch (RuntimeException ex) {
            deleteDirtyEntryRows();
            throw ex;
        } finally {
            // Runs on both the normal path and the exception path, so the progress hooks are
            // always closed.
            cacheSchemeProgressEnd();
        }
    }

    private void saveVouchers(DynamicObject scheme, List<VoucherInfo> vouchers) {
        List<DynamicObject> dyns = new ArrayList<>(vouchers.size());
        vouchers.forEach(v -> dyns.add(v.toDynamicObject()));
        // With no vouchers there is no save call and no relation rows, and the option keeps its
        // previous id list.
        if (dyns.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        // The "sysvoucher" variable applies only to this save's own option, not to the operation's
        // operateOption.
        option.setVariableValue("sysvoucher", "true");
        OperationResult result = OperationServiceHelper.executeOperate("save", "gl_voucher", dyns.toArray(new DynamicObject[0]), option);
        if (!result.isSuccess()) {
            // Joins the top-level message, or "" when it is null, with each error or validation
            // message on its own line. Example: "save failed\nentry 1 ...\nentry 2 ...".
            StringBuilder msg = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                msg.append('\n').append(info.getMessage());
            }
            // Thrown inside the scheme loop, so the catch in beginOperationTransaction cleans up
            // dirty rows and the later schemes are not processed.
            throw new KDBizException(msg.toString());
        }
        // The scheme's voucher relations, and the ids of the vouchers saved so far, which the forms read back.
        List<DynamicObject> relations = new GenerateVoucherReslutInfo(Collections.singletonMap(scheme, vouchers), result).getVoucherRelationDyns();
        // When there are no relation rows, only the ids below are recorded.
        if (relations != null) {
            SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        }
        savedVoucherIds.addAll(result.getSuccessPkIds());
        // The whole list is re-serialized to Base64 on every save, so later schemes overwrite the
        // value with a longer list.
        operateOption.setVariableValue("FinalProcessingVouchers", SerializationUtils.serializeToBase64(savedVoucherIds));
    }

    /**
     * Adds the voucher to the list to save when it has entries (or part of them was saved already).
     */
    protected void preSaveVoucher(List<VoucherInfo> voucherInfos, VoucherInfo voucherInfo) {
        // An empty voucher is still kept in big-entry mode, because some of its entries may
        // already have been written in earlier batches.
        if (!voucherInfo.getEntries().isEmpty() || voucherInfo.isBigEntryMode()) {
            voucherInfos.add(voucherInfo);
        }
    }

    /**
     * The balances of the book at the period holding the date.
     */
    protected DataSet getBalance(AccountBookInfo bookInfo, String selectField, QueryParam queryParam, Date date) {
        // The period is found from the date under the book's period type. Its id is passed below
        // as both the start and end period, so the query covers that one period only.
        long periodId = GLUtil.getPeriodByDate(date, bookInfo.getPeriodTypeId()).getLong("id");
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(bookInfo.getOrgId(), bookInfo.getBookTypeId(), periodId);
        return BalanceQueryExecutor.getInstance().getBalance(selectField, new Long[]{bookInfo.getOrgId()}, bookInfo.getBookTypeId(),
                accountTableId, periodId, periodId, queryParam);
    }

    /**
     * The accounts (id, accheck) by id.
     */
    protected Map<Long, DynamicObject> getAccountMap(List<Long> accountIds) {
        // Ids that have no bd_accountview row are simply absent from the map. Callers must handle
        // a null lookup.
        Map<Long, DynamicObject> accounts = new HashMap<>(accountIds.size());
        QueryServiceHelper.query("bd_accountview", "id,accheck", new QFilter("id", "in", accountIds).toArray())
                .forEach(x -> accounts.put(x.getLong("id"), x));
        return accounts;
    }

    /**
     * Entries on reciprocal (accheck) accounts expire on the voucher's booked date.
     */
    protected void setExpireDate(VoucherInfo voucherInfo, Map<Long, DynamicObject> accountMap) {
        for (VoucherEntryInfo entry : voucherInfo.getEntries()) {
            DynamicObject account = accountMap.get(entry.getAccount());
            // Entries whose account is missing from the map, or whose account lacks accheck, keep
            // their expire date unchanged.
            if (account != null && account.getBoolean("accheck")) {
                entry.setExpireDate(voucherInfo.getBookedDate());
            }
        }
    }

    protected void setProgressCache(String key, String value) {
        // Progress values go to the distributed cache of the init module, so any node that reads
        // the same key sees them.
        CacheHelper.getDistributeCache(CacheModule.init).put(key, value);
    }

    protected String getProgressCache(String key) {
        return CacheHelper.getDistributeCache(CacheModule.init).get(key);
    }

    /**
     * The three progress hooks do nothing by default. Subclasses override them, typically with
     * setProgressCache.
     */
    protected void cacheSchemeProgressBegin(int totalScheme) {
    }

    protected void cacheSchemeProgressRuuning(int completeScheme) {
    }

    protected void cacheSchemeProgressEnd() {
    }

    /**
     * Renumbers entries saved in batches; nothing by default.
     */
    protected void updateSeq(List<VoucherInfo> dbVoucherInfos) {
    }

    /**
     * Removes entry rows written in batches by a run that failed; nothing by default.
     */
    protected void deleteDirtyEntryRows() {
    }
}
