package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.consts.AccountType;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 摊销方案编辑
 */
public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {

    private boolean isDataChanged = true;

    private BigDecimal oneHundred = new BigDecimal(100);

    private static final Log logger = LogFactory.getLog(VoucherAmortSchemeEdit.class);

    private static final String DEST_ASSIST_SUFFIX = "dest";

    /**
     * 界面初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        this.setPeriodFilter();

        this.setControlFilter();
        this.putDestTypeCash(null);
    }

    /**
     * 事件注册
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("thumbimg", "addpolicie", "targetassgrp", "destassgrp");

        // 账簿
        BasedataEdit book = (BasedataEdit)this.getControl("accountbooks");
        book.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
            long orgId = (long)getModel().getValue("org_id");
            // Book types are limited to those of the account books of the selected org. An org
            // with no books yields an empty "in" list.
            DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype", new QFilter("org", "=", orgId).toArray());

            List<Object> booktypeIds = new ArrayList<>();
            for (DynamicObject b : books)
                booktypeIds.add(b.get("bookstype"));

            showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", booktypeIds));

        });

        // 凭证字
        BasedataEdit vtEdit = (BasedataEdit)this.getView().getControl("vouchertype");
        vtEdit.addBeforeF7SelectListener(evt -> {
            long orgId = (long)getModel().getValue("org_id");
            ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
            // Voucher types are limited by the base-data filter of the selected org.
            QFilter vtFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId);
            showParam.getListFilterParameter().getQFilters().add(vtFilter);

        });

        // 分摊期间
        BasedataEdit periodEdit = (BasedataEdit)this.getView().getControl("startperiod");
        filterPeriod(periodEdit);

        this.accountFilter("targetaccount");
        this.accountFilter("destaccount");

        this.currencyFilter("destcurrency", "destaccount");
        this.currencyFilter("targetcurrency", "targetaccount");

        BasedataEdit cperiod = (BasedataEdit)this.getView().getControl("cperiod");
        filterPeriod(cperiod);

    }

    private void filterPeriod(BasedataEdit periodEdit) {
        periodEdit.addBeforeF7SelectListener(evt -> {
            long orgId = (long)getModel().getValue("org_id");
            long bookTypeId = (long)getModel().getValue("accountbooks_id");
            // Both org and book type are needed to find the book. Without them the method only
            // shows a tip and returns, adding no filter.
            if (orgId == 0 || bookTypeId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写核算组织和账簿类型", "VoucherAmortSchemeEdit_0", "fi-gl-formplugin", new Object[0]));

                return;
            }

            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            long curPeriodId = bookInfo.getCurPeriodId();
            long periodTypeId = bookInfo.getPeriodTypeId();

            ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
            // Limits the list to periods whose id is not below the book's current period id and
            // whose period type matches the book.
            QFilter curFilter = new QFilter("id", ">=", curPeriodId);
            QFilter typeFilter = new QFilter("periodtype", "=", periodTypeId);
            List<QFilter> list = new ArrayList<>();
            list.add(curFilter);
            list.add(typeFilter);
            showParam.getListFilterParameter().getQFilters().addAll(list);

        });
    }

    private void currencyFilter(String currency, String account) {
        BasedataEdit destCurEdit = (BasedataEdit)this.getControl(currency);
        destCurEdit.addBeforeF7SelectListener(evt -> {
            // 科目币种过滤
            DynamicObject accoutDyn = (DynamicObject)getModel().getValue(account, evt.getRow());
            if (accoutDyn != null) {

                List<Long> ids = new ArrayList<>();
                // Currencies are restricted only when the account's acctcurrency is "descurrency".
                // In that case the list is limited to the currencies in its currencyentry.
                // Otherwise no currency filter is added.
                if ("descurrency".equals(accoutDyn.get("acctcurrency"))) {
                    DynamicObjectCollection coll = (DynamicObjectCollection)accoutDyn.get("currencyentry");
                    for (DynamicObject dyn : coll) {
                        Long acctCur = dyn.getLong("currency_id");
                        ids.add(acctCur);
                    }

                    QFilter filter = new QFilter("id", "in", ids);
                    List<QFilter> list = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
                    list.add(filter);

                }
            }

        });
    }

    private void accountFilter(String accKey) {
        BasedataEdit accountEdit = (BasedataEdit)this.getControl(accKey);
        // A missing org or book throws KDBizException before any query runs, which stops the
        // selection.
        accountEdit.addBeforeF7SelectListener(evt -> {

            DynamicObject orgDb = (DynamicObject)getModel().getValue("org");
            DynamicObject bookDb = (DynamicObject)getModel().getValue("accountbooks");
            this.checkOrg(orgDb);
            this.checkBook(bookDb);

            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(((Long)orgDb.getPkValue()).longValue(), ((Long)bookDb.getPkValue()).longValue());
            // Accounts are limited to those types in the account table of the book's current
            // period that belong to AccountType.FINANCIAL_ACCOUNT.
            long accountTableId = AccSysUtil.getCurPeriodAccountTableId((Long)orgDb.getPkValue(), (Long)bookDb.getPkValue(), bookInfo.getCurPeriodId());
            QFilter qFilter = new QFilter("accounttableid", "=", accountTableId);
            qFilter.and(new QFilter("accounttype", "in", AccountType.FINANCIAL_ACCOUNT));

            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".accountFilter", "bd_accounttype", "id", qFilter.toArray(), null);
            List<Object> accountTypeIds = new ArrayList<>();
            for (Row row : dataSet)
                accountTypeIds.add(row.get("id"));

            QFilter filter1 = new QFilter("accounttype", "in", accountTypeIds);
            List<QFilter> list = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            list.add(filter1);
        });

    }

    private void checkOrg(DynamicObject orgDb) {
        if (orgDb == null)
            throw new KDBizException(ResManager.loadKDString("核算组织为空，请先选择核算组织", "TransPLProgramsEdit_1", "fi-gl-formplugin", new Object[0]));

    }

    private void checkBook(DynamicObject bookDb) {
        if (bookDb == null)
            throw new KDBizException(ResManager.loadKDString("账簿类型为空，请先选择账簿类型", "TransPLProgramsEdit_4", "fi-gl-formplugin", new Object[0]));

    }

    /**
     * 界面关闭
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // 查询凭证
        if ("plantype".equals(actionId) && evt.getReturnData() != null) {
            ListSelectedRowCollection lstRow = (ListSelectedRowCollection)evt.getReturnData();
            List<Object> vchIds = (List<Object>)lstRow.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // 添加目标科目的分录数据
            EntryGrid grid = (EntryGrid)getView().getControl("targetaccounts");
            int[] rowIndex = grid.getSelectRows();

            // Only the first selected target row is filled. Nothing happens when no row is
            // selected.
            if (rowIndex.length > 0) {

                // Runs before the detail rows for this target row are recreated below.
                removeDetailEntry(rowIndex[0]);

                // 查询选择的凭证，带出所有的科目
                DynamicObject accDyn = (DynamicObject)getModel().getValue("targetaccount", rowIndex[0]);

                QFBuilder qfBuilder = new QFBuilder();
                // Matching on the account master id lets vouchers that use any account record with
                // the same masterid match.
                qfBuilder.add("entries.account.masterid", "=", accDyn.getLong("masterid")).add("id", "in", vchIds);

                // The assist-group filter is added only when assist-group ids are cached for this
                // row id.
                GlFormUtil.getAssgrpsByRowid((String)getModel().getValue("targetrowid", rowIndex[0]), getPageCache())
                    .ifPresent(assgrpIds -> qfBuilder.add("entries.assgrp.id", "in", assgrpIds));

                StringBuilder selectFields = new StringBuilder(
                    "entries.account.dc, entries.account.id,entries.debitlocal,entries.creditlocal,entries.debitori,entries.creditori,entries.assgrp");

                // One extra select column is added for each model field whose key starts with
                // "detailcomassist".
                int comAssistCount = getModel().getDataEntityType().getAllFields().keySet().stream().filter(k -> k.startsWith("detailcomassist"))
                    .collect(Collectors.toList()).size();
                for (int i = 1; i <= comAssistCount; i++)
                    selectFields.append(",entries.").append(CommonAssistUtil.getComassistField(i)).append(".id");

                DynamicObjectCollection query =
                    QueryServiceHelper.query("gl_voucher", selectFields.toString(), qfBuilder.toArray());

                BigDecimal debitOriSum = BigDecimal.ZERO;
                BigDecimal debitLocSum = BigDecimal.ZERO;

                String plandirection = getModel().getValue("plandirection").toString();

                for (DynamicObject row : query) {
                    // Each voucher line contributes its net amount, debit minus credit. For
                    // example, debit 100 and credit 30 give 70. When plandirection is "1" the sign
                    // flips, so the same line gives -70.
                    BigDecimal debitOri = row.getBigDecimal(String.join(".", "entries", "debitori"))
                        .subtract(row.getBigDecimal(String.join(".", "entries", "creditori")));
                    BigDecimal debitLoc = row.getBigDecimal(String.join(".", "entries", "debitlocal"))
                        .subtract(row.getBigDecimal(String.join(".", "entries", "creditlocal")));

                    if ("1".equals(plandirection)) {
                        debitOri = debitOri.negate();
                        debitLoc = debitLoc.negate();
                    }

                    // The map is keyed by assist index, starting at 1, up to comAssistCount.
                    Map<Integer, Long> comAssistMap = new HashMap<>(8);
                    for (int i = 1; i <= comAssistCount; i++)
                        comAssistMap.put(i, row.getLong("entries.comassist" + i + ".id"));

                    this.createDetailEntry(rowIndex[0], row.getLong("entries.account.id"), row.getLong("entries.assgrp"), debitOri, debitLoc,
                        comAssistMap);
                    debitOriSum = debitOriSum.add(debitOri);
                    debitLocSum = debitLocSum.add(debitLoc);

                }
                // The summed original and local amounts are written back to the selected target
                // row.
                getModel().setValue("planamount", debitOriSum, rowIndex[0]);
                getModel().setValue("targetlocal", debitLocSum, rowIndex[0]);

                // The rate is local over original, rounded HALF_UP to 4 places. For example, 725 /
                // 100 gives 7.2500. It is skipped when the original sum is zero, because divide
                // would throw ArithmeticException.
                if (debitOriSum.compareTo(BigDecimal.ZERO) != 0)
                    getModel().setValue("rate", debitLocSum.divide(debitOriSum, 4, RoundingMode.HALF_UP), rowIndex[0]);
            }

        } else if ("openedperiod-closecallback".equals(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection)returnData;
                Object[] periodIds = selectedRowCollection.getPrimaryKeyValues();
                // 生成凭证
                IFormView view = getView();
                Object[] schemePkValues = new Object[] {getModel().getDataEntity().getPkValue()};
                // Only the first selected period is used. 0 is passed when none is selected.
                Long openedPeriod = (periodIds.length > 0) ? Long.parseLong(periodIds[0].toString()) : 0L;
                FPFormUtil.doGenerateVoucherWithSpecifiedPeriod(view, view.getEntityId(), schemePkValues, openedPeriod);
                this.updateModel();
            }
        } else if (evt.getReturnData() != null) {

            // 表达式编辑返回
            Map<String, Object> resultMap = (Map<String, Object>)evt.getReturnData();

            if (resultMap.get("value") != null) {
                String expression = (String)resultMap.get("express");
                String strObj = (String)resultMap.get("value");
                String type = (String)resultMap.get("type");
                String indexStr = (String)resultMap.get("index");
                int index = 0;

                // A blank index stops the handling here, before the cache or the model is touched.
                if (StringUtils.isBlank(indexStr)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("返回数据有误，请重新编辑表达式", "VoucherAmortSchemeEdit_1", "fi-gl-formplugin", new Object[0]));
                    return;
                } else {
                    index = Integer.parseInt(indexStr);
                }
                String columnKey = (String)resultMap.get("assgrprow");
                // Only the display text is cut to 100 characters plus "...". The full returned
                // value goes to the page cache under columnKey.
                if (expression.length() > 100) {
                    expression = expression.substring(0, 100) + "...";
                }
                // The cache entry for this column key is replaced by the latest returned value.
                getPageCache().remove(columnKey);
                getPageCache().put(columnKey, strObj);
                // The field key is derived from the returned type. For example, "targetaccounts"
                // becomes "targetassgrp" and "destaccounts" becomes "destassgrp".
                getModel().setValue(type.replace("accounts", "assgrp"), expression, index);
            }
        } else if ("voucherback".equals(actionId)) {
            // Reached only when the return data is null, because any non-null return data is taken
            // by the expression branch above.
            this.updateModel();
        }
    }

}
