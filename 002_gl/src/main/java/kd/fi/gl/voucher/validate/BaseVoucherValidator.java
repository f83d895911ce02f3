/*
 * Base for voucher validators. The state for one run is a message builder, an account cache and
 * the set of period lock keys that could not be taken; init clears all three. validateHandle runs
 * the period and date checks, the header and entry hooks a subclass overrides, and the built-in
 * entry and summary validators. It then reports the collected text as one error on the voucher.
 * doLock takes shared period locks that the caller keeps in a map, and checkPeriodAndBizData later
 * reports any key that was refused. Subclasses supply the batch context and the wrappers for rows,
 * vouchers and entries.
 */
package kd.fi.gl.voucher.validate;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.validate.bigdata.RowWrapper;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.validate.flex.FlexValueValidateService;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.entry.AmountQtyValidator;
import kd.fi.gl.voucher.validate.entry.CashFlowDesignValidator;
import kd.fi.gl.voucher.validate.entry.CashFlowSummaryValidator;
import kd.fi.gl.voucher.validate.entry.CashFlowValidator;
import kd.fi.gl.voucher.validate.entry.ComAssistValidator;
import kd.fi.gl.voucher.validate.entry.IVchEntriesSummaryValidator;
import kd.fi.gl.voucher.validate.entry.IVchEntryValidator;
import kd.fi.gl.wrap.EntryWrapper;

/**
 * 凭证校验器基类：期间锁、期间与日期校验、单头与分录校验流程、科目缓存、错误信息收集
 */
public abstract class BaseVoucherValidator extends AbstractValidator {

    /**
     * Seconds passed with each shared period lock request.
     */
    private static final long LOCK_SECONDS = 600L;
    /**
     * Static, so one instance of each validator serves every validator object; this order is the
     * order in which one entry's messages appear.
     */
    private static final IVchEntryValidator[] ENTRY_VALIDATORS = {new AmountQtyValidator(), new CashFlowValidator(), new ComAssistValidator()};
    private static final IVchEntriesSummaryValidator[] SUMMARY_VALIDATORS = {new CashFlowSummaryValidator(), new CashFlowDesignValidator()};

    /**
     * Collects the error messages of the voucher being validated.
     */
    public static class MsgBuilder {
        private final StringBuilder errorMsg = new StringBuilder();

        public void appendErrorMsg(String msg) {
            // Drops null and empty messages, and ends each kept one with a newline; for example,
            // "a" then "b" give a, newline, b, newline.
            if (msg != null && !msg.isEmpty()) {
                errorMsg.append(msg).append('\n');
            }
        }

        /**
         * Same as appendErrorMsg; a separate entry point for entry-level messages.
         */
        public void appendEntryMsg(String msg) {
            appendErrorMsg(msg);
        }

        /**
         * Returns the live builder rather than a copy, so callers see, and can change, the
         * collected text.
         */
        public StringBuilder getErrorMsg() {
            return errorMsg;
        }

        public void clear() {
            errorMsg.setLength(0);
        }
    }

    /**
     * Formats entry messages as "第n行分录（科目number）：message".
     */
    public static class MsgFormatter {
        /**
         * Fills the localized pattern with the sequence, the account number (empty when null) and
         * the message; for example, seq 3, account A1 and message X give 第3行分录（科目A1）：X.
         */
        public String createEntryErrorMsg(int seq, String accountNumber, String msg) {
            return String.format(ResManager.loadKDString("第%1$s行分录（科目%2$s）：%3$s", "BaseVoucherValidator_0",
                    GLApp.instance.oppluginModule()), seq, accountNumber == null ? "" : accountNumber, msg);
        }
    }

    /**
     * Accounts by id; an account not yet read is loaded on first get.
     */
    private static class AccountCache extends HashMap<Long, AccountWrapper> {
        private static final long serialVersionUID = 1L;

        @Override
        public AccountWrapper get(Object key) {
            // A null key returns null and caches nothing.
            if (key == null) {
                return null;
            }
            // Loads from the platform cache on a miss. computeIfAbsent stores nothing when the
            // function returns null, so a missing account is looked up again on the next get.
            // containsKey is not overridden and sees only accounts already held.
            return computeIfAbsent((Long) key, id -> {
                DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(id, EntityMetadataCache.getDataEntityType("bd_accountview"));
                return account == null ? null : new AccountWrapper(account);
            });
        }
    }

    private final MsgBuilder msgBuilder = new MsgBuilder();
    private final MsgFormatter msgFormatter = new MsgFormatter();
    private final AccountCache accCache = new AccountCache();
    /**
     * Keys of period locks refused during this run; doLock does not request them again, and
     * checkPeriodAndBizData reports them.
     */
    private final Set<String> failedLocks = new HashSet<>(2);
    /**
     * Created on the first getFlexValueValidateService call and kept across init.
     */
    private FlexValueValidateService flexValueValidateService;

