package kd.fi.gl.reciprocal.datarepair.service;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 往来对账数据检查与修复: one kind of inconsistency in the reciprocal account data. The check lists the
 * faulty rows (filter: org, booktype, accounttable, checktype; org 0 means all orgs); the repair fixes the
 * selected rows or every row the check finds. A repair returns "" when done, else a message.
 */
public interface IDataCheckAndRepairService {

    DataSet queryCheckDataSet(ReportQueryParam param);

    List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns);

    String repairSelected(String checkType, List<Long> selectedIds);

    String repairByCondition(ReportQueryParam param);
}
