package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.PlanType;

public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {
    /**
     * Divisor for percentages: ratios are held as 30 for 30%, not 0.3.
     */
    private BigDecimal oneHundred = new BigDecimal(100);

    /**
     * Resolved currency: its id and the amount precision used when rounding that currency's
     * amounts.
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
     * Validates one imported amortisation scheme and rewrites its source map in place. Numbers are
     * resolved to ids, and rates, local amounts, the per-period amount and destination amounts or
     * ratios are filled in. Any failed check throws before the save at the end, so no assist-group
     * row is stored for a scheme that fails validation.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e){
        super.beforeImportData(e);
        Map<String, Object> map = e.getSourceData();
        List<DynamicObject> assistList = new ArrayList<>();
        Map<String, Object> startPeriod = (Map<String, Object>) map.get("startperiod");
        Map<String, Object> org = (Map<String, Object>) map.get("org");
        Map<String, Object> bookType = (Map<String, Object>) map.get("accountbooks");
        String amortstyle = map.get("amortstyle").toString();
        String billNo = (String) map.get("number");
        if (!isNumberMatches((String) map.get("planperiod"))) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，待摊期间数输入格式不正确。", billNo),
                    "VoucherAmortSchemeEdit_59", "fi-gl-formplugin"));
        }
        // Zero is rejected here because planperiod is the divisor of the per-period amount further
        // down.
        if (map.get("planperiod").equals("0")){
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，待摊期间数不能为0。", billNo),
                    "VoucherAmortSchemeEdit_65", "fi-gl-formplugin"));
        }
        if (!AmortStyle.AVERAGE.getValue().equals(amortstyle) && !AmortStyle.CUSTOME.getValue().equals(amortstyle)) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，摊销方式不支持。", billNo),
                    "VoucherAmortSchemeEdit_41", "fi-gl-formplugin"));
        }
        QFilter orgFilter = new QFilter("number", "=", org.get("number"));
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id", orgFilter.toArray());
        if (orgDyn == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，核算组织不存在，请检查方案。", billNo),
                    "VoucherAmortSchemeEdit_48", "fi-gl-formplugin"));
        }
        Long orgId = orgDyn.getLong("id");

        DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[] {new QFilter("number", "=", bookType.get("number"))});
        if (bookTypeDyn == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，账簿类型不存在。", billNo),
                    "VoucherAmortSchemeEdit_64", "fi-gl-formplugin"));
        }
        Long bookTypeId = bookTypeDyn.getLong("id");

        DynamicObject accountBookDyn = QueryServiceHelper.queryOne("gl_accountbook",
                "periodtype,exratetable,basecurrency,basecurrency.amtprecision amtprecision,accounttable,curperiod,isbizunit",
                new QFilter[] {
                        new QFilter("org", "=", orgId),
                        new QFilter("bookstype", "=", bookTypeId)
                });
        if (accountBookDyn == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，账簿类型不存在，请检查方案。", billNo),
                    "VoucherAmortSchemeEdit_47", "fi-gl-formplugin"));
        }
        if (!accountBookDyn.getBoolean("isbizunit")) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，核算组织不是实体组织，请检查方案。", billNo),
                    "VoucherAmortSchemeEdit_66", "fi-gl-formplugin"));
        }
        Long exrateTableId = accountBookDyn.getLong("exratetable");
        Long baseCurrencyId = accountBookDyn.getLong("basecurrency");
        Long accountTable = accountBookDyn.getLong("accounttable");
        Long curperiod = accountBookDyn.getLong("curperiod");
        int amtprecision = accountBookDyn.getInt("amtprecision");
        Map<String, Object> currency = new HashMap<>(3);
        currency.put("id", baseCurrencyId);
        // The scheme's currency is always the account book's base currency, whatever the file
        // says.
        map.put("currency", currency);

        DynamicObject periodDyn = QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter[]{
                    new QFilter("periodtype", "=", accountBookDyn.get("periodtype")),
                    new QFilter("number", "=", startPeriod.get("number"))
        });
        if (periodDyn == null){
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，开始期间不存在。", billNo),
                    "VoucherAmortSchemeEdit_46", "fi-gl-formplugin"));
        }
        // The start period is compared with the book's current period by id.
        if (periodDyn.getLong("id")<curperiod){
			throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，开始期间早于当前期间，请检查方案。", billNo),
					"VoucherAmortSchemeEdit_49", "fi-gl-formplugin"));
        }
        // Resolved ids are written back into the nested maps so that the import maps them as
        // references.
        startPeriod.put("id", periodDyn.getLong("id"));

        BigDecimal totalamount = BigDecimal.ZERO;
        List<Map<String, Object>> targetaccounts = (List<Map<String, Object>>) map.get("targetaccounts");
        // Currencies and accounts for all target rows are looked up once before the loop, not per
        // row.
        Map<String, Currency> currencyNumber2Dyn = getCurrencyNumber2Dyn(targetaccounts, "targetcurrency");
        Map<String, DynamicObject> acctnum2Dyn = getAcctnum2Dyn(targetaccounts, orgId, accountTable, "targetaccount");
        int index = 0;
        for (Map<String, Object> targetaccount : targetaccounts){
            index++;
            String number = ((Map<String, Object>) targetaccount.get("targetaccount")).get("number").toString();
            Long accId = null;
            // 方案中分录的待摊科目
            DynamicObject accountDyn = acctnum2Dyn.get(number);
            if (accountDyn != null) {
                accId = accountDyn.getLong("id");
                checkIsFinancialAcc(accountDyn, billNo, index);
            }
            if (accId == null){
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录科目填写不正确。",billNo,index),
                        "VoucherAmortSchemeEdit_43", "fi-gl-formplugin"));
            }
            ((Map<String, Object>) targetaccount.get("targetaccount")).put("id", accId);

            // 方案中分录的待摊科目的币别
            Currency currencyDyn = currencyNumber2Dyn.get(((Map<String, Object>) targetaccount.get("targetcurrency")).get("number"));
            if (currencyDyn == null){
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录币别不存在。",billNo,index),
						"VoucherAmortSchemeEdit_61", "fi-gl-formplugin"));
            }
            // Base-currency rows keep a rate of 1, so their local amount equals planamount.
            BigDecimal newRate = BigDecimal.ONE;
            Long currencyId = currencyDyn.getId();
            int targetAmtprecision = currencyDyn.getAmtprecision();

            ((Map<String, Object>) targetaccount.get("targetcurrency")).put("id", currencyId);
            String plantype = targetaccount.get("plantype").toString();
            if (PlanType.VOUCHER.getValue().equals(plantype)) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，暂不支持按凭证号的取值来源。",number),
                        "VoucherAmortSchemeEdit_40", "fi-gl-formplugin"));
            }
            // 判断科目下的币别是否进行核算
            if (!checkCurrency(accountDyn, currencyId, baseCurrencyId)){
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录待摊科目币别不进行核算。",number, index),
						"VoucherAmortSchemeEdit_53", "fi-gl-formplugin"));
            }
            if (plantype.equals(PlanType.VOUCHER.getValue())){ //按凭证号取值
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板%2$s条分录暂不支持按凭证号取值。",billNo,index),
                        "VoucherAmortSchemeEdit_45", "fi-gl-formplugin"));
            } else if (PlanType.FIXED.getValue().equals(plantype)) {
                // Only fixed rows need planamount in the file. Balance-based rows get it from the
                // balance query.
                if (!targetaccount.containsKey("planamount")) {
                    throw new KDBizException(String.format(ResManager.loadKDString(String.format("编码为：%1$s的模板的%2$s条分录科目待摊金额为空。",billNo,index),
                            "VoucherAmortSchemeEdit_51", "fi-gl-formplugin"), billNo, number));
                }
                if (!isNumberMatches((String) targetaccount.get("planamount"))) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录待摊金额格式不正确。",billNo,index),
                            "VoucherAmortSchemeEdit_62", "fi-gl-formplugin"));
                }
            }
            if (currencyId.compareTo(baseCurrencyId) != 0){
                // The rate is looked up for today's date, not for the start period. The same rate
                // is reused for all destination amounts of this row's currency.
                newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, new Date());
                if (newRate == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString(String.format("编码为：%1$s的模板的%2$s条分录科目币别未设置汇率。",billNo,index),
                            "VoucherAmortSchemeEdit_58", "fi-gl-formplugin"), billNo, number));
                }
            }

            // The rate is stored even when it is 1, so every target row carries one.
            targetaccount.put("rate", newRate);
            // 生成分录行标识
            String rowId = genRowId();
            targetaccount.put("targetrowid", rowId);
            // 处理辅助项
            String targetassgrp = (String) targetaccount.get("targetassgrp");

            // 余额查询参数
            QueryParam param = getQueryParam(accId, currencyId);
            // Assist groups are handled before the balance query below. Their group ids narrow the
            // query param, so a balance-based row reads only the balance of that assist
            // combination.
            if (!StringUtils.isEmpty(targetassgrp)){
                List<Long> assists = queryAccountAssist(accId);
                Map<String, Object> result = newAmortassgrp(targetassgrp, assists, orgId, rowId, billNo, index);

                DynamicObject value = (DynamicObject) result.get("dyn");
                if (value != null) {
                    DynamicObjectCollection entryEntity = value.getDynamicObjectCollection("entryentity");
                    Set<Long> assGrpIds = FinalProcessAssgrp.create(entryEntity).getHgIds();
                    param.setAssGrpIds(assGrpIds);
                    assistList.add(value);
                    targetaccount.put("targetassgrp", result.get("msg"));
                }
            }

            // For a balance-based row, planamount is not taken from the file. It is overwritten
            // with the foreign closing balance, rounded to the target currency's precision.
            if (plantype.equals(PlanType.ENDLOCAL.getValue())){ //按余额
                Tuple<BigDecimal, BigDecimal> endfor = getBalanceAmountForImport(
                        orgId, bookTypeId, accountTable, "account,assgrp,endfor,endlocal", param);
                // Either balance being zero rejects the row, even when the other is non-zero.
                if (endfor.item1.compareTo(BigDecimal.ZERO) == 0 || endfor.item2.compareTo(BigDecimal.ZERO) == 0){
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板的%2$s条分录科目期末余额为0。",billNo,index),
							"VoucherAmortSchemeEdit_44", "fi-gl-formplugin"));
				}
				targetaccount.put("planamount", endfor.item1.setScale(targetAmtprecision, RoundingMode.HALF_UP));
            }
            // 本位币金额
            BigDecimal targetLocal = new BigDecimal(targetaccount.get("planamount").toString()).multiply(newRate).setScale(amtprecision, RoundingMode.HALF_UP);
            targetaccount.put("targetlocal", targetLocal);

            // totalamount sums local amounts only, so rows in different currencies can be added.
            totalamount = totalamount.add(targetLocal);
        }
        map.put("totalamount", totalamount);
        // 每期待摊金额
        BigDecimal periodamortamount = totalamount.divide(new BigDecimal(map.get("planperiod").toString()), totalamount.scale(), RoundingMode.HALF_UP);
        map.put("periodamortamount", periodamortamount);
        if (AmortStyle.CUSTOME.getValue().equals(amortstyle)){
            // Custom style needs at least the custompolicies key. Its amounts are only
            // format-checked, not summed against the total.
            if (!map.containsKey("custompolicies")) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板,没有自定义摊销数据，请选择正确摊销方式。",billNo),
                        "VoucherAmortSchemeEdit_55", "fi-gl-formplugin"));
            }
            List<Map<String, Object>> custompolicies = (List<Map<String, Object>>) map.get("custompolicies");
            int index2 = 0;
            for (Map<String, Object> custompolicie : custompolicies) {
                index2++;
                Map<String, Object> cperiod = (Map<String, Object>) custompolicie.get("cperiod");
                DynamicObject customPeriodDyn = QueryServiceHelper.queryOne("bd_period", "id",
                        new QFilter[]{
                                new QFilter("periodtype", "=", accountBookDyn.get("periodtype")),
                                new QFilter("number", "=", cperiod.get("number"))
                        });
                // A custom period earlier than the book's current period is refused, in the same
                // way as the start period.
                if (customPeriodDyn != null) {
                    if (customPeriodDyn.getLong("id") < curperiod) {
                        throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板,第%2$s条分录自定义摊销会计期间早于当前期间，请修改方案。",billNo,index2),
                                "VoucherAmortSchemeEdit_50", "fi-gl-formplugin"));
                    }
                } else {
					throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板,第%2$s条分录自定义摊销会计期间不在当前期间，请修改方案。",billNo,index2),
						"VoucherAmortSchemeEdit_42", "fi-gl-formplugin"));
                }
                if (!isNumberMatches((String) custompolicie.get("camount"))) {
					throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板,第%2$s条分录自定义摊销待摊金额格式不正确。",billNo,index2),
							"VoucherAmortSchemeEdit_63", "fi-gl-formplugin"));
                }
                // Always non-null here, because the else branch above throws when the period is
                // missing.
                cperiod.put("id", customPeriodDyn.get("id"));
            }
        }
        // 转入科目金额之和
        List<Map<String, Object>> destaccounts = (List<Map<String, Object>>) map.get("destaccounts");
        int index1 = 0;
        boolean destTypeFix = false;
        boolean destTypeRatio = false;
        BigDecimal destRatio = BigDecimal.ZERO;
        BigDecimal destAmount = BigDecimal.ZERO;

        // The lookup maps are rebuilt for the destination rows, which use their own keys.
        acctnum2Dyn = getAcctnum2Dyn(destaccounts, orgId, accountTable, "destaccount");
        currencyNumber2Dyn = getCurrencyNumber2Dyn(destaccounts, "destcurrency");

        for (Map<String, Object> destaccount : destaccounts){
            index1++;
            String number = ((Map<String, Object>) destaccount.get("destaccount")).get("number").toString();
            Long accId = null;
            // 方案中分录的转入科目
            DynamicObject accountDyn = acctnum2Dyn.get(number);
            if (accountDyn != null) {
                accId = accountDyn.getLong("id");
                checkIsFinancialAcc(accountDyn, billNo, index1);
            }
            if (accId == null){
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录科目填写不正确。",billNo,index1),
						"VoucherAmortSchemeEdit_43", "fi-gl-formplugin"));
            }
            // 方案中分录的转入科目的币别
            Currency currencyDyn = currencyNumber2Dyn.get(((Map<String, Object>) destaccount.get("destcurrency")).get("number"));
            if (currencyDyn == null) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录币别不存在。",billNo,index1),
						"VoucherAmortSchemeEdit_61", "fi-gl-formplugin"));
            }
            BigDecimal newRate = BigDecimal.ONE;
            Long currencyId = currencyDyn.getId();
            int destAmtprecision = currencyDyn.getAmtprecision();

            ((Map<String, Object>) destaccount.get("destcurrency")).put("id", currencyId);
            // 判断科目下的币别是否进行核算
            if (!checkCurrency(accountDyn, currencyId, baseCurrencyId)){
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录转入科目币别不进行核算。",billNo,index1),
						"VoucherAmortSchemeEdit_54", "fi-gl-formplugin"));
            }
            if (currencyId.compareTo(baseCurrencyId) != 0){
                newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, new Date());
                if (newRate == null){
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录转入科目币别未设置汇率。",billNo,index1),
							"VoucherAmortSchemeEdit_57", "fi-gl-formplugin"));
                }
            }
            ((Map<String, Object>) destaccount.get("destaccount")).put("id", accId);

            // Only "2" counts as fixed amount. Every other value marks the scheme as ratio-based
            // for the mixing check after the loop.
            if ("2".equals(destaccount.get("desttype"))) {
                destTypeFix = true;
            } else {
                destTypeRatio = true;
            }
            if (AmortStyle.AVERAGE.getValue().equals(amortstyle)){ // 平均 自定义模式计算金额不需要依赖转入科目的取值方式和取值值
                BigDecimal destAmountRow = BigDecimal.ZERO;
                BigDecimal destLocalRow = BigDecimal.ZERO;
                BigDecimal destRatioRow = BigDecimal.ZERO;

                // A desttype other than "1" or "2" leaves all three row values at zero.
                switch ((String) destaccount.get("desttype")) {
                    case "1": // 按比例
                        String rowDestRatio = (String) destaccount.get("destratio");
                        if (!isNumberMatches(rowDestRatio)) {
                            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录比例填写不正确。",billNo,index1),
									"VoucherAmortSchemeEdit_60", "fi-gl-formplugin"));
                        }

                        destRatioRow = new BigDecimal(rowDestRatio);
                        // A zero ratio leaves both amounts at zero instead of dividing.
                        if (destRatioRow.compareTo(BigDecimal.ZERO) != 0) {
                            // Local amount is the per-period amount times the percentage over 100.
                            // For example, 333.33 × 30 / 100 = 100.00. The original amount is the
                            // local amount divided by the rate at the destination currency's
                            // precision, so 100.00 / 6.5 gives 15.38.
                            destLocalRow = periodamortamount.multiply(destRatioRow).divide(oneHundred, amtprecision, RoundingMode.HALF_UP);
                            destAmountRow = destLocalRow.divide(newRate, destAmtprecision, RoundingMode.HALF_UP);
                        }
                        break;
                    case "2": // 按金额
                        if (destaccount.get("destlocal") == null) {
                            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录转入科目未设置本位币金额。",billNo,index1),
									"VoucherAmortSchemeEdit_78", "fi-gl-formplugin"));
                        }
                        if (destaccount.get("destamount") == null) {
                            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录转入科目未设置原币金额。",billNo,index1),
									"VoucherAmortSchemeEdit_79", "fi-gl-formplugin"));
                        }

                        destLocalRow = new BigDecimal(String.valueOf(destaccount.get("destlocal")));
                        // In the base currency the original amount is forced to equal the local
                        // amount, and the imported destamount is ignored.
                        destAmountRow = (currencyId.compareTo(baseCurrencyId) == 0) ? destLocalRow : new BigDecimal(String.valueOf(destaccount.get("destamount")));
                        // The ratio is derived back from the fixed local amount: four decimals of
                        // the fraction, then times 100 at two decimals. For example, 100.00 /
                        // 333.33 gives 0.3000, which becomes 30.00.
                        destRatioRow = destLocalRow.divide(periodamortamount, 4, RoundingMode.HALF_UP).multiply(oneHundred).setScale(2, RoundingMode.HALF_UP);
                        break;
                }
                destaccount.put("destamount", destAmountRow);
                destaccount.put("destlocal", destLocalRow);
                destaccount.put("destratio", destRatioRow);

                // destAmount accumulates local amounts, which are compared against the per-period
                // local amount after the loop.
                destAmount = destAmount.add(destLocalRow);
                destRatio = destRatio.add(destRatioRow);
            } else {
                String rowDestRatio = (String) destaccount.get("destratio");
                if (!isNumberMatches(rowDestRatio)) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录比例填写不正确。",billNo,index1),
							"VoucherAmortSchemeEdit_60", "fi-gl-formplugin"));
                }
                if ("2".equals(destaccount.get("desttype"))) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板,不支持按固定值方式。",billNo,index1),
							"VoucherAmortSchemeEdit_52", "fi-gl-formplugin"));
                }
            }
            String rowId = genRowId();
            destaccount.put("destrowid", rowId);
            String targetassgrp = (String) destaccount.get("destassgrp");
            if (!StringUtils.isEmpty(targetassgrp)){
                List<Long> assists = queryAccountAssist(accId);
                Map<String, Object> result = newAmortassgrp(targetassgrp, assists, orgId, rowId, billNo, index1);

                Object value = result.get("dyn");
                if (value != null) {
                    assistList.add((DynamicObject) value);
                    destaccount.put("destassgrp", result.get("msg"));
                }
            }
        }
        if (AmortStyle.AVERAGE.getValue().equals(amortstyle)){
            // A scheme may not mix fixed and ratio rows, because the two balance checks below
            // assume one kind.
            if (destTypeFix && destTypeRatio){
                throw new KDBizException(String.format(ResManager.loadKDString("编码为：%s的模板，转入科目取值方式只支持全为按比例或者全为按金额，请检查转入科目分录中取值方式。",
                        "VoucherAmortSchemeEdit_75", "fi-gl-formplugin"), billNo));
            }
            // compareTo ignores scale, so 333.3 and 333.30 count as balanced. Both sides must
            // otherwise match exactly after rounding.
            if (destTypeFix && destAmount.compareTo(periodamortamount) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码为：%s的模板，每期摊销金额和转入科目本位币金额之和不平，请重新设置摊销方案。",
                        "VoucherAmortSchemeEdit_76", "fi-gl-formplugin"), billNo));
            }
            // Ratios must sum to exactly 100. There is no tolerance for rounding, so three rows of
            // 33.33 fail.
            if (destTypeRatio && destRatio.compareTo(oneHundred) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码为：%s的模板的转入科目分录中比例相加不等于100，请检查转入科目分录。",
                        "VoucherAmortSchemeEdit_77", "fi-gl-formplugin"), billNo));
            }
        }
        // Status is set only after every check has passed.
        map.put("status", "1");
        // All assist-group records from target and destination rows are saved in one batch, and
        // only after validation has finished.
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp"),
                assistList.toArray(new DynamicObject[0]));
	}
}
