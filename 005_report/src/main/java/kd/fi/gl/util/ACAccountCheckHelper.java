package kd.fi.gl.util;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;

/**
 * Columns of the account check report: the same assist type columns as the subsidiary reports.
 */
public class ACAccountCheckHelper {

    public static void createAccountancyTypeColumns(List<AbstractReportColumn> columns, FilterInfo filterInfo) {
        SubsiDiaryHelper.createAccountancyTypeColumns(columns, filterInfo);
    }
}