    /**
     * Resets the state of one run; the flex value service stays.
     */
    protected void init() {
        msgBuilder.clear();
        accCache.clear();
        failedLocks.clear();
    }

    public MsgBuilder getMsgBuilder() {
        return msgBuilder;
    }

    public MsgFormatter getMsgFormtter() {
        return msgFormatter;
    }

    /**
     * Exposes the cache as a plain Map; get on it still loads misses.
     */
    public Map<Long, AccountWrapper> getAccCache() {
        return accCache;
    }

    public FlexValueValidateService getFlexValueValidateService() {
        if (flexValueValidateService == null) {
            flexValueValidateService = new FlexValueValidateService();
        }
        return flexValueValidateService;
    }

    /**
     * For example, org 1, book type 2 and period 3 give gl_voucher_period_1_2_3; a null id appears
     * as the text null.
     */
    private static String lockKey(long orgId, Long bookTypeId, Long periodId) {
        return String.join("_", "gl_voucher_period", String.valueOf(orgId), String.valueOf(bookTypeId), String.valueOf(periodId));
    }

    /**
     * Takes the shared lock of the voucher's org, book type and period (once per key; the caller
     * releases the locks in the map); a period held exclusively (e.g. being closed) is recorded and
     * reported by checkPeriodAndBizData.
     */
    protected void doLock(long orgId, Long bookTypeId, Long periodId, Map<String, IShareLock> locks) {
        String key = lockKey(orgId, bookTypeId, periodId);
        // Returns without locking when there is no map to hold locks, when the key is already in
        // the map, or when it was refused before; so with one map, a key is requested at most once
        // until init.
        if (locks == null || locks.containsKey(key) || failedLocks.contains(key)) {
            return;
        }
        IShareLock lock = IShareLock.create();
        // A granted lock goes into the caller's map to be released later; a refused one is only
        // recorded, and validation goes on.
        if (lock.requireLock(key, true, LOCK_SECONDS)) {
            locks.put(key, lock);
        } else {
            failedLocks.add(key);
        }
    }

    /**
     * Whether the operation edits the voucher (save, submit), so its in-memory entries count.
     */
    protected boolean editAction() {
        // A null or empty operation key also counts as an edit.
        String key = getOperateKey();
        return key == null || key.isEmpty() || "save".equals(key) || "submit".equals(key);
    }

