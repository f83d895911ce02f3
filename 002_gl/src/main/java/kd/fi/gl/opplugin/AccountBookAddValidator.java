/*
 * Validates account books before they are saved, one entity at a time, adding errors instead of
 * throwing. validate first loads every book's stored budget flag in one query. It then checks each
 * book's cash flow start period against its start and current periods, and checks the related
 * business entries. It checks the license for a budget flag change and locks fields on books that
 * already exist. Last, it generates or checks the book number. Helper methods reread the stored
 * book or related tables, so results depend on data already saved, not on other books in the same
 * batch (except the in-batch number set).
 */
package kd.fi.gl.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.util.AccountBookHelper;
import kd.fi.gl.util.AccountBookUtil;
import kd.fi.gl.util.CashFlowItemHelper;

/**
 * Each branch of validate ends with continue once it has reported an error that makes later checks
 * pointless. validateRelateBizEntry and the field-lock checks only add messages and let processing
 * go on.
 */
public class AccountBookAddValidator extends AbstractValidator {

    /**
     * Fields locked on an existing business-unit book once it is referenced, has ended
     * initialisation, or has initial balance or reciprocal data. Changing any of them is reported,
     * except curperiod, which is silently restored.
     */
    private static final String[] BIZ_CHECK_FIELD = new String[] { "number", "org", "bookstype", "accounttable",
            "basecurrency", "exratetable", "periodtype", "startperiod", "accountingsys", "curperiod" };
    /**
     * Fields locked on an existing business-unit book that is not yet used. It is the smallest of
     * the three lists, so fewer fields are frozen.
     */
    private static final String[] UNBIZ_CHECK_FIELD = new String[] { "accountingsys", "org", "bookstype" };
    /**
     * Fields locked when the stored book is not a business unit. startperiod is locked too in that
     * case.
     */
    private static final String[] NOT_LEAF_ORG_CHECK_FIELD = new String[] { "accountingsys", "org", "bookstype", "startperiod" };
    /**
     * License performing group whose license is required to switch a book's budget flag.
     */
    private static final String BUDGET_GROUP = "PRO_GL_GA";

