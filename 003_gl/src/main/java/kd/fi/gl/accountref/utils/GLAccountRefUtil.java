/*
 * Decides which account books of one organization may move from an old account table to a new one
 * (enable) or move back (disable) on a given effective date. Each public method builds an
 * AccountBookCheckResult inside ThreadCache.get, under a key from ThreadCacheKey made of the org,
 * the date and the old account table id. Each queries gl_accountbook and gl_book_version through
 * QFBuilder filters and runs per-book checks that add readable messages. Books are kept only while
 * the shared result is still successful; after any failure the book list is emptied, so callers
 * then get messages but no books.
 */
package kd.fi.gl.accountref.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.constant.AccountBook;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SystemParamHelper;

public class GLAccountRefUtil {

    private GLAccountRefUtil() {
    }

    /**
     * Checks every book of the org that still uses the old account table. A book passes when its
     * enable period exists, has no version record, and, for business-unit books, also passes the
     * adjustment-period, voucher and reciprocal-initialization checks. When everything passes,
     * books that already switched to the new table on this date and still sit in their enable
     * period are appended as well.
     */
    public static AccountBookCheckResult getEnableableAccountBook(long orgId, Date enableDate, AccountTableRef accountTableRef) {
        long oldAccountTableId = accountTableRef.getOldAccountTableId();
        // The lambda builds the result for this key; the cast is needed because ThreadCache.get
        // returns a general type.
        return (AccountBookCheckResult) ThreadCache.get(ThreadCacheKey.getEnableableAccountBookKey(orgId, enableDate, oldAccountTableId), () -> {
            AccountBookCheckResult accountBookCheckResult = new AccountBookCheckResult();
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("org", "=", orgId);
            qfBuilder.add("accounttable", "=", oldAccountTableId);
            // Only books whose accounttable equals the old table are candidates; "org.name" and
            // "bookstype.name" are read later for messages.
            DynamicObject[] accountBooks = getBusinessDataDO("gl_accountbook", qfBuilder.toArray(), "org", "curperiod", "bookstype",
                    "accounttable", "isbizunit", "periodtype");
            for (DynamicObject accountBook : accountBooks) {
                long bookTypeId = accountBook.getLong("bookstype_id");

                if (accountBook.getBoolean("isbizunit")) {
                    // 校验必须基于调整期生效
                    long curPeriodId = accountBook.getLong(GLField.id_("curperiod"));
                    // A blank string means the period passed; any text is the reason for failure
                    // and is placed after the org and book type prefix.
                    String errorMsg = isTheYearLastAdjustPeriod(curPeriodId, enableDate);
                    if (StringUtils.isNotBlank(errorMsg)) {
                        accountBookCheckResult.addErrorMsg(
                                String.format(ResManager.loadKDString("组织-%1$s账簿类型-%2$s：%3$s", "GLAccountRefUtil_0", "fi-gl-common"),
                                        accountBook.getString("org.name"), accountBook.getString("bookstype.name"), errorMsg));
                        // No continue here, so the remaining checks still run and can add more
                        // messages for the same book.
                        accountBookCheckResult.setSuccess(false);
                    }
                }

                // The enable period is looked up from the date and the book's own period type;
                // different period types can map the same date to different periods.
                DynamicObject periodDO = GLUtil.getPeriodByDate(enableDate, accountBook.getLong("periodtype_id"));
                // Without an enable period the later queries have no period id to filter on, so
                // the book is skipped after recording the error.
                if (Objects.isNull(periodDO)) {
                    accountBookCheckResult.addErrorMsg(
                            String.format(ResManager.loadKDString("组织-%1$s账簿类型-%2$s：%3$s", "GLAccountRefUtil_0", "fi-gl-common"),
                                    accountBook.getString("org.name"), accountBook.getString("bookstype.name"),
                                    ResManager.loadKDString("启用日期对应的期间不存在", "GLAccountRefUtil_1", "fi-gl-common")));
                    accountBookCheckResult.setSuccess(false);
                    continue;
                }
                long enablePeriod = periodDO.getLong("id");

                // 校验要启用的版本，启用期间不能有版本记录
                qfBuilder.clear();
                qfBuilder.add("org", "=", orgId);
                qfBuilder.add("booktype", "=", bookTypeId);
                qfBuilder.add("enableperiod", "=", enablePeriod);
                // Any existing version record for this org, book type and enable period blocks
                // enabling again in that period.
                if (QueryServiceHelper.exists("gl_book_version", qfBuilder.toArray())) {
                    accountBookCheckResult.addErrorMsg(String.format(ResManager.loadKDString("组织-%1$s账簿类型-%2$s：%3$s", GLAccountRefUtil.class.getSimpleName() + "_0", "fi-gl-common"),
                            accountBook.getString("org.name"), accountBook.getString("bookstype.name"),
                            ResManager.loadKDString("启用日期对应的期间存在版本化记录", GLAccountRefUtil.class.getSimpleName() + "_2", "fi-gl-common")));
                    accountBookCheckResult.setSuccess(false);
                    continue;
                }

                if (accountBook.getBoolean("isbizunit")) {
                    // 启用期间及以后期间是否存在使用源科目的凭证
                    qfBuilder.clear();
                    qfBuilder.add("org", "=", orgId);
                    qfBuilder.add("booktype", "=", bookTypeId);
                    // Filters on voucher entries that post to any account of the old table.
                    qfBuilder.add("entries.account", "in", accountTableRef.getOldAccountIdSet());
                    qfBuilder.add("period", ">=", enablePeriod);
                    // With the org parameter accversionupdatevoucher set to true, existing
                    // vouchers do not block enabling; it defaults to false when unset.
                    boolean autoUpdateFutureVoucher = SystemParamHelper.getBooleanParam("accversionupdatevoucher", orgId, false);
                    if (!autoUpdateFutureVoucher && VoucherQueryUtils.exists(qfBuilder.toArray())) {
                        accountBookCheckResult.addErrorMsg(
                                String.format(ResManager.loadKDString("组织-%1$s账簿类型-%2$s：%3$s", "GLAccountRefUtil_0", "fi-gl-common"),
                                        accountBook.getString("org.name"), accountBook.getString("bookstype.name"),
                                        ResManager.loadKDString("在启用期间及以后期间存在使用源科目的凭证。", "GLAccountRefUtil_3", "fi-gl-common")));
                        accountBookCheckResult.setSuccess(false);
                    }

                    // 启用期间必须已结束往来初始化
                    boolean isACEndInit = ReciprocalUtils.isEndInit(orgId, bookTypeId, enablePeriod);
                    if (!isACEndInit) {
                        accountBookCheckResult.addErrorMsg(
                                String.format(ResManager.loadKDString("组织-%1$s账簿类型-%2$s：%3$s", "GLAccountRefUtil_0", "fi-gl-common"),
                                        accountBook.getString("org.name"), accountBook.getString("bookstype.name"),
                                        ResManager.loadKDString("在启用期间还未结束往来初始化。", "GLAccountRefUtil_4", "fi-gl-common")));
                        accountBookCheckResult.setSuccess(false);
                    }
                }
                // This tests the shared, cumulative result, not just this book: once any earlier
                // book failed, no later book is added, even one that passed every check.
                if (accountBookCheckResult.getCheckResult().isSuccess()) {
                    accountBookCheckResult.addBook(new AccountBookInfo(accountBook.getLong("id")));
                }
            }

            // On failure the list is emptied so a caller cannot act on part of the books.
            if(!accountBookCheckResult.getCheckResult().isSuccess()) {
                accountBookCheckResult.getBooks().clear();
            } else {
                // 加入已启用该科目表版本且当前期间为启用期间的账簿
                qfBuilder.clear();
                qfBuilder.add("org", "=", orgId);
                qfBuilder.add("oldaccttab", "=", oldAccountTableId);
                qfBuilder.add("accounttable", "=", accountTableRef.getNewAccountTableId());
                qfBuilder.add("enabledate", "=", enableDate);
                qfBuilder.add("disabledate", "=", GLUtil.getEndDate());
                DynamicObject[] accountTableRefRecordDOs = getBusinessDataDO("gl_book_version", qfBuilder.toArray(), "booktype",
                        "enableperiod");
                for (DynamicObject recordDO : accountTableRefRecordDOs) {
                    qfBuilder.clear();
                    qfBuilder.add("org", "=", orgId);
                    qfBuilder.add("bookstype", "=", recordDO.getLong("booktype_id"));
                    qfBuilder.add("curperiod", "=", recordDO.getLong("enableperiod_id"));
                    // A limit of 1 returns at most one id; the book counts only while its current
                    // period is still the version's enable period.
                    List<Object> bookIds = QueryServiceHelper.queryPrimaryKeys("gl_accountbook", qfBuilder.toArray(), null, 1);
                    if(!bookIds.isEmpty()) {
                        accountBookCheckResult.addBook(new AccountBookInfo(Long.parseLong(bookIds.get(0).toString())));
                    }
                }
            }

            return accountBookCheckResult;
        });
    }

