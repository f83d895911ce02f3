/*
 * Checks posted general-ledger vouchers before a reversal (write-off). For each voucher that
 * passes, it builds and saves a reversing voucher, plus a gl_reverserelation record linking it to
 * its source. validate() gathers book and org ids, queries the current period year of each book,
 * and gets write-off balances for all vouchers in one batch. It then runs the checks in a fixed
 * order; the first failure adds an error and skips that voucher. createVoucher copies header and
 * entry data, taking entry amounts from the writeOffType setter. All new vouchers are saved
 * together, and relation records are written only for those that saved.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.WriteOffTypeEnum;
import kd.fi.gl.formplugin.voucher.VoucherEditArgHelper;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

public class VoucherAgainstValidator extends AbstractValidator {

    /**
     * Reversal style fixed at construction. It supplies the operation name, the per-entry amount
     * setter, and the code stored in againsttype on both the new voucher and its relation record.
     */
    private final WriteOffTypeEnum writeOffType;

    /**
     * With no argument the validator performs a red reversal.
     */
    public VoucherAgainstValidator() {
        this(WriteOffTypeEnum.RED);
    }

    public VoucherAgainstValidator(WriteOffTypeEnum writeOffType) {
        this.writeOffType = writeOffType;
    }

    private static final Log logger = LogFactory.getLog("VoucherAgainstValidator");

    private static final String COVERYEARGAINST = "coveryeargainst";
    /**
     * Loaded lazily by getGlAppData at most once per validator instance, then reused for every
     * manual reversal voucher this instance creates.
     */
    private DynamicObject glAppData;

    /**
     * The record is loaded through the type of the bill's sourcesys base-data property, so the
     * object matches the field it is later set into in createVoucher.
     */
    private DynamicObject getGlAppData() {
        if (glAppData == null) {
            BasedataProp sourcesysProp = (BasedataProp) this.getValidateContext().getBillEntityType().findProperty("sourcesys");
            glAppData = BusinessDataServiceHelper.loadSingleFromCache("83bfebc8000017ac", (DynamicObjectType) sourcesysProp.getComplexType());
        }
        return glAppData;
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // The operation name comes from writeOffType, so validation messages carry the name of the
        // red or blue operation in use.
        setOperationName((String) writeOffType.getOperationNameGetter().get());
    }

    @Override
    public void validate() {

        // againstVou collects the unsaved reversal vouchers. tempMap maps each source voucher id
        // to its ExtendedDataEntity and each new voucher id to the new voucher, so save errors can
        // be routed back to the source entity through sourcebill.
        List<DynamicObject> againstVou = new ArrayList<>(dataEntities.length);
        Map<Long, Object> tempMap = new HashMap<>(dataEntities.length * 2);

        // 编辑操作时重新加载凭证最新数据
        if (dataEntities.length == 1 && VoucherOpOption.isEditAction()) {
            // Only one entity in an edit action is reloaded. Ids of 0 or less are skipped, and if
            // the reload returns null the passed-in entity is kept.
            DynamicObject oldDataEntity = dataEntities[0].getDataEntity();
            long vchId = oldDataEntity.getLong("id");
            if (vchId > 0) {
                DynamicObjectType dynamicObjectType = oldDataEntity.getDynamicObjectType();
                DynamicObject newDataEntity = BusinessDataServiceHelper.loadSingle(vchId, dynamicObjectType);
                if (newDataEntity != null) {
                    dataEntities[0].setDataEntity(newDataEntity);
                }
            }
        }


        // Sets hold each book and org id once, so the period query and the parameter lookups run
        // once per distinct book or org.
        Set<Long> bookIdSet = new HashSet<>(dataEntities.length);
        Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
        Map<Long, DynamicObject> srcVchDyn = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject vou = dataEntity.getDataEntity();
            Long id = vou.getLong("id");
            bookIdSet.add(vou.getLong("book.id"));
            orgIdSet.add(vou.getLong("org.id"));
            srcVchDyn.put(id, vou);
        }

        // 通过跨年冲销参数控制冲销分录中是否可以包含损益类科目分录
        Map<Long, Boolean> orgId2Param = getOrgId2ParamMap(orgIdSet);
        Map<Long, Integer> cuPeriodMap = new HashMap<>(bookIdSet.size());
        // One query returns the current period year for every book involved, keyed by book id.
        DynamicObjectCollection cuPeriodCollection = QueryServiceHelper.query("gl_accountbook", "id,curperiod.periodyear periodyear",
                new QFilter("id", "in", bookIdSet).toArray());
        for (DynamicObject dyn : cuPeriodCollection) {
            cuPeriodMap.put(dyn.getLong("id"), dyn.getInt("periodyear"));
        }

        // Balances are keyed by source voucher id, then by entry sequence number; createVoucher
        // reads the same map later.
        Map<Long, Map<Integer, WriteOffBalance>> balanceResult = VoucherAgainst.judgeBalanceBatch(srcVchDyn, Collections.emptySet());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject vou = dataEntity.getDataEntity();
            Long id = vou.getLong("id");
            // Only posted vouchers can be reversed. Each check below ends with continue, so a
            // voucher gets at most one message from this loop.
            if (!vou.getBoolean("ispost")) {
                addMessage(dataEntity, ResManager.loadKDString("已过账凭证才能进行冲销。", "VoucherAgainstValidator_1", GLApp.instance.oppluginModule()), ErrorLevel.Error);
                continue;
            }

            int vn = vou.getDynamicObject("period").getInt("periodyear");
            // A voucher period year that differs from the book's current period year marks a
            // cross-year reversal; only then are the entries scanned.
            int bn = cuPeriodMap.get(vou.getLong("book.id"));

            boolean hasProfit = false;
            if (vn != bn) {
                // The labelled block lets break ck end the entry scan at the first entry whose
                // account type record has accounttype "4", setting hasProfit.
                ck:
                {
                    // 检查分录科目包含损益科目 则需要判断是否允许跨年冲销
                    DynamicObjectCollection entries = vou.getDynamicObjectCollection("entries");
                    for (DynamicObject entry : entries) {
                        long accounttypeid = entry.getDynamicObject("account")
                                .getDynamicObject("accounttype")
                                .getLong("id");
                        // The account type record is read from cache for each entry until a match
                        // is found.
                        DynamicObject accounttype = BusinessDataServiceHelper.loadSingleFromCache(accounttypeid, "bd_accounttype");
                        if (accounttype != null && "4".equals(accounttype.getString("accounttype"))) {
                            hasProfit = true;
                            break ck;
                        }
                    }
                }
            }
            // The parameter defaults to false when the org has not set it, so a cross-year voucher
            // flagged by hasProfit is rejected unless coveryeargainst is enabled for its org.
            if (hasProfit && !orgId2Param.get(vou.getLong("org.id"))) {
                // 分录科目不允许包含损益科目，请通过“以前年度损益调整”科目做调整凭证。
                addMessage(dataEntity,
                        ResManager.loadKDString("损益类科目不允许跨年冲销，建议通过“以前年度损益调整”科目做调整凭证。", "VoucherAgainstValidator_3", GLApp.instance.oppluginModule()),
                        ErrorLevel.Error);
                continue;
            }


            Map<Integer, WriteOffBalance> writeOffBalance = balanceResult.get(id);
            // The voucher passes if at least one entry has a local, original or quantity balance
            // for which the matching isXxxBeyondOrZero check returns false. If every entry reports
            // all three as true, the voucher is rejected.
            boolean canReverse = writeOffBalance.values().stream().anyMatch(x -> !x.isLocBeyongOrZero() || !x.isOriBeyondOrZero() || !x.isQtyBeyondOrZero());
            if (!canReverse) {
                addMessage(dataEntity,
                        ResManager.loadKDString("该凭证未冲销金额为零或为负，不可进行冲销。", "VoucherAgainstValidator_4", GLApp.instance.oppluginModule()),
                        ErrorLevel.Error);
                continue;
            }

            if (WriteOffTypeEnum.BLUE == writeOffType) {
                // For blue reversal, this collects the sequence numbers of rows whose local
                // balance is exactly zero but whose original or quantity check fails. For example,
                // rows 2 and 5 join as "2、5" in the message.
                String errorRows = writeOffBalance.entrySet().stream()
                        .filter(x -> x.getValue().getLocBal().signum() == 0 && (!x.getValue().isOriBeyondOrZero() || !x.getValue().isQtyBeyondOrZero()))
                        .map(x -> String.valueOf(x.getKey())).collect(Collectors.joining("、"));
                if (StringUtils.isNotBlank(errorRows)) {
                    addMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%1$s行只有数量或原币金额，凭证只支持红字冲销。", "VoucherAgainstValidator_8", GLApp.instance.oppluginModule()), errorRows),
                            ErrorLevel.Error);
                    continue;
                }
            }

            // Balance carry-over vouchers are rejected last, after all balance checks have passed.
            if (BalanceCarryOverUtils.isCarryOverVoucher(vou)) {
                addMessage(dataEntity,
                        ResManager.loadKDString("冲销失败，余额结转的凭证不能进行冲销操作。", "VoucherAgainstValidator_7", GLApp.instance.oppluginModule()),
                        ErrorLevel.Error);
                continue;
            }

            // The new voucher already has its generated id, so both it and its source entity can
            // be keyed in tempMap before saving.
            DynamicObject temp = createVoucher(vou, balanceResult);
            againstVou.add(temp);
            tempMap.put(vou.getLong("id"), dataEntity);
            tempMap.put(temp.getLong("id"), temp);
        }

        if (!againstVou.isEmpty()) {
            // References are loaded on the new vouchers, then all of them are saved in one
            // operation with the edit_action variable set to true.
            OperateOption op = OperateOption.create();
            op.setVariableValue("edit_action", String.valueOf(true));
            BusinessDataServiceHelper.loadRefence(againstVou.toArray(), againstVou.get(0).getDataEntityType());
            OperationResult result = SaveServiceHelper.saveOperate("gl_voucher", againstVou.toArray(new DynamicObject[0]), op);
            List<DynamicObject> tempList = new ArrayList<>(againstVou.size());
            // On a partial failure, only vouchers whose ids are in the success list get relation
            // records. Each failed voucher's message goes to its source entity, found through
            // sourcebill in tempMap.
            if (!result.isSuccess()) {
                List<Object> succIds = result.getSuccessPkIds();
                Map<Long, String> errInfo = getErrorResult(result);
                for (DynamicObject v : againstVou) {
                    Long id = v.getLong("id");
                    if (!succIds.contains(id)) {
                        addMessage((ExtendedDataEntity) tempMap.get(v.getLong("sourcebill")), errInfo.get(id));
                    } else {
                        tempList.add(v);
                    }
                }
                saveReversRelation(tempList);
            } else {
                saveReversRelation(againstVou);
            }
        }
    }

    /**
     * Reads the coveryeargainst boolean parameter for each org, using false when the parameter is
     * absent.
     */
    private Map<Long, Boolean> getOrgId2ParamMap(Set<Long> orgIdSet) {
        Map<Long, Boolean> orgId2Param = new HashMap<>(orgIdSet.size());
        for (Long orgId : orgIdSet) {
            orgId2Param.put(orgId, SystemParamHelper.getBooleanParam(COVERYEARGAINST, orgId, false));
        }
        return orgId2Param;
    }

    /**
     * Flattens the save operation's validation errors into a map from primary key (the new voucher
     * id) to message. A later error for the same key overwrites an earlier one, so one message per
     * voucher remains.
     */
    private Map<Long, String> getErrorResult(OperationResult result) {
        Map<Long, String> map = new HashMap<>(16);
        List<ValidateResult> vR = result.getValidateResult().getValidateErrors();
        for (ValidateResult validateResult : vR) {
            List<OperateErrorInfo> infos = validateResult.getAllErrorInfo();
            for (OperateErrorInfo info : infos) {
                map.put(Long.valueOf(info.getPkValue().toString()), info.getMessage());
                if (DebugTrace.enable()) {
                    logger.info("save fail: pkValue: " + info.getPkValue() + ",errorInfo:" + info.getMessage() + "---");
                }
            }
        }
        return map;
    }

    /**
     * Builds one relation per saved reversal voucher: srcentity is the original voucher id taken
     * from sourcebill, targentity is the new id, and againsttype is this validator's code. All
     * relations are saved in a single call.
     */
    private void saveReversRelation(List<DynamicObject> datas) {
        List<DynamicObject> list = new ArrayList<>(datas.size());
        for (DynamicObject entity : datas) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("gl_reverserelation");
            DynamicObject re = new DynamicObject(dt);
            re.set("srcentity", entity.getLong("sourcebill"));
            re.set("targentity", entity.get("id"));
            re.set("iseffective", true);
            re.set("againsttype", writeOffType.getCode());
            list.add(re);
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    /**
     * Builds an unsaved gl_voucher from the source voucher. The description prefix joins five
     * localized or copied parts with spaces: reversal label, period name, voucher type name, bill
     * number and voucher suffix.
     */
    private DynamicObject createVoucher(DynamicObject voucher, Map<Long, Map<Integer, WriteOffBalance>> balanceResult) {
        DynamicObject vou = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        String prefix = String.format("%1$s %2$s %3$s %4$s %5$s", ResManager.loadKDString("冲销", "VoucherAgainstValidator_5", GLApp.instance.oppluginModule()),
                voucher.getLocaleString("period.name").getLocaleValue(), voucher.getLocaleString("vouchertype.name").getLocaleValue(), voucher.getString("billno"),
                ResManager.loadKDString("号凭证", "VoucherAgainstValidator_6", GLApp.instance.oppluginModule()));

        // The id is generated before saving so it can serve as the tempMap key and the relation
        // target.
        vou.set("id", DB.genLongId("t_gl_voucher"));
        vou.set("book", voucher.getDynamicObject("book"));
        vou.set("org", voucher.getDynamicObject("org"));
        vou.set("description", voucher.getString("description"));
        vou.set("vouchertype", voucher.getDynamicObject("vouchertype"));
        vou.set("billstatus", "A");
        vou.set("isreverse", true);
        vou.set("againsttype", writeOffType.getCode());
        DynamicObject curperiod = voucher.getDynamicObject("book").getDynamicObject("curperiod");
        long period = voucher.getLong("period_id");
        EntryProp eprop = (EntryProp) voucher.getDynamicObjectType().getProperty("entries");
        TextAreaProp edescProp = (TextAreaProp) eprop.getDynamicCollectionItemPropertyType().getProperty("edescription");
        // The maximum length of the entry description field caps both the header vdescription and
        // every entry description.
        int length = edescProp.getMaxLenth();
        vou.set("vdescription", getNewDesc(prefix, voucher.getString("vdescription"), length));
        // Period ids are compared numerically. If the source period is at or before the book's
        // current period, the reversal goes into the current period. Its booked date is the
        // current time when that falls strictly between the period's begin and end dates,
        // otherwise the period end date. A later source period keeps the source period and dates.
        if (period <= curperiod.getLong("id")) {
            vou.set("bizdate", voucher.getDate("bizdate"));
            DynamicObject pagePeriod = BusinessDataServiceHelper.loadSingleFromCache(curperiod.getLong("id"), "bd_period");
            Date endDate = pagePeriod.getDate("enddate");
            Date beginDate = pagePeriod.getDate("begindate");
            Date currentDate = new Date();
            Date bookDate = endDate;
            if (currentDate.after(beginDate) && currentDate.before(endDate)) {
                bookDate = currentDate;
            }
            vou.set("bookeddate", bookDate);
            vou.set("period", pagePeriod);
        } else {
            vou.set("bizdate", voucher.getDate("bizdate"));
            vou.set("bookeddate", voucher.getDate("bookeddate"));
            vou.set("period", voucher.getDynamicObject("period"));
        }
        vou.set("booktype", voucher.getDynamicObject("booktype"));
        vou.set("mainstatus", voucher.getString("mainstatus"));
        vou.set("suppstatus", voucher.getString("suppstatus"));
        vou.set("sourcebill", voucher.getLong("id"));
        // handtype defaults to "true". In that case the voucher is marked manual with the GL
        // source system and gl_voucher as source bill type; otherwise the source voucher's source
        // fields are copied.
        String handtype = getOption().getVariableValue("handtype", Boolean.TRUE.toString());
        if (Boolean.TRUE.toString().equals(handtype)) {
            vou.set("sourcetype", "0");
            vou.set("sourcesys", getGlAppData());
            vou.set("sourcebilltype_id", "gl_voucher");
        } else {
            vou.set("sourcetype", voucher.get("sourcetype"));
            vou.set("sourcesys", voucher.get("sourcesys"));
            vou.set("sourcebilltype", voucher.get("sourcebilltype"));
        }
        vou.set("creator_id", RequestContext.get().getCurrUserId());
        vou.set("createtime", new Date());
        int seq = 1;
        // Entries are numbered from 1 in source order, and the same number is the key into
        // writeOffBalance, so row n of the new voucher reads the balance stored under key n.
        Map<Integer, WriteOffBalance> writeOffBalance = balanceResult.get(voucher.getLong("id"));
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        vou.getDynamicObjectCollection("entries").clear();
        // Computed once per voucher from the source org and booked date. When true, both cash-flow
        // amounts below are negated.
        boolean isLocalSet = CashflowLocalSetUtil.isLocalSetThread(voucher.getLong("org.id"), voucher.getDate("bookeddate"));
        for (DynamicObject entry : entries) {
            DynamicObject newEntry = vou.getDynamicObjectCollection("entries").addNew();
            newEntry.set("seq", seq);
            newEntry.set("edescription", getNewDesc(prefix, entry.getString("edescription"), length));
            newEntry.set("account", entry.getDynamicObject("account"));

            if (entry.getDate("expiredate") != null) {
                // The expiry date is not copied from the source; it is recomputed from the new
                // voucher by the configured date parser.
                newEntry.set("expiredate", VoucherEditArgHelper.getExpireDateOption(vou).getDateParser().apply(vou));
            }

            newEntry.set("assgrp", entry.get("assgrp"));
            newEntry.set("currency", entry.getDynamicObject("currency"));
            newEntry.set("localrate", entry.get("localrate"));
            newEntry.set("measureunit", entry.getDynamicObject("measureunit"));
            newEntry.set("price", entry.getBigDecimal("price"));
            // 分录可冲销余额
            WriteOffBalance rowBal = writeOffBalance.get(seq);
            newEntry.set("businessnum", entry.getString("businessnum"));
            // Amounts are not copied from the source entry; the writeOffType setter fills them
            // from the row's remaining write-off balance.
            writeOffType.getEntryAmountSetter().accept(rowBal, newEntry);

            DynamicObject mainCfItem = entry.getDynamicObject("maincfitem");
            if (mainCfItem != null) {
                // crSubDr is credit minus debit in local currency on the new entry. For example,
                // debit 0 and credit 100 give 100; an item with direction "o" turns this into
                // -100, and isLocalSet flips the sign once more.
                BigDecimal crSubDr = newEntry.getBigDecimal("creditlocal").subtract(newEntry.getBigDecimal("debitlocal"));
                newEntry.set("maincfitem", mainCfItem);
                newEntry.set("maincfassgrp", entry.getLong("maincfassgrp.id"));
                BigDecimal mainCfAmount = mainCfItem.getString("direction").equals("o") ? crSubDr.negate() : crSubDr;
                newEntry.set("maincfamount", isLocalSet ? mainCfAmount.negate() : mainCfAmount);
            }
            DynamicObject suppCfItem = entry.getDynamicObject("suppcfitem");
            if (suppCfItem != null) {
                BigDecimal crSubDr = newEntry.getBigDecimal("creditlocal").subtract(newEntry.getBigDecimal("debitlocal"));
                newEntry.set("suppcfitem", suppCfItem);
                newEntry.set("suppcfamount", isLocalSet ? crSubDr.negate() : crSubDr);
            }

            // 复制分录上存在的通用辅助核算字段
            for (int index = 0; ; ) {
                DynamicProperty property;
                if ((property = entry.getDynamicObjectType().getProperty(GLField.id_(CommonAssistUtil.getComassistField(++index)))) == null) {
                    break;
                }
                newEntry.set(property.getName(), property.getValueFast(entry));
            }
            seq++;
        }
        return vou;
    }

    /**
     * Appends "-" and the description when it is not blank; for example, prefix "P" and
     * description "abc" give "P-abc". The result is cut to maxLength unless maxLength is -1.
     */
    private String getNewDesc(String prefix, String desc, int maxLength) {
        if (StringUtils.isNotBlank(desc)) {
            prefix += "-" + desc;
        }
        if (-1 != maxLength && prefix.length() > maxLength) {
            prefix = prefix.substring(0, maxLength);
        }
        // A second cap applies: when NoticeUtils.getChineseStrLen reports more than 85, the string
        // is cut to its first 85 characters.
        return NoticeUtils.getChineseStrLen(prefix) > 85 ? prefix.substring(0, 85) : prefix;
    }

}
