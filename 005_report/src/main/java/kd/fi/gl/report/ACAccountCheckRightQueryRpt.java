/*
 * Supplies the right-hand report of the account check by pairing a detail query with a total query
 * through TotalCalculateReportPlugin. When exporting, totals are computed from the detail rows,
 * and the accountancy-type columns are placed before the normal columns.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.fi.gl.report.acaccountcheck.ACAccountCheckDetailQuery;
import kd.fi.gl.report.acaccountcheck.ACAccountTotalQuery;
import kd.fi.gl.report.subsidiary.DetailQuery;
import kd.fi.gl.report.subsidiary.TotalCalculateReportPlugin;
import kd.fi.gl.util.SubsiDiaryHelper;

public class ACAccountCheckRightQueryRpt extends TotalCalculateReportPlugin<Object> {

    public ACAccountCheckRightQueryRpt() {
        super(new ACAccountCheckDetailQuery(), new ACAccountTotalQuery());
    }

    @Override
    protected boolean needCalculateTotalWithDetailAfterDetailQuery(DetailQuery<Object> detailQuery) {
        // 导出时处理合计并加上左列
        return SubsiDiaryHelper.isExport(getQueryParam().getFilter()) || super.needCalculateTotalWithDetailAfterDetailQuery(detailQuery);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // The parent fills the list in place; its return value is not used.
        super.getColumns(columns);

        FilterInfo filterInfo = getQueryParam().getFilter();

        // 是否点击导出，是则加上辅助核算列
        FilterItemInfo itemInfo = filterInfo.getFilterItem("exportexcel");
        // The mere presence of an exportexcel item, whatever its value, adds the extra columns.
        if (itemInfo != null) {
            return addLeftColumn(columns, filterInfo);
        }
        return columns;
    }

    /**
     * Returns a new list with the accountancy-type columns first and the original columns after
     * them in their existing order; the passed list is left as it was.
     */
    private List<AbstractReportColumn> addLeftColumn(List<AbstractReportColumn> columns, FilterInfo filterInfo) {
        List<AbstractReportColumn> leftColumns = new ArrayList<>();
        SubsiDiaryHelper.createAccountancyTypeColumns(leftColumns, filterInfo);
        leftColumns.addAll(columns);
        return leftColumns;
    }
}