    /**
     * Checks books that already moved off the old table on the given date and may be switched
     * back. A book passes when its version record is still the latest, its table is still that
     * record's target and, for business-unit books, it is still in the enable period with no
     * blocking vouchers. When all pass, business-unit books still on the old table that were never
     * replaced are appended.
     */
    public static AccountBookCheckResult getDisableableAccountBook(long orgId, Date enableDate, AccountTableRef accountTableRef) {
        long oldAccountTableId = accountTableRef.getOldAccountTableId();
        return (AccountBookCheckResult) ThreadCache.get(ThreadCacheKey.getDisableableAccountBookKey(orgId, enableDate, oldAccountTableId),
                () -> {
                    AccountBookCheckResult accountBookCheckResult = new AccountBookCheckResult();
                    // 获取所有被替换的账簿
                    QFBuilder qfBuilder = new QFBuilder();
                    qfBuilder.add("org", "=", orgId);
                    qfBuilder.add("oldaccttab", "=", oldAccountTableId);
                    // Records whose target table equals the old table changed nothing and are left
                    // out.
                    qfBuilder.add("accounttable", "!=", oldAccountTableId);
                    // 生效日期
                    qfBuilder.add("enabledate", "=", enableDate);
                    DynamicObject[] accountTableRefRecordDOs = getBusinessDataDO("gl_book_version", qfBuilder.toArray(), "oldaccttab",
                            "oldyearacct", "accounttable", "booktype", "enableperiod", "enabledate", "disabledate");

                    // One book type per version record; the list feeds an "in" filter on the org's
                    // books.
                    List<Long> bookTypeIds = Stream.of(accountTableRefRecordDOs)
                            .map(x -> x.getLong("booktype_id"))
                            .collect(Collectors.toList());
                    qfBuilder.clear();
                    qfBuilder.add("org", "=", orgId);
                    qfBuilder.add("bookstype", "in", bookTypeIds);
                    DynamicObject[] accountBooks = getBusinessDataDO("gl_accountbook", qfBuilder.toArray(),
                            "org", "curperiod", "bookstype", "accounttable", "isbizunit");
                    // Books are keyed by book type, so at most one book per book type is expected
                    // in the org; Collectors.toMap throws IllegalStateException on a duplicate
                    // key.
                    Map<Long, DynamicObject> allBookDOs = Stream.of(accountBooks)
                            .collect(Collectors.toMap(x -> x.getLong("bookstype_id"), x -> x));
                    for (DynamicObject accountTableRefRecordDO : accountTableRefRecordDOs) {
                        long bookTypeId = accountTableRefRecordDO.getLong("booktype_id");
                        DynamicObject accountBookDO = allBookDOs.get(bookTypeId);
                        // A missing book adds a message but leaves the success flag as it is, so
                        // this case alone does not empty the book list.
                        if (Objects.isNull(accountBookDO)) {
                            accountBookCheckResult.addErrorMsg(
                                    String.format(ResManager.loadKDString("组织ID:%1$s,账簿类型ID:%2$s对应的账簿存在科目表版本化，但是账簿已经丢失",
                                            "GLAccountRefUtil_5", "fi-gl-common"),
                                            orgId, bookTypeId));
                            continue;
                        }
                        // A disabledate other than GLUtil.getEndDate() means the record was closed
                        // by a later version, so undoing this one is refused.
                        if (GLUtil.getEndDate().compareTo(accountTableRefRecordDO.getDate("disabledate")) != 0) {
                            accountBookCheckResult.addErrorMsg(
                                    String.format(ResManager.loadKDString("组织-%1$s账簿类型-%2$s：启用该目标科目表后，账簿的科目表或本年利润科目已经再次发生过版本化",
                                            "GLAccountRefUtil_6", "fi-gl-common"),
                                            accountBookDO.getString("org.name"), accountBookDO.getString("bookstype.name")));
                            accountBookCheckResult.setSuccess(false);
                            continue;
                        }

                        // 所有被替换的要求科目表是目标科目表
                        long curAccountTableId = accountBookDO.getLong(AccountBook.id_("accounttable"));
                        long newAccountTableId = accountTableRefRecordDO.getLong("accounttable_id");
                        // Example: if the record's target is table 200 but the book now uses 300,
                        // the book has since moved again and fails.
                        if (curAccountTableId != newAccountTableId) {
                            accountBookCheckResult.addErrorMsg(
                                    String.format(ResManager.loadKDString("组织-%1$s账簿类型-%2$s：当前科目表并不是原先启用的目标科目表", "GLAccountRefUtil_7",
                                            "fi-gl-common"), accountBookDO.getString("org.name"), accountBookDO.getString("bookstype.name")));
                            accountBookCheckResult.setSuccess(false);
                            continue;
                        }

                        // 业务单元账簿还要检查当前期间及使用目标科目的凭证
                        if (accountBookDO.getBoolean("isbizunit")) {
                            // 1、当前期间是否启用期间
                            long curPeriodId = accountBookDO.getLong(AccountBook.id_("curperiod"));
                            long enablePeriodId = accountTableRefRecordDO.getLong("enableperiod_id");
                            // Undoing is allowed only while the business-unit book is still in the
                            // period where the version took effect.
                            if (curPeriodId != enablePeriodId) {
                                accountBookCheckResult.addErrorMsg(
                                        String.format(ResManager.loadKDString("组织-%1$s账簿类型-%2$s：当前期间不是启用期间", "GLAccountRefUtil_8",
                                                "fi-gl-common"), accountBookDO.getString("org.name"), accountBookDO.getString("bookstype.name")));
                                accountBookCheckResult.setSuccess(false);
                                continue;
                            }

                            // 2、存在使用目标科目的凭证
                            qfBuilder.clear();
                            qfBuilder.add("org", "=", orgId);
                            qfBuilder.add("booktype", "=", accountBookDO.getLong("bookstype_id"));
                            qfBuilder.add("period", ">=", enablePeriodId);
                            // Here the check is on the new table's accounts, the reverse of the
                            // enable check, which looks at the old table's accounts.
                            qfBuilder.add("entries.account", "in", accountTableRef.getNewAccountIdSet());
                            boolean autoUpdateFutureVoucher = SystemParamHelper.getBooleanParam("accversionupdatevoucher", orgId, false);
                            if (!autoUpdateFutureVoucher && VoucherQueryUtils.exists(qfBuilder.toArray())) {
                                accountBookCheckResult.addErrorMsg(
                                        String.format(ResManager.loadKDString("组织-%1$s账簿类型-%2$s：%3$s", "GLAccountRefUtil_0", "fi-gl-common"),
                                                accountBookDO.getString("org.name"), accountBookDO.getString("bookstype.name"),
                                                ResManager.loadKDString("在启用期间及以后期间存在使用目标科目的凭证。", "GLAccountRefUtil_9",
                                                        "fi-gl-common")));
                                accountBookCheckResult.setSuccess(false);
                                continue;
                            }
                        }
                        // Cumulative like the enable check: after one failure, later books are no
                        // longer collected.
                        if (accountBookCheckResult.getCheckResult().isSuccess()) {
                            accountBookCheckResult.addBook(new AccountBookInfo(accountBookDO.getLong("id")));
                        }
                    }

                    if(!accountBookCheckResult.getCheckResult().isSuccess()) {
                        accountBookCheckResult.getBooks().clear();
                    } else {
                        // 加入仍使用原科目表且未被替换的业务单元账簿
                        qfBuilder.clear();
                        qfBuilder.add("org", "=", orgId);
                        qfBuilder.add("accounttable", "=", oldAccountTableId);
                        // Excludes every book type that has a book among the replaced ones,
                        // leaving only business-unit books that stayed on the old table.
                        qfBuilder.add("bookstype", "not in", allBookDOs.keySet());
                        qfBuilder.add("isbizunit", "=", true);
                        // Only the id field is loaded, since only the id goes into
                        // AccountBookInfo.
                        DynamicObject[] doneBooks = getBusinessDataDO("gl_accountbook", qfBuilder.toArray(), "id");
                        for(DynamicObject doneBook : doneBooks) {
                            accountBookCheckResult.addBook(new AccountBookInfo(doneBook.getLong("id")));
                        }
                    }
                    return accountBookCheckResult;
                });
    }