    /**
     * Reads the accounts of the stored vouchers' entries into the account cache.
     */
    protected void preReadAccount(Set<Long> voucherIds) {
        Set<Long> accountIds = new HashSet<>();
        // One row per stored entry. Keeps account ids that are non-null, non-zero and not cached
        // yet; containsKey does not trigger a load.
        for (Row row : QueryServiceHelper.queryDataSet(getClass().getName() + "#preReadAccount", "gl_voucher", "entries.account account",
                new QFilter("id", "in", voucherIds).toArray(), null)) {
            Long accountId = row.getLong("account");
            if (accountId != null && accountId != 0L && !accCache.containsKey(accountId)) {
                accountIds.add(accountId);
            }
        }
        if (!accountIds.isEmpty()) {
            // Loads the missing accounts in one batch and caches them, so later gets need no
            // single loads.
            for (DynamicObject account : BusinessDataServiceHelper.load(accountIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"))) {
                accCache.put(account.getLong("id"), new AccountWrapper(account));
            }
        }
    }

    /**
     * The voucher's period must be open and not locked by closing; the booked date must lie in
     * the period; the business date must be entered.
     */
    protected void checkPeriodAndBizData(DynamicObject v) {
        // With the ignore-period option, every check here is skipped, including the business date.
        if (new VoucherOption(getOption()).isIgnorePeriod()) {
            return;
        }
        long orgId = v.getLong("org_id");
        long bookTypeId = v.getLong("booktype_id");
        long periodId = v.getLong("period_id");
        // Builds the key the same way doLock does, so a refused lock on this voucher's period
        // produces the message.
        if (failedLocks.contains(lockKey(orgId, bookTypeId, periodId))) {
            msgBuilder.appendErrorMsg(ResManager.loadKDString("凭证所在期间正在结账，请稍后再试。", "BaseVoucherValidator_1", GLApp.instance.oppluginModule()));
        }
        // A period id of 0 skips the closed-period check.
        if (periodId != 0L && GLUtil.isClosePeriod(orgId, bookTypeId, periodId)) {
            msgBuilder.appendErrorMsg(ResManager.loadKDString("凭证所在期间已结账。", "BaseVoucherValidator_2", GLApp.instance.oppluginModule()));
        }
        DynamicObject period = v.getDynamicObject("period");
        Date bookedDate = v.getDate("bookeddate");
        // Widens the range to the start of the first day and the end of the last day, so any time
        // on those days passes. A missing period, booked date or either period bound skips the
        // check.
        if (period != null && bookedDate != null && period.getDate("begindate") != null && period.getDate("enddate") != null
                && (bookedDate.before(DateUtil.makeDateOnDayStrart(period.getDate("begindate")))
                || bookedDate.after(DateUtil.makeDateOnDayEnd(period.getDate("enddate"))))) {
            msgBuilder.appendErrorMsg(ResManager.loadKDString("记账日期不在凭证期间内。", "BaseVoucherValidator_3", GLApp.instance.oppluginModule()));
        }
        // Only checks that the business date is present, not its range.
        if (v.getDate("bizdate") == null) {
            msgBuilder.appendErrorMsg(ResManager.loadKDString("业务日期不能为空。", "BaseVoucherValidator_4", GLApp.instance.oppluginModule()));
        }
    }

    /**
     * Header checks of one voucher; statusMap holds the stored status by voucher id.
     */
    protected void baseValidate(DynamicObject v, Map<Long, String> statusMap) {
    }

    /**
     * Entry checks of one voucher held in memory.
     */
    public void entryValidate(ExtendedDataEntity dataEntity) {
    }

    /**
     * Validates one in-memory voucher: period and dates, header, entries; the messages collected
     * are reported as one error of the voucher.
     */
    protected void validateHandle(ExtendedDataEntity dataEntity, Map<Long, String> statusMap) {
        DynamicObject v = dataEntity.getDataEntity();
        // This order sets the message order: period and dates, header, entry hook, then the
        // built-in validators.
        checkPeriodAndBizData(v);
        baseValidate(v, statusMap);
        entryValidate(dataEntity);
        runEntryValidators(dataEntity);
        // Joins all messages into one error of newline-separated lines. The builder is not cleared
        // here, so anything appended since the last init or clear is included.
        if (msgBuilder.getErrorMsg().length() > 0) {
            addMessage(dataEntity, msgBuilder.getErrorMsg().toString(), ErrorLevel.Error);
        }
    }

    /**
     * Runs the entry validators over each filled entry and the summary validators over the summed
     * entries of an in-memory voucher; only validators whose buildContext gives a VoucherContext.
     */
    private void runEntryValidators(ExtendedDataEntity dataEntity) {
        // A new context is built for each voucher that passes through here.
        Context context = buildContext();
        DynamicObject v = dataEntity.getDataEntity();
        // Skips all built-in validation when the subclass's context is not a VoucherContext or the
        // voucher has no entries collection.
        if (!(context instanceof VoucherContext) || v.getDynamicObjectCollection("entries") == null) {
            return;
        }
        VoucherContext vc = (VoucherContext) context;
        // The casts require the subclass's wrapDataEntity and wrapEntryDyn to return the voucher
        // wrapper types; other types throw ClassCastException.
        VchExtDataEntityWrapper ext = (VchExtDataEntityWrapper) wrapDataEntity(dataEntity);
        // Computes the voucher's cash flow summary once and stores it on the wrapper before any
        // validator runs.
        ext.setVoucherEntriesSummary(CashFlowItemHelper.calculateCashFlowOnVch(v, ext.isLocalSet()));
        for (DynamicObject entry : v.getDynamicObjectCollection("entries")) {
            // Entry validators skip blank lines and entries without an account.
            if (VoucherUtils.isBlankLine(entry) || entry.getDynamicObject("account") == null) {
                continue;
            }
            VchEntryWrapper e = (VchEntryWrapper) wrapEntryDyn(entry);
            for (IVchEntryValidator validator : ENTRY_VALIDATORS) {
                // A validator not enabled for this entry is not run, and ValidateResult.create()
                // is checked instead.
                ValidateResult r = validator.isEnable(ext, e, vc) ? validator.validate(ext, e, vc) : ValidateResult.create();
                if (!r.isSuccess()) {
                    // Each failure becomes its own line, starting with the entry's seq and account
                    // number, so one entry can add several lines.
                    msgBuilder.appendEntryMsg(msgFormatter.createEntryErrorMsg(entry.getInt("seq"), entry.getString("account.number"), r.getErrorMsg()));
                }
            }
        }
        for (IVchEntriesSummaryValidator validator : SUMMARY_VALIDATORS) {
            // Summary messages get no entry prefix; a null or empty message adds nothing.
            if (validator.isEnable(ext, vc)) {
                msgBuilder.appendErrorMsg(validator.validate(ext, vc).getErrorMsg());
            }
        }
    }

    /**
     * The batch context for data set based validation.
     */
    public abstract Context buildContext();

    /**
     * The select of the voucher entry data set read for stored vouchers.
     */
    public abstract String getDataSetSelect();

    public abstract RowWrapper wrapRow(Row row);

    /**
     * Must return a VchExtDataEntityWrapper for runEntryValidators to work.
     */
    public abstract ExtDataEntityWrapper wrapDataEntity(ExtendedDataEntity extendedDataEntity);

    /**
     * Must return a VchEntryWrapper for the entry validators to run.
     */
    public abstract EntryWrapper wrapEntryDyn(DynamicObject entryDyn);
}
