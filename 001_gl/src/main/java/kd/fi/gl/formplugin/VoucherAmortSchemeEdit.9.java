package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.consts.AccountType;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.basedata.AssistantDataDetailConstant;
import kd.fi.gl.constant.basedata.AsstactTypeConstant;
import kd.fi.gl.constant.basedata.BaseDataConstant;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.finalprocess.info.scheme.DynamicEntity;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.util.TaxReportFormHelper;

/**
 * 凭证摊销单据插件
 */
public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {

    /**
     * Holder for a currency's id and amount precision, filled from bd_currency rows during import.
     */
    private static class Currency {

        private Long id;
        private int amtprecision;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public int getAmtprecision() {
            return amtprecision;
        }

        public void setAmtprecision(int amtprecision) {
            this.amtprecision = amtprecision;
        }
    }

    /**
     * Rejects budget-type accounts for amortised or target entries; billNo and index appear only
     * in the error message.
     */
    private void checkIsFinancialAcc(DynamicObject dyn, String billNo, int index) {
        if (AccountType.isBudGetType(dyn.getString("accounttype.accounttype"))) {
            throw new KDBizException(ResManager.loadKDString(
                    String.format("编码为：%1$s的模板第%2$s条分录的待摊 / 转入科目不能为预算会计科目。", billNo, index),
                    "VoucherAmortSchemeEdit_80", "fi-gl-formplugin",
                    new Object[0]));
        }
    }

    private Map<String, DynamicObject> getAcctnum2Dyn(List<Map<String, Object>> targetaccounts, Long orgId, Long accountTable, String field) {
        // Each map in targetaccounts must hold a map under field with a "number" key, or the loop
        // throws.
        Map<String, DynamicObject> map = new HashMap<>(targetaccounts.size());
        List<String> acctNumbers = new ArrayList<>(targetaccounts.size());
        for (Map<String, Object> targetaccount : targetaccounts) {
            acctNumbers.add(((Map) targetaccount.get(field)).get("number").toString());
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("accounttable", "=", accountTable));
        QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        filters.add(qids);
        filters.add(new QFilter("number", "in", acctNumbers));
        // Only account rows whose enddate equals the fixed date from getEndDate() are loaded.
        filters.add(new QFilter("enddate", "=", getEndDate()));
        Map<Object, DynamicObject> dynmap = BusinessDataServiceHelper.loadFromCache("bd_accountview",
                "id,number,acctcurrency,currencyentry.currency,accounttype.accounttype", filters.toArray(new QFilter[0]));
        // Keyed by account number; if two loaded rows share a number, the later one replaces the
        // earlier.
        for (DynamicObject dyn : dynmap.values()) {
            map.put(dyn.getString("number"), dyn);
        }
        return map;
    }

    private Date getEndDate() {
        try {
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
            // This literal always parses, so the catch only satisfies the checked exception.
            return dt.parse("2999-12-31");
        } catch (ParseException e) {
            throw new KDBizException("date parse error");
        }
    }

    /**
     * 导入 根据币别编码查询币别
     */
    private Map<String, Currency> getCurrencyNumber2Dyn(List<Map<String, Object>> targetaccounts, String field) {
        List<String> currencyNumbers = new ArrayList<>(targetaccounts.size());
        Map<String, Currency> map = new HashMap<>(targetaccounts.size());
        for (Map<String, Object> targetaccount : targetaccounts) {
            currencyNumbers.add(((Map) targetaccount.get(field)).get("number").toString());
        }
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + "#getCurrencyNumber2Dyn", "bd_currency", "id,amtprecision,number",
                new QFilter("number", "in", currencyNumbers).toArray(), null)) {
            for (Row row : ds) {
                Currency currency = new Currency();
                currency.setId(row.getLong("id"));
                // Unboxed to int, so a row with a null amtprecision throws here.
                currency.setAmtprecision(row.getInteger("amtprecision"));
                map.put(row.getString("number"), currency);
            }
        }
        return map;
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // Passing null makes every failed check throw KDBizException instead of showing a tip, so
        // the imported bill is rejected.
        checkForSave(null);
    }

    /**
     * <p>根据会计科目Number 查询会计科目id</p>
     *
     * @return java.lang.Long
     */
    private Long queryAccIdByNumber(Long orgId, Long accountTable, String number) {
        // Stays null when no account with this number exists in the table for the org.
        Long accId = null;
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("accounttable", "=", accountTable));
        QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        filters.add(qids);
        filters.add(new QFilter("number", "=", number));
        DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountview", "id", filters.toArray(new QFilter[0]));
        if (dyn != null) {
            accId = dyn.getLong("id");
        }
        return accId;
    }

    /**
     * @param assgrp    核算维度
     * @param assists   核算项目id
     * @param org       组织
     * @param autorowid 核算维度行标识
     * @param number    编码
     * @param index     分录序号
     * @return 核算维度对象及替换为名称后的核算维度文本
     */
    private Map<String, Object> newAmortassgrp(String assgrp, List<Long> assists, Long org, String autorowid, String number, int index) {
        Map<String, Object> result = new HashMap<>(2);
        // Expected text is "name:v1,v2;name2". For example, "A:1,2;B" gives A -> [1, 2] and B ->
        // [] (no values).
        String[] assgrpArray = assgrp.split(";");
        Map<String, String[]> map = new HashMap<>(assgrpArray.length);
        List<String> assgrpName = new ArrayList<>(assgrpArray.length);
        for (int i = 0; i < assgrpArray.length; i++) {
            String[] keyValue = assgrpArray[i].split(":");
            // A part with more than one ':' such as "A:1:2" cannot be split into a name and
            // values.
            if (keyValue.length > 2) {
                throw new KDBizException(ResManager.loadKDString(
                        String.format("编码为：%1$s的模板第%2$s条分录核算维度填写不正确", number, index),
                                "VoucherAmortSchemeEdit_39",
                                "fi-gl-formplugin", new Object[0]));
            } else if (keyValue.length == 1) {
                map.put(keyValue[0], new String[0]);
            } else {
                String[] values = keyValue[1].split(",");
                map.put(keyValue[0], values);
            }
            assgrpName.add(keyValue[0]);
        }

        List<QFilter> list = new ArrayList<>(2);
        list.add(new QFilter("id", "in", assists));
        list.add(new QFilter("name", "in", assgrpName));
        List<DynamicEntity> asstactTypeEntityList = new AsstactTypeConstant().loadEntity(list, new PropertyKey[]{AsstactTypeConstant.Entity_ID, AsstactTypeConstant.Entity_Name,
                AsstactTypeConstant.Entity_Number, AsstactTypeConstant.Entity_BaseDataType, AsstactTypeConstant.Entity_AssistantType, AsstactTypeConstant.Entity_ValueType});
        // The result stays empty when no dimension type matches, or when every matched type has
        // value type none.
        if (!asstactTypeEntityList.isEmpty()) {
            int count = 0;
            MainEntityType autoExpEntityType = EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp");
            DynamicObject assgrpEntity = (DynamicObject) autoExpEntityType.createInstance();
            assgrpEntity.set("org", org);
            assgrpEntity.set("assgrprow", autorowid);
            for (DynamicEntity asstactTypeEntity : asstactTypeEntityList) {
                String asstactTypeName = asstactTypeEntity.getLocalString(AsstactTypeConstant.Entity_Name);
                String[] asstactValueNumber = map.get(asstactTypeName);
                QFilter numberFilter = AssistantDataDetailConstant.Entity_Number.getFilter("in", asstactValueNumber);
                String valueSource = asstactTypeEntity.getInnerString(new PropertyKey[]{AsstactTypeConstant.Entity_BaseDataType,
                        BaseDataConstant.Entity_Number});
                String valueType = asstactTypeEntity.getString(AsstactTypeConstant.Entity_ValueType);
                switch (AssistValueType.getTypeEnum(valueType)) {
                    case baseData:
                        Optional<QFilter> baseDataF = Optional.ofNullable(BaseDataServiceHelper.getBaseDataFilter(valueSource, org));
                        baseDataF.ifPresent(numberFilter::and);
                        break;
                    case assistData:
                        valueSource = "bos_assistantdata_detail";
                        numberFilter.and(AssistantDataDetailConstant.Entity_Group.getFilter("=", asstactTypeEntity.getLong(AsstactTypeConstant.Entity_AssistantType)));
                        break;
                    case none:
                        // This continue skips to the next dimension type, so types with value type
                        // none get no entry row.
                        continue;
                    default:
                        break;
                }
                DynamicObjectCollection entrys = assgrpEntity.getDynamicObjectCollection("entryentity");
                DynamicObject row = entrys.addNew();
                row.set("fieldname_id", asstactTypeEntity.getLong(AsstactTypeConstant.Entity_ID));
                BusinessDataServiceHelper.loadRefence(new Object[]{row}, row.getDataEntityType());
                // Manual-text dimensions store the raw values joined by ';' and skip the lookup,
                // so their numbers are not replaced by names in the returned text.
                if (AssistValueType.isManualTxt(valueType)) {
                    row.set("txtval", String.join(";", asstactValueNumber));
                    count++;
                    continue;
                }
                DynamicObjectCollection multiBaseDataValueEntry = row.getDynamicObjectCollection("value");
                DynamicObjectCollection assistItemValueDOC = QueryServiceHelper.query(valueSource, "id,name,number", new QFilter[]{numberFilter});
                for (DynamicObject assistItemValue : assistItemValueDOC) {
                    // Replaces every occurrence of the number as a substring of the whole text,
                    // not only within this dimension's part.
                    assgrp = assgrp.replace(assistItemValue.getString("number"), assistItemValue.getString("name"));
                    DynamicObject mulBaseRow = new DynamicObject(multiBaseDataValueEntry.getDynamicObjectType());
                    mulBaseRow.set("fbasedataid", assistItemValue.get("id"));
                    mulBaseRow.set("fbasedataid_id", assistItemValue.get("id"));
                    multiBaseDataValueEntry.add(mulBaseRow);
                }
                count++;
            }
            // count counts entry rows added. With none added, neither "dyn" nor "msg" is returned.
            if (count > 0) {
                result.put("dyn", assgrpEntity);
                result.put("msg", assgrp);
            }
        }
        return result;
    }

    /**
     * 根据科目id 查询核算项目
     */
    private static List<Long> queryAccountAssist(Long accountId) {
        List<Long> idList = new ArrayList<>();
        DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem asstactitem",
                new QFilter("id", "=", accountId).toArray());
        for (DynamicObject dyn : dyns) {
            idList.add(dyn.getLong("asstactitem"));
        }
        // remove(0L) boxes to Long and removes the first 0 entry by value, not the element at
        // index 0.
        idList.remove(0L);
        return idList;
    }

    /**
     * 通过科目核算项目信息查询余额
     *
     * @return 原币和本位币
     */
    private Tuple<BigDecimal, BigDecimal> getBalanceAmountForImport(Long orgId, Long bookTypeId, Long accountTableId, String selector, QueryParam queryParam) {
        // Begin and end period are both the current period, so the sums are the closing balances
        // of that period.
        Long beginPeriodId = TaxReportFormHelper.getCurPeriod(orgId, bookTypeId);
        Long endPeriodId = beginPeriodId;
        try (DataSet dt = BalanceQueryExecutor.getInstance().getBalance(selector, new Long[]{orgId}, bookTypeId, accountTableId, beginPeriodId, endPeriodId, queryParam)) {
            Iterator<Row> irow = dt.iterator();
            BigDecimal totalOri = BigDecimal.ZERO;
            BigDecimal totalLoc = BigDecimal.ZERO;
            // No balance rows yields (0, 0).
            if (irow.hasNext()) {
                while (irow.hasNext()) {
                    Row next = irow.next();
                    totalOri = totalOri.add(next.getBigDecimal("endfor"));
                    totalLoc = totalLoc.add(next.getBigDecimal("endlocal"));
                }
                return new Tuple<>(totalOri, totalLoc);
            } else {
                return new Tuple<>(BigDecimal.ZERO, BigDecimal.ZERO);
            }
        }
    }

    private QueryParam getQueryParam(Long accId, Long currencyId) {
        QueryParam param = new QueryParam();
        //科目
        param.setAccountFilter(new QFilter("id", "=", accId));
        //币种
        param.setCurrencyIds(new Long[]{currencyId});
        //只取末级科目数据
        param.setOnlyLeafAcctBal(true);
        //默认不显示余额为0的期初期末数据
        param.setZeroBalNoDisplay(true);
        return param;
    }

    private boolean checkForSave(BeforeDoOperationEventArgs args) {
        IDataModel model = getModel();
        // Custom and non-custom amortisation styles use different checks. A failure in either
        // stops the save before the checks below.
        if (AmortStyle.isCustome(model.getValue("amortstyle").toString())) {
            if (!customAmortCheck(args)) {
                return false;
            }
        } else if (!noCustomAmortCheck(args)) {
            return false;
        }

        DynamicObjectCollection destColl = model.getEntryEntity("destaccounts");
        int destdirction = 0;
        for (DynamicObject dyn : destColl) {
            int dirction = dyn.getInt("destdirection");
            // The first row sets the required direction. A 0 direction counts as unset, but once a
            // direction is set, any row that differs, 0 included, fails.
            if (destdirction == 0) {
                destdirction = dirction;
            } else {
                if (destdirction != dirction) {
                    setCancelInfo(args, ResManager.loadKDString("请重新设置转入科目生成方向，转入生成方向需一致。",
                            "VoucherAmortSchemeEdit_69", "fi-gl-formplugin",
                            new Object[0]));
                    return false;
                }
            }
        }
        // The cast assumes totalamount is a non-null BigDecimal. A zero total is refused because
        // no usable voucher could be generated.
        if (((BigDecimal) model.getValue("totalamount")).compareTo(BigDecimal.ZERO) == 0) {
            setCancelInfo(args, ResManager.loadKDString("待摊科目金额相加为0，无法生成有效凭证，请重新建立凭证摊销方案。",
                    "VoucherAmortSchemeEdit_56", "fi-gl-formplugin",
                    new Object[0]));
            return false;
        }

        //待摊分录重复检测
        DynamicObjectCollection targetColl = model.getEntryEntity("targetaccounts");
        // Rows are removed while iterating, so a copy is used and the model's entry rows stay
        // untouched.
        DynamicObjectCollection targetCollCopy = (DynamicObjectCollection) targetColl.clone();
        Iterator<DynamicObject> targeIterator = targetCollCopy.iterator();
        int plandirection = 0;
        while (targeIterator.hasNext()) {
            DynamicObject entry1 = targeIterator.next();
            if (BigDecimal.ZERO.compareTo(entry1.getBigDecimal("planamount")) == 0) {
                setCancelInfo(args, ResManager.loadKDString("待摊金额取值为空，请检查设置。",
                        "VoucherAmortSchemeEdit_16", "fi-gl-formplugin",
                        new Object[0]));
            }
            int dirction = entry1.getInt("plandirection");
            if (plandirection == 0) {
                plandirection = dirction;
            } else {
                if (plandirection != dirction) {
                    setCancelInfo(args, ResManager.loadKDString("请重新设置待摊科目生成方向，待摊科目生成方向需一致。",
                            "VoucherAmortSchemeEdit_70", "fi-gl-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    return false;
                }
            }
            // The head row is removed before the inner scan, so it is compared only with the rows
            // after it.
            targeIterator.remove();
            while (targeIterator.hasNext()) {
                DynamicObject entry2 = targeIterator.next();
                // Two rows clash when account, currency and dimension row id all match.
                if (compareEntry(entry1, entry2, "targetaccount_id", "targetcurrency_id", "targetrowid")) {
                    setCancelInfo(args, String.format(ResManager.loadKDString("待摊科目第%1$s行与第%2$s行科目币别及核算维度设置相同，请重新设置",
                            "VoucherAmortSchemeEdit_17", "fi-gl-formplugin",
                            new Object[0]), entry1.getString("seq"), entry2.getString("seq")));
                    return false;
                }
            }
            // Restarting on the shrunken copy makes each pair be compared once. With rows 1, 2 and
            // 3 the pairs are (1,2), (1,3) and (2,3).
            targeIterator = targetCollCopy.iterator();
        }
        //转入科目分录重复检测
        DynamicObjectCollection destCollCopy = (DynamicObjectCollection) destColl.clone();
        Iterator<DynamicObject> destIterator = destCollCopy.iterator();
        while (destIterator.hasNext()) {
            DynamicObject entry1 = destIterator.next();
            destIterator.remove();
            while (destIterator.hasNext()) {
                DynamicObject entry2 = destIterator.next();
                if (compareEntry(entry1, entry2, "destaccount_id", "destcurrency_id", "destrowid")) {
                    setCancelInfo(args, String.format(ResManager.loadKDString("转入科目第%1$s行与第%2$s行科目币别及核算维度设置相同，请重新设置",
                            "VoucherAmortSchemeEdit_18", "fi-gl-formplugin",
                            new Object[0]), entry1.getString("seq"), entry2.getString("seq")));
                    return false;
                }
            }
            // Same pairwise scheme as for the amortised rows, without the direction and amount
            // checks.
            destIterator = destCollCopy.iterator();
        }
        return true;
    }

    /**
     * With an operation event, the tip is shown and the operation cancelled. Without one, as on
     * import, the message is thrown instead.
     */
    private void setCancelInfo(BeforeDoOperationEventArgs args, String info) {
        if (args != null) {
            this.getView().showTipNotification(info);
            args.setCancel(true);
        } else {
            throw new KDBizException(info);
        }
    }
}
