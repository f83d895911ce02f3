/*
 * Drives a balance carry-over report: it narrows the start-period picker, validates the
 * business-type filter, handles select-all and cancel-select toolbar items and turns selected rows
 * into voucher generation. After the genvoucher operation, each selected row becomes a
 * BalanceCarryOverContext, provided the rows do not mix cash, profit-and-loss and other accounts.
 * The contexts go to the modal gl_genvch_carryover form. When that form closes with return data,
 * the data is used as a voucher primary key and the voucher opens in edit mode in a new main tab.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.gl.balancecarryover.AssistDifferentMsgContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 
 * @Description 余额结转页面表单插件
 *
 */
public class BalanceCarryOverReportPlugin extends AbstractReportFormPlugin {
    /**
     * Toolbar item keys compared in itemClick; the click listener is registered on the whole
     * toolbar.
     */
    private static final String SELECT_ALL = "selectall";
    private static final String CANCLE_SELECT = "cancleselect";
    private static final String TOOLBARAP = "toolbarap";

    /**
     * 对事件进行注册
     *
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(TOOLBARAP);
        BasedataEdit period = (BasedataEdit) this.getControl("startperiod");
        period.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            Long orgId = (Long) this.getModel().getValue("org_id"); // 核算主体
            Long bookType = (Long) this.getModel().getValue("booktype_id"); // 账簿类型

            // Without both an org and a book type the picker stays unfiltered.
            if (orgId == 0 || bookType == 0) {
                return;
            }

            QFilter filter = getPeriodFilter(orgId, bookType);
            if (filter != null) {
                qFilters.add(filter);
            }
        });
    }

    /**
     * Builds the filter for selectable periods: ids at or after the current period of the account
     * book matched by org and book type, OR-ed with the periods recorded as opened for that org
     * and book type. For example, current period 105 with opened periods 101 and 103 gives id >=
     * 105 or id in (101, 103). Returns null when no account book matches, which leaves the picker
     * unfiltered.
     */
    private QFilter getPeriodFilter(long orgId, long bookTypeId) {
        // 查询当前账簿期间
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook",
                "curperiod", new QFilter[] { new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId) });
        if (book == null) {
            return null;
        }
        // 当前期间以后期间
        long curPeriodid = book.getLong("curperiod");
        QFilter filter = new QFilter("id", ">=", curPeriodid);
        // 追加已打开的期间
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("booktype", "=", bookTypeId);
        List<Long> openPeriods = new ArrayList<Long>(4);
        // The DataSet is closed by try-with-resources after its period ids are collected.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_openedperiod", "period",
                qfBuilder.toArray(), null)) {
            for (Row row : ds) {
                openPeriods.add(row.getLong("period"));
            }
        }

        if (openPeriods != null && openPeriods.size() > 0) {
            // Opened periods are OR-ed in only when any were found; otherwise the filter is the
            // current-period bound alone.
            filter.or(new QFilter("id", "in", openPeriods));
        }
        return filter;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("genvoucher".equals(key)) {
            ReportList control = (ReportList) this.getControl("reportlistap");

            // 检查是否选中行
            int[] selectRows = control.getEntryState().getSelectedRows();
            // Generating with no selection is refused with a tip, and no form opens.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选中一行再生成凭证。", "BalanceCarryOverReportPlugin_1", "fi-gl-formplugin"));
                return;
            }

            List<BalanceCarryOverContext> balanceContexts = new ArrayList<BalanceCarryOverContext>(selectRows.length);
            ReportListModel listModel = (ReportListModel) control.getReportModel();

            // Shared flags across the loop: a slot becomes 1 once any selected account of that
            // category is seen.
            int[] accountType = { 0, 0, 0 }; // 科目类别：0 现金，1 损益，2 其他
            for (int selectRowIndex : selectRows) {
                DynamicObject rowdata = (DynamicObject) listModel.getRowData(selectRowIndex);

                DynamicObject account = rowdata.getDynamicObject("accountnumber");
                // Checking stops at the first row whose account makes a second category appear, so
                // no context list is built for mixed selections.
                if (!isSameAccountType(accountType, account)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "为保证现金流量表的准确性，现金和非现金科目、损益和非损益科目不可以生成一张余额结转凭证，请重新勾选后再试。", "BalanceCarryOverReportPlugin_4", "fi-gl-formplugin"));
                    return;
                }
                balanceContexts.add(createBalanceContext(rowdata));
            }

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("gl_genvch_carryover");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // Contexts are handed to the carry-over form as a custom parameter, and its return
            // value arrives in closedCallBack.
            parameter.setCustomParam("contexts", balanceContexts);
            parameter.setCloseCallBack(new CloseCallBack(this, "gl_genvch_carryover"));
            this.getView().showForm(parameter);
        }

    }

    /**
     * 是否同一类科目：现金科目、损益科目、其他科目三类不可混选
     * 
     * @param accountType 科目类别，index:科目类别；value:是否已选过该类
     */
    private boolean isSameAccountType(int[] accountType, DynamicObject account) {
        // Cash is tested first, so a cash account counts as cash whatever its pltype; any pltype
        // other than "0" counts as profit and loss.
        if (GLUtil.isCashAcct(account)) {
            accountType[0] = 1;
        } else if (!"0".equals(account.getString("pltype"))) {
            accountType[1] = 1;
        } else {
            accountType[2] = 1;
        }

        // Returns false as soon as two slots are set: a cash row gives [1,0,0] and a following
        // profit-and-loss row gives [1,1,0], sum 2. The caller aborts at that point, so the sum
        // never reaches 3.
        if (accountType[0] + accountType[1] + accountType[2] == 2) {
            return false;
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object voucherId = closedCallBackEvent.getReturnData();
        // 生成凭证后打开该凭证
        if (voucherId != null) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("gl_voucher");
            parameter.setPkId(voucherId);
            parameter.setBillStatus(BillOperationStatus.EDIT);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 创建余额结转上下文
     * 
     * @param row
     * @return
     */
    private BalanceCarryOverContext createBalanceContext(DynamicObject row) {
        this.getModel().getValue("startperiod");

        BalanceCarryOverContext balanceCarryOver = new BalanceCarryOverContext();
        // Org, book type, account, flex group, currencies, amounts and period come from the row.
        // The account table and search period come from the form's filter model, so every context
        // shares those two.
        balanceCarryOver.setBalanceId(row.getLong("id"));
        Long orgId = row.getLong("orgid_id");
        balanceCarryOver.setOrgId(orgId);
        balanceCarryOver.setBookTypeId(row.getLong("booktypeid_id"));
        balanceCarryOver.setAccountTableId((Long) getModel().getValue("accounttable_id"));
        // The account's master id, not its row id, identifies the account in the context.
        balanceCarryOver.setAccountMasterId(row.getDynamicObject("accountnumber").getLong("masterid"));
        balanceCarryOver.setAssgrpId(row.getLong("flexfield_id"));
        balanceCarryOver.setCurrencyId(row.getLong("currencyid_id"));
        balanceCarryOver.setLocalCurrencyId(row.getLong("currencylocalid_id"));
        balanceCarryOver.setSearchPeriodId((Long) getModel().getValue("startperiod_id"));

        balanceCarryOver.setDebitFor(row.getBigDecimal("debitfor"));
        balanceCarryOver.setCreditFor(row.getBigDecimal("creditfor"));
        balanceCarryOver.setDebitLocal(row.getBigDecimal("debitlocal"));
        balanceCarryOver.setCreditLocal(row.getBigDecimal("creditlocal"));
        balanceCarryOver.setPeriodId(row.getLong("periodid"));

        // 辅助核算差异提示信息
        String assistDif = row.getString("assistdifferentmsg");
        AssistDifferentMsgContext assDif = null;
        // A message that fails to parse is ignored and leaves the context's assist-difference
        // message null.
        try {
            assDif = JSONUtils.cast(assistDif, AssistDifferentMsgContext.class);
        } catch (Exception ex) {
            // ignore
        }

        balanceCarryOver.setAssistDifferentMsg(assDif);

        return balanceCarryOver;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        FilterItemInfo bizTypeInfo = filterInfo.getFilterItem("biztype");
        Object bizType = bizTypeInfo.getValue();
        if (bizType == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择业务类型。", "BalanceCarryOverReportPlugin_2", "fi-gl-formplugin"));
            return false;
        }

        // The business type value is a comma-separated code list; for example "1,3" contains code
        // 3 and so also requires at least one flex filter item.
        String[] typeArray = bizType.toString().split(",");
        List<String> bizTypes = Arrays.asList(typeArray);
        if (bizTypes.contains("3")) {
            List<FilterItemInfo> items = filterInfo.getFlexFilterItems();
            if (items == null || items.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("业务类型选择“树形基础资料增加下级”时，必须指定一个核算维度，请选择核算维度。", "BalanceCarryOverReportPlugin_3", "fi-gl-formplugin"));
                return false;
            }
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (SELECT_ALL.equals(key)) {
            ReportList control = (ReportList) this.getControl("reportlistap");
            int rowCount = control.getReportModel().getRowCount();

            List<Integer> selectRows = new ArrayList<>(rowCount);
            // Indices run from 1 to rowCount, so three rows give [1, 2, 3], and they are passed
            // with 0 as the second argument.
            for (int i = 1; i <= rowCount; i++) {
                selectRows.add(i);
            }

            control.selectRows(selectRows.stream().mapToInt(i -> i).toArray(), 0);

        } else if (CANCLE_SELECT.equals(key)) {

            ReportList control = (ReportList) this.getControl("reportlistap");
            control.selectRows(0);
        }

    }
}
