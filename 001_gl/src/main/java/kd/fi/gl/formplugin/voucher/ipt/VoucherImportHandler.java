/*
 * Prepares and checks general ledger voucher rows during import. initImportData wraps the raw
 * source maps in a VoucherImportDataCollection and loads the thread's VoucherImportContext from
 * it. It then fills each voucher's head (organization, book type, book, period, account table) and
 * loads account details in one query per organization, account table and period. Last it fills
 * each entry's currency, rate, due date and bank account ids. beforeImportData reads one such
 * prepared row, preparing that row alone if the batch step did not run, and returns localized
 * error messages. afterImportData sets defaults for the source fields on the edited voucher.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.flex.FlexFilterUtil;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.enums.voucher.VoucherExpireDateOption;
import kd.fi.gl.formplugin.voucher.VoucherEditArgHelper;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SystemParamHelper;

/**
 * Each instance reads the bank-account switch once, when it is constructed, so a change to the
 * system property takes effect only for handlers created after it.
 */
public class VoucherImportHandler {

    private static final Log LOG = LogFactory.getLog(VoucherImportHandler.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    public static final String FI_GL_FORMPLUGIN = "fi-gl-formplugin";

    /**
     * Read from the system property with a default of true; when false, bank account numbers in
     * flex values are left without resolved ids, because both bank helper methods return empty
     * collections.
     */
    public final Boolean isEnableAccountBankNumberToId = Boolean.parseBoolean(
        AppHelper.getSystemProperty("fi.gl.voucher.import.accountBankTransId.enable", Boolean.TRUE.toString())
    );

    /**
     * The log records the switch value this instance will use for its whole life.
     */
    public VoucherImportHandler() {
        LOG.info("voucher_import account bank trans id enable:" + isEnableAccountBankNumberToId);
    }

    /**
     * Runs on the edited model after a row is imported and fills only the source fields; it never
     * touches amounts or entries.
     */
    public void afterImportData(ImportDataEventArgs e, final IDataModel voucherEditModel) {
        //新增凭证的话设置来源类型
        if (!voucherEditModel.getDataEntity().getDataEntityState().getFromDatabase()) {
            // A voucher not loaded from the database always gets source type "8", overwriting any
            // imported value, so the blank check below only affects vouchers that already exist.
            voucherEditModel.setValue("sourcetype", "8");
        }
        if (StringUtils.isBlank(voucherEditModel.getValue("sourcetype"))) {
            voucherEditModel.setValue("sourcetype", "0");
        }
        if (StringUtils.isBlank(voucherEditModel.getValue("sourcebilltype"))) {
            voucherEditModel.setValue("sourcebilltype", "gl_voucher");
        }
        // The three blank checks are independent, so an imported non-blank source bill type or
        // source system is kept as it is.
        if (StringUtils.isBlank(voucherEditModel.getValue("sourcesys"))) {
            //总账sourcesys固定是这个ID
            voucherEditModel.setValue("sourcesys", "83bfebc8000017ac");
        }
    }

    /**
     * Errors are gathered in stages: head lookups, then period and booked date, then entries. Each
     * stage returns early when it found errors, so a row with a bad organization never reports
     * entry errors.
     */
    public List<String> beforeImportData(BeforeImportDataEventArgs e) {
        List<String> errorMsgList = new ArrayList<>(10);
        Map<String, Object> sourceData = e.getSourceData();
        VoucherImportInfo voucherImportInfo = new VoucherImportInfo(sourceData);
        // A row not marked by initImportData is prepared on its own and then read again, because
        // initialization writes resolved ids back into the source map.
        if (Boolean.FALSE.equals(voucherImportInfo.isInited())) {
            //单条情况进行初始化
            initImportData(Collections.singletonList(sourceData));
            voucherImportInfo = new VoucherImportInfo(sourceData);
        }
        LOG.info("vch_ipt before data is : " + sourceData);
        //1.组织编码
        long orgId = voucherImportInfo.getOrgId();
        // An id of 0 is what initHeadInfo stores when the organization number is not in the
        // context's number-to-id map.
        if (orgId == 0) {
            errorMsgList.add(
                String.format(ResManager.loadKDString("找不到编码为：%s的组织，或者该组织没有凭证的查看权限。", "VoucherImportHandler_0", FI_GL_FORMPLUGIN), voucherImportInfo.getOrgNumber())
            );
        }
        //2.账簿类型
        long bookTypeId = voucherImportInfo.getBookTypeId();
        if (bookTypeId == 0) {
            errorMsgList.add(String.format(ResManager.loadKDString("找不到编码为：%s的账簿类型。", "VoucherImportHandler_1", FI_GL_FORMPLUGIN), voucherImportInfo.getBookTypeNumber()));
        }
        //3.账簿
        long bookId = voucherImportInfo.getBookId();
        if (bookId == 0) {
            errorMsgList.add(
                String.format(ResManager.loadKDString("找不到组织：%1$s,账簿类型：%2$s对应的实体账簿，请前往基础资料维护账簿。", "VoucherImportHandler_2", FI_GL_FORMPLUGIN),
                    voucherImportInfo.getOrgNumber(), voucherImportInfo.getBookTypeNumber()));
        }
        // The period and entry checks depend on a resolved organization, book type and book, so
        // they are skipped while any of those is missing.
        if (!errorMsgList.isEmpty()) {
            return errorMsgList;
        }
        //3.会计期间
        VoucherImportPeriodInfo periodInfo = voucherImportInfo.getPeriodInfo();
        // A null period and a period with id 0 give the same message, since initHeadInfo sets null
        // both when no period matches and when the matched period is closed.
        if (null == periodInfo) {
            errorMsgList.add(ResManager.loadKDString("根据记账日期或期间编码未找到可用的期间，或者期间已结账。", "VoucherImportHandler_3",
                FI_GL_FORMPLUGIN));
        } else if (periodInfo.getId() == 0L) {
            errorMsgList.add(ResManager.loadKDString("根据记账日期或期间编码未找到可用的期间，或者期间已结账。", "VoucherImportHandler_3",
                FI_GL_FORMPLUGIN));
        } else {
            //4.记账日期
            Date bookedDate = voucherImportInfo.getBookedDate();
            if (null == bookedDate) {
                errorMsgList.add(ResManager.loadKDString("记账日期未填写。", "VoucherImportHandler_4", FI_GL_FORMPLUGIN));
            } else {
                Date beginDate = periodInfo.getBeginDate();
                Date endDate = periodInfo.getEndDate();
                // Both bounds are inclusive: with a period of Jan 1 to Jan 31, a booked date of
                // Jan 31 passes and Feb 1 fails. The range check is skipped if either bound is
                // null.
                if (beginDate != null && endDate != null && (bookedDate.compareTo(beginDate) < 0 || bookedDate.compareTo(endDate) > 0)) {
                    errorMsgList.add(ResManager.loadKDString("记账日期不在期间的范围内。", "VoucherImportHandler_5", FI_GL_FORMPLUGIN));
                }
            }
        }
        if (!errorMsgList.isEmpty()) {
            return errorMsgList;
        }

        // The organization-level parameter decides whether required flex dimensions are enforced;
        // when it cannot be read, the default is false and the check is skipped.
        boolean checkAssistMustInput = SystemParamHelper.getBooleanParam("checkassgrpinput", orgId, Boolean.FALSE);
        //5.分录
        VoucherImportEntryInfoCollection voucherImportEntryInfoCollection = voucherImportInfo.getVoucherImportEntryInfoCollection();
        // Row numbers in messages start at 1 and follow the entry order of the collection.
        int index = 1;
        for (VoucherImportEntryInfo entryInfo : voucherImportEntryInfoCollection) {
            //会科
            long accountId = entryInfo.getAccountId();
            // The account id stays 0 when the number was not returned by getAccountInfoMap, for
            // example when the account is not marked for manual entry.
            if (accountId == 0) {
                errorMsgList.add(String.format(ResManager.loadKDString("第%d行根据科目编码：%s找不到可以使用的明细科目，或者该科目不支持手工录入。", "VoucherImportHandler_6", FI_GL_FORMPLUGIN),
                    index, entryInfo.getAccountNumber()));
            }
            //辅助核算项目匹配
            List<String> notFoundFlexKeys = entryInfo.getAssgrp().getNotFoundFlexKeys();
            // Flex keys in the row that match no known dimension type are reported together,
            // joined by the Chinese enumeration comma.
            if (!notFoundFlexKeys.isEmpty()) {
                errorMsgList.add(String.format(ResManager.loadKDString("第%1$s行核算维度【%2$s】：找不到匹配的核算维度类型。", "VoucherImportHandler_8", FI_GL_FORMPLUGIN),
                    index, String.join("、", notFoundFlexKeys)));
            }
            Map<String, Object> assgrpInfo = entryInfo.getAssgrp().getFlexFieldValueMap();
            for (Map.Entry<String, Object> entry : assgrpInfo.entrySet()) {
                Object v = entry.getValue();
                // Only map-shaped values carry an id; an id of Long 0 means the number could not
                // be resolved, as set by initEntryInfo for bank accounts with no match.
                if (v instanceof Map) {
                    Map<String, Object> valMap = (Map<String, Object>) v;
                    Object id = valMap.get("id");
                    if (id instanceof Long && (long)id == 0) {
                        errorMsgList.add(
                            String.format(ResManager.loadKDString("第%1$s行%2$s根据编码%3$s找不到可以使用的值，请检查数据状态是否可用。", "VoucherImportHandler_9", FI_GL_FORMPLUGIN),
                                index, FlexUtils.getFlexProperty(entry.getKey()).getGLName(), valMap.get("number")));
                    }
                }
            }
            //检查辅助核算项必录
            if (checkAssistMustInput) {
                // The map comes from the account's check item rows and maps flex field to its
                // required flag; only fields flagged true are checked.
                Map<String, Boolean> flexMustInputMap = entryInfo.getAccountInfo().getFlexMustInputMap();
                for (Map.Entry<String, Boolean> flexMustInput : flexMustInputMap.entrySet()) {
                    String flexField = flexMustInput.getKey();
                    boolean mustInput = flexMustInput.getValue();
                    if (mustInput) { //此处只检查会计科目里配置的必录项
                        Object assgrpValue = assgrpInfo.get(flexField);
                        // Only a missing key counts as absent here; a key present with an empty
                        // value passes this check.
                        if (null == assgrpValue) {
                            FlexProperty flexProperty = FlexUtils.getFlexProperty(flexField);
                            errorMsgList.add(String.format(ResManager.loadKDString("第%d行核算维度%s为必录项。", "VoucherImportHandler_7", FI_GL_FORMPLUGIN),
                                index, flexProperty == null ? flexField : flexProperty.getGLName()));
                        }
                    }
                }
            }
            index++;
        }
        return errorMsgList;
    }

    /**
     * Batch entry point: returns the same source maps it was given, now filled with resolved ids
     * and marked as prepared. Head info for every voucher is filled first, because the account
     * queries need each voucher's organization, account table and period.
     */
    public List<Map<String, Object>> initImportData(List<Map<String, Object>> sourceDataList) {
        VoucherImportDataCollection voucherImportDataCollection = new VoucherImportDataCollection(sourceDataList);
        // The context is stored per thread, and initHeadInfo reads it through
        // VoucherImportContext.get, so init must run before any head is filled.
        VoucherImportContext voucherImportContext = VoucherImportContext.getOrCreate();
        voucherImportContext.init(voucherImportDataCollection);
        Map<String, Set<String>> bankFlexValueNumberSet = getBankFlexValueNumberSet(voucherImportDataCollection);
        // Keyed by organization id only; a later voucher of the same organization replaces the map
        // stored for an earlier one.
        Map<Long, Map<String, Long>> bankAccountNumberIdMap = new HashMap<>();
        //存放本次导入所有的科目编码
        Map<String, Set<String>> accountNumberMap = new HashMap<String, Set<String>>(voucherImportContext.getOrgNumberIdMap().size());
        for (VoucherImportInfo voucherImportInfo : voucherImportDataCollection) {
            voucherImportInfo.setInited();
            initHeadInfo(voucherImportInfo);
            String accountInfoMapKey = getAccountInfoMapKey(voucherImportInfo.getOrgId(), voucherImportInfo.getAccountTableId(), voucherImportInfo.getPeriodId());
            // Groups account numbers by the orgId-accountTableId-periodId key, so two vouchers
            // sharing a key are served by a single account query.
            accountNumberMap.compute(accountInfoMapKey, (k, v) -> {
                if (null == v) {
                    v = new HashSet<>(voucherImportInfo.getVoucherImportEntryInfoCollection().getAccountNumberSet().size());
                }
                v.addAll(voucherImportInfo.getVoucherImportEntryInfoCollection().getAccountNumberSet());
                return v;
            });
            // Looks up the bank numbers gathered for this voucher's organization number; a missing
            // set gives an empty map and no query.
            Map<String, Long> numberIdMap = getBankAccountNumberIdMap(bankFlexValueNumberSet.get(voucherImportInfo.getOrgNumber()),
                voucherImportInfo.getOrgId(), voucherImportInfo.getBookTypeId());
            bankAccountNumberIdMap.put(voucherImportInfo.getOrgId(), numberIdMap);
        }
        // Each voucher stores an entry above, so this is true once the collection had any voucher,
        // even if the stored maps are empty.
        boolean isHandleBankAccount = !bankAccountNumberIdMap.isEmpty();
        // Runs after the first loop so every key is complete before the queries.
        Map<String, Map<String, VoucherImportAccountInfo>> accountInfoMap = getAccountInfoMap(accountNumberMap, voucherImportContext.getPeriodIdEndDateMap());
        Set<String> bankAccountFlexFields = getBankAccountFlexFields();
        // Second pass: entries need the account info loaded above, such as the check item flags
        // used for due dates.
        for (VoucherImportInfo voucherImportInfo : voucherImportDataCollection) {
            //初始化分录相关信息
            String accountInfoMapKey = getAccountInfoMapKey(voucherImportInfo.getOrgId(), voucherImportInfo.getAccountTableId(), voucherImportInfo.getPeriodId());
            Map<String, VoucherImportAccountInfo> accountNumberInfoMap = accountInfoMap.get(accountInfoMapKey);
            VoucherImportEntryInfoCollection voucherImportEntryInfoCollection = voucherImportInfo.getVoucherImportEntryInfoCollection();
            voucherImportEntryInfoCollection.setAccountInfo(accountNumberInfoMap);
            for (VoucherImportEntryInfo entryInfo : voucherImportEntryInfoCollection) {
                // Entries of an organization with no bank numbers receive an empty map, so every
                // bank number lookup then yields 0.
                initEntryInfo(voucherImportInfo, entryInfo, isHandleBankAccount, bankAccountNumberIdMap.get(voucherImportInfo.getOrgId()), bankAccountFlexFields);
            }
            LOG.info("vch_ipt init data is : " + voucherImportInfo.getSourceDataInfoMap());
        }
        return voucherImportDataCollection.getSourceDataList();
    }

    /**
     * Resolves organization, book type, book and period for one voucher from the shared context.
     * The account table id is computed last because it depends on the period chosen here.
     */
    private void initHeadInfo(VoucherImportInfo voucherImportInfo) {
        VoucherImportContext voucherImportContext = VoucherImportContext.get();
        //填写组织信息
        Long orgId = voucherImportContext.getOrgNumberIdMap().getOrDefault(voucherImportInfo.getOrgNumber(), 0L);
        voucherImportInfo.setOrgId(orgId);
        String bookTypeNumber = voucherImportInfo.getBookTypeNumber();
        //账簿类型没有填时，取主账簿类型
        long bookTypeId = 0L;
        // With a blank book type, the context's main book type supplies both number and id; if
        // there is none, the id stays 0.
        if (StringUtils.isBlank(bookTypeNumber)) {
            Tuple<String, Long> mainBookType = voucherImportContext.getMainBookType();
            if (mainBookType != null) {
                voucherImportInfo.setBookTypeNumber(mainBookType.item1);
                bookTypeId = mainBookType.item2;
            }
        } else {
            //有账簿类型
            bookTypeId = voucherImportContext.getBookTypeNumberIdMap().getOrDefault(bookTypeNumber, 0L);
        }
        voucherImportInfo.setBookTypeId(bookTypeId);

        //填写账簿信息
        voucherImportInfo.setBookInfo(voucherImportContext.getBookInfoMap().getOrDefault(orgId, Collections.emptyMap()).get(bookTypeId));
        //期间

        VoucherImportPeriodInfo periodInfo = voucherImportContext.getPeriodNumberTypeInfoMap().getOrDefault(voucherImportInfo.getPeriodNumber(), Collections.emptyMap())
            .get(voucherImportInfo.getPeriodTypeId());
        // Opened periods are looked up per organization and book type; missing levels fall back to
        // an empty set, so only the current-period rule applies.
        VoucherImportBookInfo bookInfo = voucherImportInfo.getBookInfo();
        Set<Long> openPeriodIdSet = voucherImportContext.getOpenedPeriodIdMap().getOrDefault(orgId, Collections.emptyMap()).getOrDefault(bookTypeId, Collections.emptySet());
        //填写期间信息，如果没填期间，根据记账日期判断
        if (periodInfo == null) {
            // Without an explicit period number, candidates come from the voucher's period type
            // and are matched by booked date.
            List<VoucherImportPeriodInfo> importPeriodInfoList = voucherImportContext.getPeriodTypePeriodInfoMap().get(voucherImportInfo.getPeriodTypeId());
            //根据记账日期不同返回不一样的期间
            VoucherImportPeriodInfo[] periodInfoByBookedDate = getPeriodInfoByBookedDate(importPeriodInfoList, voucherImportInfo.getBookedDate());
            if (periodInfoByBookedDate.length == 0) {
                voucherImportInfo.setPeriodInfo(null);
            } else if (periodInfoByBookedDate.length == 1) {
                voucherImportInfo.setPeriodInfo(periodInfoByBookedDate[0]);
            } else if (periodInfoByBookedDate.length == 2) {
                // getPeriodInfoByBookedDate returns at most two periods in begin-date order; the
                // first is taken as the normal period and the second as the adjusting one.
                VoucherImportPeriodInfo normalPeriod = periodInfoByBookedDate[0];
                VoucherImportPeriodInfo adjustPeriod = periodInfoByBookedDate[1];
                if (bookInfo == null) {
                    voucherImportInfo.setPeriodInfo(normalPeriod);
                } else {
                    // With current period id 100, a normal period 98 that is not open and an
                    // adjusting period 101 give the adjusting period; if the adjusting id were 99
                    // and not open, the period would be null.
                    long curPeriodId = bookInfo.getCurPeriodId();
                    //如果普通期间小于当前期间, 并且不是开启状态，就不能录入，如果普通期间不符合，就判断调整期间，
                    if (normalPeriod.getId() >= curPeriodId || openPeriodIdSet.contains(normalPeriod.getId())) {
                        voucherImportInfo.setPeriodInfo(normalPeriod);
                    } else if (adjustPeriod.getId() < curPeriodId && !openPeriodIdSet.contains(adjustPeriod.getId())) {
                        voucherImportInfo.setPeriodInfo(null);
                    } else {
                        voucherImportInfo.setPeriodInfo(adjustPeriod);
                    }
                }
            }
        } else if (bookInfo == null) {
            voucherImportInfo.setPeriodInfo(periodInfo);
        } else {
            long curPeriodId = bookInfo.getCurPeriodId();
            // An explicit period is kept only if it is at or after the book's current period or is
            // in the opened set; otherwise it is cleared and beforeImportData reports a closed
            // period.
            if (periodInfo.getId() >= curPeriodId || openPeriodIdSet.contains(periodInfo.getId())) {
                voucherImportInfo.setPeriodInfo(periodInfo);
            } else {
                voucherImportInfo.setPeriodInfo(null);
            }
        }
        // Uses the period id just set, so a cleared period gives the account table for the
        // voucher's period id without a period.
        voucherImportInfo.setAccountTableId(AccountRefUtils.getCurPeriodAccountTableId(voucherImportInfo.getOrgId(),
            voucherImportInfo.getBookTypeId(), voucherImportInfo.getPeriodId()));
    }

    /**
     * Fills defaults on one entry and resolves bank account flex values. It relies on account info
     * having been set on the collection, since it reads the account's due-date flag.
     */
    private void initEntryInfo(VoucherImportInfo voucherImportInfo,
        VoucherImportEntryInfo entryInfo,
        boolean isHandleBankAccount,
        Map<String, Long> bankAccountNumberIdMap,
        Set<String> bankAccountFlexFields
    ) {
        //如果币别不写默认是本位币
        boolean isCurrencyEmpty = entryInfo.getCurrencyId() == 0L && StringUtils.isBlank(entryInfo.getCurrencyNumber());
        // Both the id and the number must be empty for the base currency to be used; an entry with
        // only a number keeps it.
        if (isCurrencyEmpty) {
            entryInfo.setCurrencyId(voucherImportInfo.getBaseCurrencyId());
            entryInfo.setCurrencyNumber(voucherImportInfo.getBaseCurrcncyNumber());
        }
        //如果是本位币汇率按1
        boolean isBaseCurrency = entryInfo.getCurrencyId() == voucherImportInfo.getBaseCurrencyId()
            || entryInfo.getCurrencyNumber().equals(voucherImportInfo.getBaseCurrcncyNumber());
        // A match on either id or number forces the rate to 1, overriding any imported rate.
        if (isBaseCurrency) {
            entryInfo.setRate(BigDecimal.ONE);
        }
        //如果科目勾选了设置到期日，但是未填到期日，则按到期日选项设置默认到期日
        boolean isNeedDueDate = entryInfo.getAccountInfo().isAccheck() && entryInfo.getDueDate() == null;
        // The default comes from the organization's expiry-date option and is applied only to
        // accounts with the flag set.
        if (isNeedDueDate) {
            VoucherExpireDateOption dueDateOption = VoucherEditArgHelper.getExpireDateOption(voucherImportInfo.getOrgId());
            entryInfo.setDueDate(parseDateByOption(dueDateOption, voucherImportInfo));
        }
        // Only flex fields whose value source is a bank account type are touched; other flex
        // values keep whatever id they carry.
        if (isHandleBankAccount) {
            Map<String, Object> assgrpInfo = entryInfo.getAssgrp().getFlexFieldValueMap();
            if (assgrpInfo != null) {
                for (Map.Entry<String, Object> assgrpEntry : assgrpInfo.entrySet()) {
                    if (bankAccountFlexFields.contains(assgrpEntry.getKey())) {
                        Object value = assgrpEntry.getValue();
                        if (value instanceof Map) {
                            Map<String, Object> valueMap = (Map<String, Object>) value;
                            Object numberValue = valueMap.get("number");
                            // The resolved id is written into the same value map, so an unmatched
                            // number gets id 0 and is reported by beforeImportData.
                            if (numberValue instanceof String) {
                                String number = (String) numberValue;
                                valueMap.put("id", bankAccountNumberIdMap.getOrDefault(number, 0L));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first up to two periods whose inclusive date range contains the booked date; a
     * null list or date, or an empty list, gives an empty array.
     */
    private VoucherImportPeriodInfo[] getPeriodInfoByBookedDate(List<VoucherImportPeriodInfo> periodInfoList, Date bookedDate) {
        if (periodInfoList == null || bookedDate == null || periodInfoList.isEmpty()) {
            return new VoucherImportPeriodInfo[0];
        }
        List<VoucherImportPeriodInfo> voucherImportPeriodInfoList = new ArrayList<>(2);
        // The list is sorted in place, so the context's shared list stays ordered for later
        // vouchers. Example: Jan 1–31 and Jan 31–31 both match a booked date of Jan 31 and come
        // back in that order.
        periodInfoList.sort(Comparator.comparing(VoucherImportPeriodInfo::getBeginDate));
        for (VoucherImportPeriodInfo voucherImportPeriodInfo : periodInfoList) {
            // Stops at two matches, the most initHeadInfo handles.
            if (voucherImportPeriodInfoList.size() == 2) {
                break;
            }
            if (voucherImportPeriodInfo.getBeginDate().compareTo(bookedDate) <= 0 && voucherImportPeriodInfo.getEndDate().compareTo(bookedDate) >= 0) {
                voucherImportPeriodInfoList.add(voucherImportPeriodInfo);
            }
        }
        return voucherImportPeriodInfoList.toArray(new VoucherImportPeriodInfo[0]);
    }

    /**
     * @param accountNumberMap 所有科目编码
     * @param periodIdEndDateMap 所有期间
     * @return Map<OrgId-AccountTableId-PeriodId, Map<AccountNumber,AccountInfo>>
     */
    private Map<String, Map<String, VoucherImportAccountInfo>> getAccountInfoMap(Map<String, Set<String>> accountNumberMap,
        Map<Long, Date> periodIdEndDateMap) {
        // One entry per usable key; skipped keys leave their vouchers with no account map, so
        // their entries end with account id 0.
        Map<String, Map<String, VoucherImportAccountInfo>> accountInfoMap = new HashMap<>(accountNumberMap.size());
        for (Map.Entry<String, Set<String>> entry : accountNumberMap.entrySet()) {
            String[] keySplit = entry.getKey().split("-");
            // Keys are built by getAccountInfoMapKey, so anything that does not split into exactly
            // three parts is ignored.
            if (keySplit.length != 3) { //orgId-accountTableId-periodId
                continue;
            }
            long orgId = Long.parseLong(keySplit[0]);
            long accountTableId = Long.parseLong(keySplit[1]);
            long periodId = Long.parseLong(keySplit[2]);
            Date endDate = periodIdEndDateMap.get(periodId);
            // A zero part or a period without a known end date gives no query; the end date is
            // passed as the date for reading the accounts.
            if (orgId == 0 || accountTableId == 0 || periodId == 0 || endDate == null) {
                continue;
            }
            Set<String> accountNumberSet = entry.getValue();
            if (accountNumberSet.isEmpty()) {
                continue;
            }
            // Restricts to the imported numbers and to accounts allowing manual entry.
            QFilter customFilter = new QFilter("number", "in", accountNumberSet).and(new QFilter("ismanual", "=", true));
            String flexKey = String.join(".", "checkitementry", "asstactitem", "flexfield");
            String flexMustInput = String.join(".", "checkitementry", "isrequire");
            // The data set is closed by try-with-resources even when building the map throws.
            try (DataSet accountDataSet = AccountUtils.getAccountDataSet(orgId, accountTableId, endDate, true, customFilter,
                new String[] {"id", "number", "accheck", flexKey, flexMustInput})) {
                Map<String, VoucherImportAccountInfo> accountNumberInfoMap = new HashMap<>(accountNumberSet.size());
                for (Row row : accountDataSet) {
                    // Each check item of an account comes back as its own row, so one account
                    // number can appear several times.
                    VoucherImportAccountInfo accountInfo = accountNumberInfoMap.get(row.getString("number"));
                    Long accountId = row.getLong("id");
                    String flexField = row.getString(flexKey);
                    Boolean mustInput = row.getBoolean(flexMustInput);
                    if (accountInfo == null) {
                        Map<String, Boolean> flexMustInputMap = new HashMap<>(1);
                        if (StringUtils.isNotBlank(flexField)) {
                            flexMustInputMap.put(flexField, mustInput);
                        }
                        accountNumberInfoMap.put(row.getString("number"),
                            new VoucherImportAccountInfo(accountId, row.getBoolean("accheck"), flexMustInputMap));
                    } else {
                        // Later rows add flex fields only for the id seen first; rows with another
                        // id under the same number are ignored.
                        if (accountInfo.getId() == accountId && StringUtils.isNotBlank(flexField)) {
                            accountInfo.getFlexMustInputMap().put(flexField, mustInput);
                        }
                    }
                }
                accountInfoMap.put(entry.getKey(), accountNumberInfoMap);
            }
        }
        return accountInfoMap;
    }
    
    /**
     * Names of flex fields whose values come from bank account data, or an empty set when the
     * switch is off.
     */
    private Set<String> getBankAccountFlexFields() {
        if (!isEnableAccountBankNumberToId) {
            return Collections.emptySet();
        }
        // ThreadCache keeps the computed set under this key, so repeated calls in the same thread
        // scope reuse it instead of scanning all flex types again.
        return ThreadCache.get(VoucherImportHandler.class.getName() + "#getBankAccountFlexFields",
            () -> FlexUtils.getAllFlexType().stream()
                .filter(x -> "am_accountbank".equals(x.getValueSource())
                    || "bd_accountbanks".equals(x.getValueSource()))
                .map(FlexProperty::getFlexField)
                .collect(Collectors.toSet()));

    }
    
    /**
     * Builds organization number to the bank account numbers used in any bank flex field across
     * the whole import.
     */
    private Map<String, Set<String>> getBankFlexValueNumberSet(VoucherImportDataCollection voucherImportDataCollection) {
        if (!isEnableAccountBankNumberToId) {
            return Collections.emptyMap();
        }
        Set<String> bankAccountFlexFields = getBankAccountFlexFields();
        // Sized by the number of organizations in the collection, the key set of the result.
        Map<String, Set<String>> result = new HashMap<>(voucherImportDataCollection.getOrgNumberSet().size());
        bankAccountFlexFields.stream()
            .map(x -> voucherImportDataCollection.getFlex_org_baseDataNums().row(x))
            .filter(x -> x != null && !x.isEmpty())
            .forEach(x -> x.forEach((k, v) -> {
                // When two bank flex fields hold numbers for the same organization, their sets are
                // combined into the first set stored.
                Set set = result.merge(k, v, (v1, v2) -> {
                    v1.addAll(v2);
                    return v1;
                });
            }));
        return result;
    }

    /**
     *
     * @param bankAccountNumberSet 银行账户编码
     * @param orgId 组织
     * @param bookTypeId 账簿类型
     * @return 银行账户编码到id的映射，有主id时取主id
     */
    private Map<String, Long> getBankAccountNumberIdMap(Set<String> bankAccountNumberSet, long orgId, long bookTypeId) {
        // An empty or null set avoids a database load and yields no resolved ids.
        if (CollectionUtils.isEmpty(bankAccountNumberSet)) {
            return Collections.emptyMap();
        }
        QFilter numberFilter = new QFilter("number", "in", bankAccountNumberSet);
        // The bank account filter for the organization and book type is added only when one is
        // returned.
        FilterInfo filterInfo = FlexFilterUtil.getBankQFilter(orgId, bookTypeId,
            "bd_accountbanks", SourceType.bill, null, Collections.emptyList());
        if (filterInfo != null) {
            numberFilter.and(filterInfo.getFilter());
        }
        // Loads only id, number and master id, which is all the mapping below reads.
        Map<Object, DynamicObject> bankAccountFromDb = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id,number,masterid", numberFilter.toArray());
        // Maps each number to its master id when that is positive, else to its own id; for a
        // duplicate number the entry read later wins.
        return bankAccountFromDb.values()
            .stream()
            .collect(Collectors.toMap(
                x -> x.getString("number"),
                x -> {
                    long masterId = x.getLong("masterid");
                    if (masterId > 0) {
                        return masterId;
                    }
                    return x.getLong("id");
                },
                (oldVal, newVal) -> newVal));
    }


    /**
     * Joins the three ids with "-", the format getAccountInfoMap splits back into exactly three
     * parts.
     */
    private String getAccountInfoMapKey(long orgId, long accountTableId, long periodId) {
        return StringUtils.join(new Object[] {orgId, accountTableId, periodId}, "-");
    }

    /**
     * Chooses the default due date from the organization's option.
     */
    private Date parseDateByOption(VoucherExpireDateOption option, VoucherImportInfo voucherImportInfo) {
        switch (option) {
            case FROM_BIZDATE:
                return voucherImportInfo.getBizDate();
            case FROM_SYSDATE:
                // Uses the current system date passed through DateUtil.makeDateOnDayStrart.
                return DateUtil.makeDateOnDayStrart(new Date());
            // Any option other than the two above falls back to the booked date.
            default:
                return voucherImportInfo.getBookedDate();
        }
    }
}
