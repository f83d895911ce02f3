/*
 * Builds a read-only comparison for one account: it takes the account, assist-group ids, period,
 * currency and book from the form's custom parameters, then compares two totals.
 * afterCreateNewData first calls sumBalance to total the opening balance of balance rows that have
 * at least one reciprocal-check flex field set. It then calls sumReciprocalInit to total the
 * reciprocal opening amounts entered in gl_initacccurrent. Both totals go into the model, and
 * their difference goes into the diff fields, which turn red when non-zero. Only the first element
 * of the currency array is used, and each DataSet is closed in a finally block after its rows are
 * read.
 */
package kd.fi.gl.init;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.TransBalToReciUtil;

/**
 * 互转期初分析差额查询插件
 * 
 *
 */
public class ReciprocalInitDiffPlugin extends AbstractFormPlugin {

    /**
     * The same key is used both to write the difference value and to recolor its control.
     */
    private static final String DIFFAMOUNTLOCAL = "diffamountlocal";
    private static final String DIFFAMOUNTFOR = "diffamountfor";
    private static final String INITLOCAL = "initlocal";
    private static final String INITFOR = "initfor";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e); 
        IDataModel model = getModel();
        FormShowParameter formShowParam = getView().getFormShowParameter();
        Long accountId = (Long) formShowParam.getCustomParam("account");
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
        @SuppressWarnings("unchecked")
        List<Long> assIdList =(List<Long>) formShowParam.getCustomParam("assgrp");
        // A null list stays null; sumReciprocalInit treats null or empty as no assist-group
        // filter.
        Set<Long> assIdSet = assIdList ==null? null:new HashSet<>(assIdList);
        // The period parameter must arrive as a numeric String; a null or non-numeric value makes
        // Long.valueOf throw before any query runs.
        Long periodId = Long.valueOf((String)formShowParam.getCustomParam("period"));

        // 有可能是多币别，暂时取第一个币别
        Long[] currencyIds = new Long[]{Long.valueOf((String)formShowParam.getCustomParam("currency"))};

        // 账簿
        Long accountBookId = (Long) formShowParam.getCustomParam("book");
        AccountBookInfo accountBookInfo = new AccountBookInfo(accountBookId);

        // 取外面传过来的
        model.setValue("currency", currencyIds[0]);
        model.setValue("curlocal", accountBookInfo.getBaseCurrencyId());

        String accountName = account.getString("name");
        String accountNumber = account.getString("number");
        String acctname = accountNumber + "             " + accountName;
        model.setValue("acctname", acctname);

        BigDecimal amountFor = BigDecimal.ZERO;
        BigDecimal amountLocal = BigDecimal.ZERO;
        // The account's dc value is parsed as a number and multiplies the balance, so if dc were
        // -1 a beginfor of 100 would be shown as -100.
        BigDecimal dc = new BigDecimal(account.getString("dc"));
        // 从余额表获取未结转的互转核算项目金额，结果集已在方法内过滤
        DataSet sumBalanceDs = this.sumBalance(account, assIdSet, periodId, currencyIds, accountBookInfo);
        try {
            if(sumBalanceDs != null) {
                // If no row comes back, both amounts stay zero and the difference is computed from
                // zero; if several rows come back, the last one wins.
                for (Row row : sumBalanceDs) {
                    amountFor = row.getBigDecimal("beginfor").multiply(dc);
                    amountLocal = row.getBigDecimal("beginlocal").multiply(dc);
                    model.setValue("amountfor", amountFor);
                    model.setValue("amountlocal", amountLocal);
                }
            }
        } finally {
            if(sumBalanceDs != null) {
                sumBalanceDs.close();
            }
        }

        BigDecimal initFor = BigDecimal.ZERO;
        BigDecimal initLocal = BigDecimal.ZERO;
        // 初始化余额查询互转期初金额
        DataSet sumReciprocalInit = this.sumReciprocalInit(account, currencyIds, assIdSet, accountBookInfo);
        try {
            if (sumReciprocalInit != null) {
                // If nothing matches, initFor and initLocal stay zero; with several groups only
                // the last row's sums are kept.
                for (Row row : sumReciprocalInit) {
                    initFor = row.getBigDecimal("amountfor");
                    initLocal = row.getBigDecimal("amountlocal");
                    model.setValue("initfor", initFor);
                    model.setValue("initlocal", initLocal);
                }
            }
        } finally {
            if (sumReciprocalInit != null) {
                sumReciprocalInit.close();
            }
        }
        //差额显示，如果有差额标红
        BigDecimal diffAmountFor = amountFor.subtract(initFor);
        BigDecimal diffAmountLocal = amountLocal.subtract(initLocal);
        model.setValue(DIFFAMOUNTFOR, diffAmountFor);
        model.setValue(DIFFAMOUNTLOCAL, diffAmountLocal);
        setColorRedIfNotZero(DIFFAMOUNTFOR, diffAmountFor);
        setColorRedIfNotZero(DIFFAMOUNTLOCAL, diffAmountLocal);
    }

    /**
     * 如果值不为零，则设置对应字段的字体颜色为红色
     *
     * @param controlKey 控件key
     * @param value 值
     */
    private void setColorRedIfNotZero(String controlKey, BigDecimal value) {
        // signum is used rather than equals(BigDecimal.ZERO), because a value such as 0.00 has
        // signum 0 but is not equal to ZERO due to its scale.
        if (value.signum() != 0) {
            FieldAp field = new FieldAp();
            field.setForeColor("#ff0000");
            field.setKey(controlKey);
            // The control's metadata is replaced by a fresh FieldAp that carries only the key and
            // the red fore color.
            this.getView().updateControlMetadata(controlKey, field.createControl());
        }
    }

    private DataSet sumReciprocalInit(DynamicObject account, Long[] currencyIds, Set<Long> assIdSet, AccountBookInfo accountBookInfo) {
        // 科目，币别，金额
        String selectFields = "account, currency , amountfor, amountlocal";
        // Matching on the master id picks up every account row that shares this account's master
        // id, not only this exact id.
        QFilter filter = new QFilter("account.masterid", "=", account.getLong("masterid"));
        filter.and(new QFilter("currency", "=", currencyIds[0]));
        filter.and(new QFilter("org", "=", accountBookInfo.getOrgId()));
        filter.and(new QFilter("booktype", "=", accountBookInfo.getBookTypeId()));
        if (assIdSet != null && assIdSet.size() > 0) {
            filter.and(new QFilter("assgrp", "in", assIdSet));
        }
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "sumReciprocalInit", "gl_initacccurrent", selectFields, filter.recombine(), null);
        GroupbyDataSet groupByDs = ds.groupBy(new String[] {"account", "currency"});
        // Only the two sums are kept, so the caller reads the columns amountfor and amountlocal.
        return groupByDs.sum("amountfor").sum("amountlocal").finish().select("amountfor, amountlocal");
    }

    /*
    * 从余额表按科目汇总未结转互转核算项目的期初金额
    */
    private DataSet sumBalance(DynamicObject account, Set<Long> assIdSet, Long periodId, Long[] currencyIds, AccountBookInfo accountBookInfo) {
        // The account is reloaded by id from the bd_accountview cache, so the utility gets the
        // full account object.
        account = BusinessDataServiceHelper.loadSingleFromCache(account.get("id"), "bd_accountview");
        TransBalToReciUtil transUtil = new TransBalToReciUtil();
        List<String> accheckFlexField = transUtil.collectNotAccheckFlexField(account);
        DataSet ds = transUtil.queryValidateBalDataSet(account, assIdSet, periodId, currencyIds, accountBookInfo, accheckFlexField);
        if (ds != null) {
            // 核算项 某字段有值
            StringBuilder filterStr = new StringBuilder();
            // Builds a condition such as " or a != null  or b != null " from the flex field names.
            for (String flexField : accheckFlexField) {
                filterStr.append(" or ").append(flexField).append(" != null ");
            }
            // The leading " or " (4 characters) is stripped; with no flex fields nothing was
            // appended, so no filter is applied and all rows are summed.
            if (filterStr.length() > 4) {
                ds = ds.filter(filterStr.substring(4));
            }
            GroupbyDataSet dsGroupBy = ds.groupBy(new String[] {"account"});
            return dsGroupBy.sum("beginfor").sum("beginlocal").finish();
        }
        // Null means the utility returned no data; the caller then skips the balance step.
        return null;
    }
}