    // 校验启用日期在当前期间内且当前期间是本年最后一期调整期，通过时返回空串
    private static String isTheYearLastAdjustPeriod(long periodId, Date date) {
        DynamicObject periodDO = getPeriodDO(periodId, "periodtype", "periodyear", "periodnumber", "isadjustperiod", "begindate",
                "enddate");
        // A current period id that matches no bd_period row is reported as its own error.
        if (null == periodDO) {
            return ResManager.loadKDString("账簿当前期间不存在", "GLAccountRefUtil_10", "fi-gl-common");
        }
        // The current period covers begindate inclusive and enddate exclusive: a date equal to
        // enddate fails, as does one before begindate.
        if (periodDO.getDate("begindate").compareTo(date) > 0 || periodDO.getDate("enddate").compareTo(date) <= 0) {
            return ResManager.loadKDString("启用日期不在当前期间范围内", "GLAccountRefUtil_11", "fi-gl-common");
        }
        // A period not flagged as adjustment fails at once, before the later-period query runs.
        if (!periodDO.getBoolean("isadjustperiod")) {
            return ResManager.loadKDString("当前期间不是最后一期调整期", "GLAccountRefUtil_12", "fi-gl-common");
        }
        // Any period of the same type and year with a higher number means this adjustment period
        // is not the year's last; for example, current number 13 fails if period 14 exists.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("periodtype", "=", periodDO.getLong("periodtype_id"));
        qfBuilder.add("periodyear", "=", periodDO.getLong("periodyear"));
        qfBuilder.add("periodnumber", ">", periodDO.getInt("periodnumber"));
        if (QueryServiceHelper.exists("bd_period", qfBuilder.toArray())) {
            return ResManager.loadKDString("当前期间不是最后一期调整期", "GLAccountRefUtil_12", "fi-gl-common");
        }
        // The empty string is the pass signal that the caller tests with isNotBlank.
        return "";
    }

