/*
 * Report data plugin that uses the filter's checktype value to pick a check-and-repair service,
 * then lets that service supply both the rows and the columns. query stores the chosen service in
 * a field, so getColumns works only after a query.
 */
package kd.fi.gl.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 数据检查和修复 表的数据查询
 * 
 */
public class ReciprocalDataCheckQueryRpt extends AbstractReportListDataPlugin {
	
	IDataCheckAndRepairService checkAndRepairService;
	public final static String CHECKTYPE = "checktype";
	
	@Override
	public DataSet query(ReportQueryParam param, Object customParam) throws Throwable {
		String checkTypeValue = param.getFilter().getString(CHECKTYPE);
		checkAndRepairService = ReciprocalDataRepairUtil.getDataCheckAndRepairService(checkTypeValue);
		DataSet dataSet = checkAndRepairService.queryCheckDataSet(param);
		// A null result from the service becomes a business exception with a localized message
		// instead of an empty report.
		if(dataSet == null){
			throw new KDBizException(ResManager.loadKDString("暂无数据","ReciprocalDataCheckQueryRpt_3",
					"fi-gl-report", new Object[0]));
		}
		return dataSet;
	}
	
	@Override
	public ReportQueryParam getQueryParam() {
			return super.getQueryParam();
		}
	
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		return checkAndRepairService.getColums(columns);
	}

}
