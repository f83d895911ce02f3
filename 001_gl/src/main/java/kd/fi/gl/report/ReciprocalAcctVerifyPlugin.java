/*
 * Checks the reciprocal-account report filter before a query runs, one condition at a time in a
 * fixed order: organization, organization view, book type, account table, period type, start
 * period, finished initialization, end period, period order, then currency. The first check that
 * fails shows a tip notification and returns false, so later checks never run. The initialization
 * check is the only step that reads the database. It queries the init-state entity for the chosen
 * org and book type.
 */
package kd.fi.gl.report;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 往来核算查询校验
 */
public class ReciprocalAcctVerifyPlugin extends GLRptTemplatePlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();

        List<Long> orgList = getFilterOrg(filterInfo);
        if (orgList.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择核算组织", "ReciprocalAcctVerifyPlugin_0", "fi-gl-formplugin"));
            return false;
        }

        // The organization view is required only when issupvir is set and exactly one organization
        // is chosen. With two or more organizations the view is not checked here.
        if (filterInfo.getBoolean("issupvir") && filterInfo.getLong("orgview") == 0L && orgList.size() == 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织视图", "ReciprocalAcctVerifyPlugin_1", "fi-gl-formplugin"));
            return false;
        }

        if (filterInfo.getLong("booktype") == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择账簿类型", "ReciprocalAcctVerifyPlugin_2", "fi-gl-formplugin"));
            return false;
        }

        if (filterInfo.getLong("accounttable") == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择科目表", "ReciprocalAcctVerifyPlugin_3", "fi-gl-formplugin"));
            return false;
        }

        if (filterInfo.getLong("periodtype") == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择期间类型", "ReciprocalAcctVerifyPlugin_4", "fi-gl-formplugin"));
            return false;
        }

        // A missing start period gives one of two messages, chosen by a page-cache key built as
        // "<orgPk>+<booktypePk>+init". For example, org 100 and book type 7 give "100+7+init". If
        // both model values are set and that key is absent, the user is told to finish
        // initialization. Otherwise, including when either value is null, the user is asked to
        // pick a start period.
        if (filterInfo.getLong("startperiod") == 0L) {
            IFormView view = getView();
            IDataModel model = getModel();
            DynamicObject org = (DynamicObject)model.getValue("org");
            DynamicObject booktype = (DynamicObject)model.getValue("booktype");
            if (org != null && booktype != null && getPageCache().get(String.format("%s+%s+init", org.getPkValue(), booktype.getPkValue())) == null) {
                view.showTipNotification(ResManager.loadKDString("请结束往来初始化，再来查询往来账",
                        "ReciprocalAcctVerifyPlugin_5", "fi-gl-formplugin"));
                return false;
            }else {
                view.showTipNotification(ResManager.loadKDString("请选择开始期间", "ReciprocalAcctVerifyPlugin_6",
                        "fi-gl-formplugin"));
                return false;
            }
        }

        // 过滤出已结束往来初始化的科目
        Set<Long> initAcctIds = new HashSet<>(32);
        // Filters on the single "org" filter item rather than the org list. The "account id" alias
        // exposes the account as "id", which the loop below reads. The endinitperiod column is
        // selected but not read in this method.
        DataSet initState = QueryServiceHelper.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate",
                "gl_reci_init_state", "endinitperiod,account id", new QFilter[]{
                        new QFilter("org", QCP.equals, filterInfo.getLong("org")),
                        new QFilter("booktype", QCP.equals, filterInfo.getLong("booktype")),
                        new QFilter("isendinit", QCP.equals, "1")}, null);
        // The finally block closes the DataSet even if iterating it throws.
        try {
            for (Row row : initState) {
                initAcctIds.add(row.getLong("id"));
            }
        } finally {
            if (initState != null) {
                initState.close();
            }
        }

        // The collected ids are used only for this emptiness test. At least one account of the org
        // and book type must have ended initialization.
        if (initAcctIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("不存在已结束初始化的科目，请先结束初始化", "ReciprocalAcctVerifyPlugin_7", "fi-gl-formplugin"));
            return false;
        }

        if (filterInfo.getLong("endperiod") == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择结束期间", "ReciprocalAcctVerifyPlugin_8", "fi-gl-formplugin"));
            return false;
        }

        // Compares the period ids as plain numbers. For example, start 5 and end 3 are rejected.
        if (filterInfo.getLong("startperiod") > filterInfo.getLong("endperiod")) {
            getView().showTipNotification(ResManager.loadKDString("开始期间不能大于结束期间", "ReciprocalAcctVerifyPlugin_9", "fi-gl-formplugin"));
            return false;
        }

        if (filterInfo.getString("currency") == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择币别", "ReciprocalAcctVerifyPlugin_10", "fi-gl-formplugin"));
            return false;
        }

        return true;
    }
}