    /**
     * Returns null when no period has this id, which the caller turns into an error message.
     */
    private static DynamicObject getPeriodDO(long periodId, String... fields) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", periodId);
        return getSingleBusinessDataDO("bd_period", qfBuilder.toArray(), fields);
    }

    /**
     * With varargs, fields is null only when a caller passes null explicitly; that branch loads
     * the whole entity by the first matching primary key, and the other loads only the listed
     * fields, joined by commas.
     */
    private static DynamicObject getSingleBusinessDataDO(String entityName, QFilter[] filters, String... fields) {
        if (null == fields) {
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, 1);
            return primaryKeys.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(primaryKeys.get(0), entityName);
        } else {
            return BusinessDataServiceHelper.loadSingle(entityName, String.join(",", fields), filters);
        }
    }

    /**
     * The null-fields branch returns null, not an empty array, when nothing matches; every call in
     * this class passes field names and takes the other branch, which the for-each loops here can
     * iterate over.
     */
    private static DynamicObject[] getBusinessDataDO(String entityName, QFilter[] filters, String... fields) {
        if (null == fields) {
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);
            return primaryKeys.isEmpty() ? null : BusinessDataServiceHelper.load(primaryKeys.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        } else {
            return BusinessDataServiceHelper.load(entityName, String.join(",", fields), filters);
        }
    }

    /**
     * Pairs the books that passed with one CheckResult that gathers the success flag and every
     * error message.
     */
    public static class AccountBookCheckResult {
        /**
         * getBooks returns this list itself, so clearing the returned list, as both checks do on
         * failure, empties the result.
         */
        private List<AccountBookInfo> books = new ArrayList<>(10);
        private CheckResult checkResult = new CheckResult();

        public final void addBook(AccountBookInfo book) {
            books.add(book);
        }

        /**
         * Messages are joined with newlines; for example, adding "A" and then "B" leaves the
         * message "A\nB".
         */
        public final void addErrorMsg(String msg) {
            if (StringUtils.isBlank(checkResult.getMessage())) {
                checkResult.setMessage(msg);
            } else {
                StringBuilder sb = new StringBuilder(checkResult.getMessage());
                sb.append("\n");
                sb.append(msg);
                checkResult.setMessage(sb.toString());
            }
        }

        /**
         * The flag is only passed on to the CheckResult; nothing in this class sets it back to
         * true after a failure.
         */
        public final void setSuccess(boolean isSuccess) {
            this.checkResult.setSuccess(isSuccess);
        }

        public final List<AccountBookInfo> getBooks() {
            return this.books;
        }

        public final CheckResult getCheckResult() {
            return checkResult;
        }
    }
}
