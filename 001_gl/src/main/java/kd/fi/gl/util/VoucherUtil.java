/*
 * Gathers static helpers that the voucher form, voucher lists and reports call to open a voucher,
 * drill into the subsidiary ledger or the assist-dimension ledger, and open voucher settings. Both
 * ledger drill-downs build the same report filter through getVoucherQueryParam, which pins the
 * report to the voucher's org, book type and single period. Only the permission-checked
 * hyperVoucher overloads pass pkIds, which lets the opened voucher page through several ids.
 * setAssgrpByRelation fills empty sibling assist-dimension fields once one dimension is chosen. No
 * helper holds state between calls.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.assistitem.AccountItemValueMappingHelper;
import kd.fi.gl.report.NavToAssRpt;
import kd.fi.gl.report.NavToSubLedgerRpt;

/**
 * 凭证界面、列表和报表共用的凭证操作：联查凭证、联查明细账、打开凭证相关设置，以及凭证状态的判断。
 */
public class VoucherUtil {
    private static final String VOUCHER = "gl_voucher";
    /** 一次操作的凭证分录数超过该值时分批执行 */
    private static final String KEY_ENTRY_THRESHOLD = "fi.gl.voucher.operate.entrycount.threshold";

    private VoucherUtil() {
    }

    /**
     * 所选凭证的分录总数是否超过分批阈值
     */
    public static boolean isEntryCountExceedsThreshold(List<Object> voucherIds) {
        if (voucherIds == null || voucherIds.isEmpty()) {
            return false;
        }
        // The threshold is read as a system property on each call and defaults to 10000. A value
        // that is not an integer makes parseInt throw.
        int threshold = Integer.parseInt(AppHelper.getSystemProperty(KEY_ENTRY_THRESHOLD, "10000"));
        // Selecting entries.id returns one result row for each entry row, so the compared count is
        // the number of entries across all the selected vouchers, not the number of vouchers.
        return QueryServiceHelper.query(VOUCHER, "entries.id", new QFilter("id", "in", voucherIds).toArray()).size() > threshold;
    }

    /**
     * 凭证已做补充资料调整（部分调整 b、已调整 c）
     */
    public static boolean isSuppAdjusted(IDataModel model) {
        Object status = model.getValue("suppstatus");
        return "b".equals(status) || "c".equals(status);
    }

    public static void hyperVoucher(long voucherId, IFormView view) {
        // Opens the voucher with no paging ids and no extra show parameters.
        hyperVoucher(voucherId, view, null);
    }