    @Override
    public void validate() {
        // Collects numbers seen earlier in this batch, so two new books with the same number are
        // caught even though neither is stored yet.
        Set<String> numberSet = new HashSet<>(dataEntities.length);
        // Stored budget flag by book id; books without a stored row (new books) are absent and
        // default to false below.
        Map<Long, Boolean> bookIdToBudgetMap = getBookIdToBudget();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String number = dataEntity.getString("number");
            boolean isAdd = true;
            Object id = dataEntity.get("id");
            DynamicObject accountBook = extendedDataEntity.getDataEntity();
            // Period values are compared as id longs, so a larger id is treated as a later period
            // and 0 means unset.
            long cashflowInitPeriod = accountBook.getLong(GLField.id_("cashinitperiod"));
            long curPeriod = accountBook.getLong(GLField.id_("curperiod"));
            long startperiod = accountBook.getLong(GLField.id_("startperiod"));
            // A cash flow start period requires a current period; without one, no later check is
            // meaningful for this book.
            if (curPeriod == 0 && cashflowInitPeriod != 0) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("账簿未设置启用期间，不可以设置现金流量启用期间。",
                                "AccountBookAddValidator_3", "fi-gl-opplugin", new Object[0]));
                continue;
            }
            // Example: startperiod 15 with cashinitperiod 12 is rejected, while 15 with 15 passes.
            if (cashflowInitPeriod != 0 && startperiod > cashflowInitPeriod) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("现金流量启用期间不可以在账簿启用期间之前。", "AccountBookAddValidator_7", "fi-gl-opplugin", new Object[0]));
                continue;
            }
            //校验关联业务数据
            validateRelateBizEntry(extendedDataEntity, accountBook);
            // For a new book the stored flag defaults to false, so creating a book with isbudget
            // set also needs the license.
            if (!checkHasLicense(dataEntity.getBoolean("isbudget"), bookIdToBudgetMap.getOrDefault(id, false))) {
                addMessage(extendedDataEntity, ResManager.loadKDString("没有许可，不允许修改预算会计。", "AccountBookAddValidator_10", "fi-gl-opplugin", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }

            // A non-null id other than 0 marks an existing book; everything in this branch
            // compares the submitted values with the stored row.
            if (!(Objects.isNull(id) || id.equals(0L))) {
                isAdd = false;
                QFilter qFilter = new QFilter("id", "=", id);
                // Reads the stored number, business-unit flag and cash flow settings, including
                // the period number used in the error text further down.
                DynamicObject dynNumberOrg = QueryServiceHelper.queryOne("gl_accountbook", "number, isbizunit, cashinitperiod, isendinitcashflow, cashinitperiod.number cashinitperiodnumber", new QFilter[] { qFilter });
                if (dynNumberOrg != null) {
                    // Cash flow period rules and the used/unused field choice apply only when the
                    // stored book is a business unit.
                    if (dynNumberOrg.getBoolean("isbizunit")) {
                        long oldCashflowInitPeriod = dynNumberOrg.getLong("cashinitperiod");
                        // Checks run only when the cash flow start period actually changes, so
                        // resubmitting the same value skips them.
                        if (oldCashflowInitPeriod != cashflowInitPeriod) {
                            // Example: curperiod 20 and a new cashinitperiod 18 is rejected; the
                            // cash flow start may not lie before the current period.
                            if (cashflowInitPeriod != 0 && curPeriod > cashflowInitPeriod) {
                                addErrorMessage(extendedDataEntity,
                                        ResManager.loadKDString("现金流量启用期间不可以在账簿当前期间之前。", "AccountBookAddValidator_4", "fi-gl-opplugin", new Object[0]));
                                continue;
                            }

                            // checkPeriod is the bound up to which existing cash flow business
                            // blocks the change. Clearing the period (0) checks everything up to
                            // PeriodUtil.MAX_PERIOD. Moving it later, e.g. old 10 to new 15,
                            // checks up to 15. Moving it earlier leaves 0, so there is no business
                            // check.
                            long checkPeriod = 0;
                            if (cashflowInitPeriod == 0) {
                                checkPeriod = PeriodUtil.MAX_PERIOD;
                            } else {
                                if (oldCashflowInitPeriod < cashflowInitPeriod) {
                                    checkPeriod = cashflowInitPeriod;
                                }
                            }
                            // Checked after checkPeriod is computed but before any query, so a
                            // book with finished cash flow initialisation is rejected whatever
                            // direction the period moved.
                            if (dynNumberOrg.getBoolean("isendinitcashflow")) {
                                addErrorMessage(extendedDataEntity, ResManager.loadKDString("已结束现金流量初始化，不允许修改现金流量启用期间，请先反初始化现金流量并删除现金流量初始化数据后再试。", "AccountBookAddValidator_5", "fi-gl-opplugin", new Object[0]));
                                continue;
                            }

                            // hasCashflowbiz returns null when nothing blocks the change;
                            // otherwise its text is appended to the error message.
                            if (checkPeriod != 0) {
                                String msg = CashFlowItemHelper.hasCashflowbiz(accountBook.getLong(GLField.id_("org")),
                                        accountBook.getLong(GLField.id_("bookstype")),
                                        checkPeriod);
                                if (msg != null) {
                                    // Prefers the submitted period's number and falls back to the
                                    // stored one, e.g. when the period was cleared and the
                                    // submitted value is null.
                                    String periodNum = accountBook.get("cashinitperiod") != null ? accountBook.getDynamicObject("cashinitperiod").getString("number") : dynNumberOrg.getString("cashinitperiodnumber");
                                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前账簿在%1$s期之前%2$s", "AccountBookAddValidator_6", "fi-gl-opplugin", new Object[0]), periodNum, msg));
                                    continue;
                                }
                            }
                        }
                        // Any of reference, ended initialisation, or initial balance/reciprocal
                        // data switches to the larger locked field list.
                        boolean isRefered = AccountBookHelper.checkAccountBookIsRefered(dataEntity.getLong("id"));
                        boolean isInitBalances = checkInitBalances(dataEntity);
                        if (!isRefered && !dataEntity.getBoolean("isendinit") && !isInitBalances) {//没有被引用、未关闭启用和初始化数据中是否有初始化或结束初始数据
                            checkIsChangedNotChangeField(extendedDataEntity, UNBIZ_CHECK_FIELD);
                        } else {
                            checkIsChangedNotChangeField(extendedDataEntity, BIZ_CHECK_FIELD);
                        }
                    } else {
                        // For a stored non-business-unit book the lock list does not depend on
                        // usage.
                        checkIsChangedNotChangeField(extendedDataEntity, NOT_LEAF_ORG_CHECK_FIELD);
                    }

                    //编码未变更时不再校验编码
                    if (number.equals(dynNumberOrg.getString("number"))) {
                        // An unchanged number on an existing book skips all number generation and
                        // duplicate checks below.
                        continue;

                    }
                }
            } else {
                // New books get the same cash flow versus current period rule without the
                // stored-value comparison.
                if (cashflowInitPeriod != 0 && curPeriod > cashflowInitPeriod) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("现金流量启用期间不可以在账簿当前期间之前。", "AccountBookAddValidator_4", "fi-gl-opplugin", new Object[0]));
                    continue;
                }
            }

            // With several accounting orgs chosen, no single org can drive the number, so it is
            // cleared and no duplicate check runs here.
            DynamicObjectCollection dynamicObjectCollection = accountBook.getDynamicObjectCollection("multiplechoiceorg");

            if (!dynamicObjectCollection.isEmpty()) {
                if (dynamicObjectCollection.size() > 1) {
                    //多组织时把number置空
                    extendedDataEntity.getDataEntity().set("number", null);
                } else {
                    // Only one element reaches this loop, because size is checked above.
                    for (DynamicObject object : dynamicObjectCollection) {
                        DynamicObject baseData = (DynamicObject) object.get("fbasedataid");
                        String orgNumber = baseData.getString("number");
                        Long orgId = baseData.getLong("id");
                        //新增时，若核算组织的编码规则包含组织，则编码置空并设置组织
                        if (isAdd && isExistCodeRuleInfoWithOrg(orgId, accountBook, extendedDataEntity)) {
                            // Clearing the number lets it be produced from the org-based code
                            // rule, and setting org ties the book to the chosen org.
                            extendedDataEntity.getDataEntity().set("number", null);
                            accountBook.set("org", baseData);
                        }
                        //判断编码是否重复
                        doNumberValidate(orgNumber, accountBook, extendedDataEntity, true);

                    }
                }
            } else {
                // Single-org path: the number is generated from the book's own org if blank, then
                // checked against stored books.
                String orgNumber = accountBook.getDynamicObject("org").getString("number");
                doNumberValidate(orgNumber, accountBook, extendedDataEntity, true);
                boolean addSucc = true;
                // Uses the number as submitted, read before doNumberValidate may fill it in, so
                // blank submitted numbers never enter the batch set.
                if (!StringUtils.isEmpty(number)) {
                    addSucc = numberSet.add(number);
                }
                if (!addSucc) {
                    addMessage(extendedDataEntity,
                            ResManager.loadKDString("会计账簿编码重复", "AccountBookAddValidator_0", "fi-gl-opplugin", new Object[0]),
                            ErrorLevel.Error);
                }


                // Leaf membership is judged in the main view of the accounting system, and such
                // books must carry a start period.
                if (checkIsLeafOrg(accountBook) && accountBook.getDynamicObject("startperiod") == null) {
                    addMessage(extendedDataEntity,
                            ResManager.loadKDString("实体组织引入会计账簿，启用期间不能为空。", "AccountBookAddValidator_2", "fi-gl-opplugin", new Object[0]),
                            ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Returns true only when a code rule with entries exists for this org and cannot be edited,
     * and at least one entry's value attribute contains "org"; every other case returns false.
     */
    private boolean isExistCodeRuleInfoWithOrg(Long orgId, DynamicObject dataEntity, ExtendedDataEntity extendedDataEntity) {
        CodeRuleInfo coderule = CodeRuleServiceHelper.getCodeRule("gl_accountbook", dataEntity,
                String.valueOf(orgId));
        // No rule or an empty rule means the number is not org-driven.
        if (null == coderule || coderule.getRuleEntry().isEmpty()) {
            return false;
        }

        // An editable rule lets the user keep their own number, so the number is not cleared.
        if (coderule.getIsModifiable()) {//可修改
            return false;
        }

        for (CodeRuleEntryInfo codeRuleEntryInfo : coderule.getRuleEntry()) {
            if (!StringUtils.isBlank(codeRuleEntryInfo.getValueAtribute()) && codeRuleEntryInfo.getValueAtribute().indexOf("org") != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a books type the generated number cannot be built, so the method reports and stops
     * before any query.
     */
    private void doNumberValidate(String orgNumber, DynamicObject dataEntity, ExtendedDataEntity extendedDataEntity, boolean setNumber) {
        //判断编码是否重复
        String number = dataEntity.getString("number");
        DynamicObject booksType = dataEntity.getDynamicObject("bookstype");
        if (booksType == null) {
            addMessage(extendedDataEntity,
                    ResManager.loadKDString("请选择账簿类型", "AccountBookAddValidator_1", "fi-gl-opplugin", new Object[0]),
                    ErrorLevel.Error);
            return;
        }
        String booksTypeNumber = booksType.getString("number");
        // A blank number is generated from the org number and books type number; with setNumber
        // true it is written back to the entity being saved.
        if (StringUtils.isBlank(number)) {
            number = AccountBookUtil.getAccountBookNumber(orgNumber, booksTypeNumber, dataEntity);
            if (setNumber) {
                extendedDataEntity.getDataEntity().set("number", number);
            }
        }
        // Any stored book with this number counts as a duplicate; callers skip this for existing
        // books whose number is unchanged.
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("number", "=", number);
        DynamicObject o = QueryServiceHelper.queryOne("gl_accountbook", "id", filters);
        if (o != null) {
            addMessage(extendedDataEntity,
                    ResManager.loadKDString("会计账簿编码重复", "AccountBookAddValidator_0", "fi-gl-opplugin", new Object[0]),
                    ErrorLevel.Error);
        }
    }

    /**
     * Compares each field's string form between the submitted entity and a fresh load of the
     * stored book. Both empty counts as unchanged; one empty and the other not, or different text,
     * counts as changed.
     */
    private void checkIsChangedNotChangeField(ExtendedDataEntity extendedDataEntity, String... bizFields) {
        DynamicObject newAccoutBook = extendedDataEntity.getDataEntity();
        // Loaded once per call, so every field in the list is compared against the same stored
        // snapshot.
        DynamicObject oldAccoutBook = BusinessDataServiceHelper.loadSingle(newAccoutBook.getLong("id"), "gl_accountbook");
        for (String bizField : bizFields) {
            String newStr = newAccoutBook.getString(bizField);
            String oldStr = oldAccoutBook.getString(bizField);
            if ((StringUtils.isEmpty(newStr) && StringUtils.isNotEmpty(oldStr))
                    || (StringUtils.isNotEmpty(newStr) && StringUtils.isEmpty(oldStr))
                    || (StringUtils.isNotEmpty(newStr) && !newStr.equals(oldStr))) {
                // curperiod发生变化，不允许修改。但是不报错,而是把值同步过来。
                if ("curperiod".equals(bizField)) {
                    // curperiod is overwritten with the stored value rather than reported, so a
                    // stale current period from the client cannot change it.
                    newAccoutBook.set("curperiod", oldAccoutBook.get("curperiod"));
                } else {
                    // The message names the field by its display name, taken from the entity
                    // type's property metadata.
                    addMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("%s不能被修改。", "AccountBookAddValidator_3", "fi-gl-opplugin", new Object[0]),
                                    ((IDataEntityProperty) newAccoutBook.getDataEntityType().getProperties().get(bizField)).getDisplayName().getLocaleValue()),
                            ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * True when the book's org and books type have non-deleted initial balance rows, or reciprocal
     * initialisation rows with an end-init mark for the same books type.
     */
    private boolean checkInitBalances(DynamicObject book) {

        QFilter typeQF = new QFilter("booktype", "=", book.getLong("bookstype_id"));
        QFilter orgQF = new QFilter("org", "=", book.getLong("org_id"));
        QFilter delQF = new QFilter("isdeleted", "=", false);
        boolean isInit = QueryServiceHelper.exists("gl_initbalance", new QFilter[] { typeQF, orgQF, delQF });

        // AccountBookInfo is built from the stored id, so the reciprocal query uses stored org,
        // books type and account table.
        AccountBookInfo info = new AccountBookInfo(book.getLong("id"));
        DataSet ds = ReciprocalInitUtils.queryAllEndInitReciprocalInit(info.getOrgId(), info.getBookTypeId(), info.getAccountTableId());
        Map<String, Object> otherParam = new HashMap<>(1);
        otherParam.put("var", info.getBookTypeId());
        // var carries the books type id into the filter expression, so rows for other books types
        // are dropped.
        ds = ds.filter("isendinit != null and booktype = var", otherParam);

        return isInit || ds.hasNext();
    }

    /**
     * 判断核算组织是否是叶子节点
     * 判断标准是在默认核算组织树中是否是叶子节点。而不是在启用期间的核算组织树中是否是否叶子节点。
     */
    private boolean checkIsLeafOrg(DynamicObject dataEntity) {
        // Loads the main view scheme of the book's accounting system and asks whether the org is a
        // leaf in that view's org structure.
        DynamicObject accountingsys = dataEntity.getDynamicObject("accountingsys");
        DynamicObject addview = BusinessDataServiceHelper.loadSingle("bd_accountingsysviewsch", "id",
                new QFilter[]{new QFilter("accountingsys", "=", accountingsys.getPkValue()),
                        new QFilter("ismainview", "=", true)});
        if (QueryServiceHelper.exists("bos_org_structure", new QFilter[]{
                new QFilter("view", "=", addview.get("id")),
                new QFilter("isleaf", "=", true),
                new QFilter("org", "=", dataEntity.getLong("org_id"))})) {
            return true;
        }
        return false;
    }

    /**
     * Each b_entry row needs at least one related book and each o_entry row at least one related
     * org. Errors carry the 1-based row number, so row index 0 is reported as row 1.
     */
    private void validateRelateBizEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        DynamicObjectCollection bEntry = dataEntity.getDynamicObjectCollection("b_entry");
        if (bEntry != null && !bEntry.isEmpty()) {
            for (int i = 0; i < bEntry.size(); i++) {
                DynamicObject entry = (DynamicObject) bEntry.get(i);
                DynamicObjectCollection relateCols = entry.getDynamicObjectCollection("b_relatebook");
                if (relateCols == null || relateCols.isEmpty()) {

                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行关联业务账簿不能为空。", "AccountBookAddValidator_8", "fi-gl-opplugin", i + 1));
                }
            }
        }
        DynamicObjectCollection oEntry = dataEntity.getDynamicObjectCollection("o_entry");
        if (oEntry != null && !oEntry.isEmpty()) {
            for (int i = 0; i < oEntry.size(); i++) {
                DynamicObject entry = (DynamicObject) oEntry.get(i);
                DynamicObjectCollection relateCols = entry.getDynamicObjectCollection("o_relateorg");
                if (relateCols == null || relateCols.isEmpty()) {

                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行关联业务组织不能为空。", "AccountBookAddValidator_9", "fi-gl-opplugin", i + 1));
                }
            }
        }
    }

    /**
     * Collects all ids in the batch, including 0 for new books, and runs one query for their
     * stored budget flags instead of one query per book.
     */
    private Map<Long, Boolean> getBookIdToBudget() {
        Set<Long> accountBookIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            accountBookIdSet.add(extendedDataEntity.getDataEntity().getLong("id"));
        }
        Map<Long, Boolean> bookIdToBudgetMap = new HashMap<>(dataEntities.length);
        // 查询是否预算会计
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_accountbook",
                "id, isbudget", new QFilter[] {new QFilter("id", "in", accountBookIdSet)}, null)) {
            // Ids with no stored row get no entry, which validate treats as false.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                bookIdToBudgetMap.put(row.getLong("id"), row.getBoolean("isbudget"));
            }
        }
        return bookIdToBudgetMap;
    }

    /**
     * 校验预算会计的修改是否有许可
     *
     * @param newBudget 新预算会计
     * @param oldBudget 旧预算会计
     * @return boolean
     */
    private boolean checkHasLicense(boolean newBudget, boolean oldBudget) {
        // Only an actual change of the budget flag, on or off, needs the license; an unchanged
        // flag always passes.
        return newBudget == oldBudget || LicenseServiceHelper.checkPerformGroup(BUDGET_GROUP).getHasLicense();
    }


}
