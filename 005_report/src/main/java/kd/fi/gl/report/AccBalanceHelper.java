/*
 * Appends five grouped amount column sets to the account balance report after the base columns
 * from ReportHelper: year-beginning, period-beginning, current period, year-to-date and
 * period-end. Each group gets a localized caption and a field key chosen by its prefix.
 * ReportHelper.getColumnGroup then fills the group's child columns using that same prefix.
 */
package kd.fi.gl.report;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

/**
 * 账簿余额表的report column helper
 */
class AccBalanceHelper extends ReportHelper {
    private static final String YEARB = "yearb";
    private static final String BEGIN = "begin";
    /**
     * The current-period group uses an empty prefix, so its child columns get no prefix in
     * getColumnGroup.
     */
    private static final String NOW = "";
    private static final String YEAR = "year";
    private static final String END = "end";

    private static LocaleString getyearbAmt() {
        return new LocaleString(ResManager.loadKDString("年初余额", "AccBalanceHelper_0", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getbeginAmt() {
        return new LocaleString(ResManager.loadKDString("期初余额", "AccBalanceHelper_1", "fi-gl-report", new Object[0]));
    }


    private static LocaleString getperiodAmt() {
        return new LocaleString(ResManager.loadKDString("本期发生额", "AccBalanceHelper_2", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getyearAmt() {
        return new LocaleString(ResManager.loadKDString("本年累计", "AccBalanceHelper_3", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getendAmt() {
        return new LocaleString(ResManager.loadKDString("期末余额", "AccBalanceHelper_4", "fi-gl-report", new Object[0]));
    }

    public AccBalanceHelper(MulOrgQPRpt param) {
        super(param);
    }

    @Override
    public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns) {
        super.getReportColumn(columns);
        // Groups are appended after the base columns in this fixed order, which is the order they
        // appear in the report.
        columns.add(this.columnCreateHelper(YEARB));
        columns.add(this.columnCreateHelper(BEGIN));
        columns.add(this.columnCreateHelper(NOW));
        columns.add(this.columnCreateHelper(YEAR));
        columns.add(this.columnCreateHelper(END));
        return columns;
    }

    /**
     * 构建子列的组合列
     */
    private ReportColumnGroup columnCreateHelper(String prefix) {
        ReportColumnGroup group = new ReportColumnGroup();
        // Each branch compares the prefix against the known constants. Anything that is not YEARB,
        // BEGIN, NOW or END falls through to the year-to-date caption and "yearGroup" key, and
        // YEAR itself is handled only by this fallback.
        group.setCaption(prefix.equals(YEARB) ? getyearbAmt() : (prefix.equals(BEGIN) ? getbeginAmt() : (prefix.equals(NOW) ? getperiodAmt() : (prefix.equals(END) ? getendAmt() : getyearAmt()))));
        group.setFieldKey(prefix.equals(YEARB) ? "yearbeginGroup" : (prefix.equals(BEGIN) ? "beginGroup" : (prefix.equals(NOW) ? "amountGroup" : (prefix.equals(END) ? "endGroup" : "yearGroup"))));
        return this.getColumnGroup(group, prefix);
    }
}