    /**
     * 打开凭证（新页签）
     *
     * @param beforeShow 打开前对显示参数的补充，可为 null
     */
    public static void hyperVoucher(Long voucherId, IFormView view, Consumer<FormShowParameter> beforeShow) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(VOUCHER);
        param.setPkId(voucherId);
        // The voucher always opens in a new main tab. beforeShow runs after this line, so it can
        // still override the show type or add custom parameters.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (beforeShow != null) {
            beforeShow.accept(param);
        }
        view.showForm(param);
    }

    public static void hyperVoucher(long orgId, long voucherId, IFormView view) {
        // Without an explicit list, the voucher can only page through itself.
        hyperVoucher(orgId, voucherId, view, Collections.singletonList(voucherId));
    }

    /**
     * 有组织的凭证查看权时打开凭证
     *
     * @param pkIds 可在凭证界面上翻页的凭证id
     */
    public static void hyperVoucher(long orgId, long voucherId, IFormView view, List<Object> pkIds) {
        // Checks the current user's view permission for this org on gl_voucher. Only a result of 1
        // opens the voucher.
        int perm = PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), "DIM_ORG", orgId,
                "83bfebc8000017ac", VOUCHER, PermissonType.VIEW.getPermId());
        // Any other result shows a tip and returns without opening anything.
        if (perm != 1) {
            view.showTipNotification(ResManager.loadKDString("没有凭证的查看权限。", "VoucherUtil_0", "fi-gl-formplugin"));
            return;
        }
        // The paging ids go in as a new ArrayList, so the shown form gets its own list instead of
        // the caller's list instance.
        hyperVoucher(voucherId, view, param -> param.setCustomParam("pkIds", new ArrayList<>(pkIds)));
    }

    /**
     * 报表中某列的全部凭证id（去重，按行序），供凭证界面翻页
     */
    public static List<Object> getVoucherIdList(IReportListModel model, String field, int rowIndex) {
        // LinkedHashSet drops repeated voucher ids and keeps first-seen row order. For example,
        // column values 5, 0, 7, 5 give [5, 7].
        Set<Object> ids = new LinkedHashSet<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            long id = model.getRowData(i).getLong(field);
            // Rows whose field value is 0 have no voucher and are skipped.
            if (id != 0L) {
                ids.add(id);
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * Fills in the form id, show type and close callback on the caller's parameter, then shows it.
     * callBack may be null, as showPrintSetting passes.
     */
    public static void showForm(String formId, ShowType showType, FormShowParameter param, CloseCallBack callBack, IFormView view) {
        param.setFormId(formId);
        param.getOpenStyle().setShowType(showType);
        param.setCloseCallBack(callBack);
        view.showForm(param);
    }

    /** 凭证打印设置 */
    public static void showPrintSetting(IFormView view) {
        showForm("gl_voucher_customprintsetting", ShowType.Modal, new FormShowParameter(), null, view);
    }

    /** 核算维度默认值（按当前凭证的组织、账簿类型） */
    public static void showAssgrpDefVal(IDataModel model, IFormView view) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("gl_assgrpdefval");
        // The list form bos_list hosts the gl_assgrpdefval bill list. The org and book type go
        // along as custom parameters.
        param.setFormId("bos_list");
        param.setCustomParam("org", model.getValue("org_id"));
        param.setCustomParam("booktype", model.getValue("booktype_id"));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    /**
     * 联查明细账：凭证所在组织、账簿类型和期间，所选科目和币别
     */
    public static void hyperSublidger(DynamicObject voucher, long acctId, long curId, IFormView view, long accountTableId) {
        new NavToSubLedgerRpt.SLBuilder(getVoucherQueryParam(voucher, accountTableId, false), view).accountId(acctId)
                .currencyId(curId).orgId(voucher.getLong("org_id")).build().apply();
    }

    /**
     * 联查核算维度明细账：再按分录的核算维度过滤；有数量时显示数量
     */
    public static void hyperSubsidiaryledger(DynamicObject voucher, long acctId, long curId, DynamicObject assgrp,
            BigDecimal quantity, IFormView view, long accountTableId) {
        // Quantity columns are requested only for a non-null, non-zero quantity. Both null and 0
        // hide them.
        boolean showQty = quantity != null && quantity.signum() != 0;
        new NavToAssRpt.Builder(getVoucherQueryParam(voucher, accountTableId, showQty), view).accountId(acctId)
                .currencyId(curId).orgId(voucher.getLong("org_id")).assgrpId(assgrp.getLong("id"))
                .navKey("gl_rpt_subsidiaryledger").build().apply();
    }

    /**
     * Builds a report filter that spans exactly one period: start and end are both the voucher's
     * period_id. The accounttable and showqty items come from the caller.
     */
    private static ReportQueryParam getVoucherQueryParam(DynamicObject voucher, long accountTableId, boolean showQty) {
        FilterInfo filter = new FilterInfo();
        DynamicObject period = voucher.getDynamicObject("period");
        filter.addFilterItem("org", voucher.getLong("org_id"));
        filter.addFilterItem("booktype", voucher.getLong("booktype_id"));
        // A voucher without a period object sends period type 0 instead of failing on null.
        filter.addFilterItem("periodtype", period == null ? 0L : period.getLong("periodtype_id"));
        filter.addFilterItem("startperiod", voucher.getLong("period_id"));
        filter.addFilterItem("endperiod", voucher.getLong("period_id"));
        filter.addFilterItem("accounttable", accountTableId);
        filter.addFilterItem("showqty", showQty);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        return param;
    }

    /**
     * 核算维度的一个维度（属性 key 形如 $$assgrp__维度字段）取值后，按维度间的实体关系
     * 给同一核算维度中还未取值的其它维度赋值（如选客户后带出其对应的组织）。
     */
    public static void setAssgrpByRelation(AbstractFormPlugin plugin, String alias, Object newValue, String key, IDataModel model) {
        // The key splits at the first "__". For example, "$$assgrp__customer" gives the prefix
        // "$$assgrp__" and the dimension "customer".
        int sep = key.indexOf("__");
        // A value that is not a DynamicObject, such as a cleared field, or a key without "__",
        // changes nothing.
        if (!(newValue instanceof DynamicObject) || sep < 0) {
            return;
        }
        // The prefix keeps the "__" (sep + 2), so sibling fields of the same assist group can be
        // found with startsWith.
        String prefix = key.substring(0, sep + 2);
        MainEntityType type = model.getDataEntityType();
        int row = -1;
        // Searches the entry entities, skipping the main entity itself, for the one that owns the
        // field. row becomes that entry's current row. If several entries own the key, the last
        // one visited wins. row stays -1 for a header field.
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity != type && entity.getFields().containsKey(key)) {
                row = model.getEntryCurrentRowIndex(entity.getName());
            }
        }
        Set<String> targets = new HashSet<>();
        // Collects each sibling field that has the same prefix, is not the changed field, and is
        // still empty at the same row or on the header. For example, an empty "$$assgrp__org" adds
        // the target "org".
        for (String name : type.getAllFields().keySet()) {
            if (name.startsWith(prefix) && !name.equals(key) && (row < 0 ? model.getValue(name) : model.getValue(name, row)) == null) {
                targets.add(name.substring(prefix.length()));
            }
        }
        // With every sibling already filled there is nothing to map, so the mapping lookup is
        // skipped.
        if (targets.isEmpty()) {
            return;
        }
        // Looks up the mapped values from the changed dimension's primary key, such as
        // {"customer": pk}, for the unfilled targets only. The result keys are dimension names
        // without the prefix.
        Map<String, Object> mapped = AccountItemValueMappingHelper.getMappingValue(
                Collections.singletonMap(key.substring(prefix.length()), ((DynamicObject) newValue).getPkValue()), targets);
        for (Map.Entry<String, Object> entry : mapped.entrySet()) {
            // Each mapped value is written back under the full prefixed field name, on the same
            // row that was read above, or on the header when row is -1.
            if (row < 0) {
                model.setValue(prefix + entry.getKey(), entry.getValue());
            } else {
                model.setValue(prefix + entry.getKey(), entry.getValue(), row);
            }
        }
    }
}
