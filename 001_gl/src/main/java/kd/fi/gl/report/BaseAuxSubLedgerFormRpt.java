/*
 * Hides columns of an auxiliary ledger report after each query and fills extra voucher fields into
 * its rows. afterQuery reads the filter's currency, quantity, price and account options, asks
 * getColWidth for a key-to-width map and hides each column whose width is the 0px marker.
 * processRowData then copies the configured voucher fields onto each row, matched by its entry id.
 */
package kd.fi.gl.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.vo.ReportFieldSettingVo;

/**
 * 辅助明细账报表界面的公共部分：查询后按币别、数量、单价、科目的显示选项定列宽（宽度 0 的列隐藏），
 * 每行补上报表字段设置里追加的凭证字段。
 */
public class BaseAuxSubLedgerFormRpt extends AbstractReportFormPlugin {
    /**
     * Width value that afterQuery reads as "hide this column"; any other width, or a key missing
     * from the map, leaves the column as it is.
     */
    private static final String HIDE = "0px";

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        // With the currency filter at basecurrency, the currency column and the debit, credit and
        // end foreign-amount columns get 0px; otherwise both are shown.
        boolean isBaseCurrency = isBasecurrency(filter);
        Map<String, String> widths = getColWidth(!isBaseCurrency, false, isBaseCurrency, filter.getBoolean("showqty"),
                filter.getBoolean("showprice"), null, filter.getBoolean("showacct"));
        ReportList list = (ReportList) getControl("reportlistap");
        for (AbstractReportColumn column : list.getReportModel().getColumns()) {
            if (HIDE.equals(widths.get(column.getFieldKey()))) {
                column.setHide(true);
            }
        }
    }

    /**
     * 是否按本位币显示：币别过滤为本位币
     */
    protected boolean isBasecurrency(FilterInfo filter) {
        return "basecurrency".equals(filter.getString("currency"));
    }

    /**
     * 列宽：列标识 -> 宽度，不显示的列为 0px；导出时金额列加宽
     *
     * @param acctPage 按科目分页打印时的当前科目页，科目列在页眉显示，不占列
     */
    protected Map<String, String> getColWidth(boolean showCurrencyCol, boolean exportExcel, boolean isBaseCurrency,
            boolean showQty, boolean showPrice, DynamicObject acctPage, boolean showAcct) {
        // Example: on screen each shown amount column is 120px and in an export 150px; the rpt
        // amount columns always get this width.
        String amt = exportExcel ? "150px" : "120px";
        Map<String, String> widths = new LinkedHashMap<>();
        widths.put("bookeddatestr", "100px");
        widths.put("billno", "120px");
        // The account column shows only when showAcct is on and no per-account page is given;
        // afterQuery always passes null here.
        widths.put("account", showAcct && acctPage == null ? "200px" : HIDE);
        widths.put("currency", showCurrencyCol ? "80px" : HIDE);
        widths.put("measureunit", showQty ? "80px" : HIDE);
        widths.put("price", showPrice ? amt : HIDE);
        for (String dc : new String[] {"debit", "credit", "end"}) {
            widths.put(dc + "qty", showQty ? amt : HIDE);
            widths.put(dc + "for", isBaseCurrency ? HIDE : amt);
            widths.put(dc + "rpt", amt);
        }
        return widths;
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        List<ReportFieldSettingVo> displayFields = ReportFieldSettingUtil.getDisplayFieldConfigList(getView().getEntityId());
        // With no configured display fields, no voucher lookup is made at all.
        if (displayFields == null || displayFields.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> vchMap = ReportUtils.getVoucherInfo(displayFields, rowData);
        for (DynamicObject row : rowData) {
            // Rows are matched to vouchers through fentryid; a row with no matching voucher keeps
            // its values.
            DynamicObject voucher = vchMap.get(row.getLong("fentryid"));
            if (voucher != null) {
                displayFields.forEach(vo -> row.set(vo.getField(), voucher.get(vo.getFieldMark())));
            }
        }
    }
}
