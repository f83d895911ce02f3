/*
 * Print service plugin that fills print data sources for the assist balance report from the report
 * list model found by page id. The main data source gets one placeholder row. reporthead gets one
 * row holding the names of the header filter base data, multi base data and currency. Any other
 * source gets one row per report row. Only fields the print template contains, as filtered by
 * getExistFileds, are registered and copied. Amounts and quantities are formatted with the current
 * user's format object, and nothing is added when the list model is missing or has no rows.
 */
package kd.fi.gl.report;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class AssistActBalanceRptPrint extends AbstractPrintServicePlugin {
	/**
	 * Row fields copied as text; each key array is intersected with the template's fields before
	 * properties are registered.
	 */
	private static final String[] rowDataStringFieldKeys = new String[] { "fseq", "asstypename", "assvalnumber",
			"assvalname", "periodyear", "periodnumber", "currencyid.name", "accountid", "accountnumber",
			"measureunit.name" };
	private static final String[] rowDataAmountForFieldKeys = new String[] { "yearbeginfor", "periodbeginfor",
			"debitfor", "creditfor", "yeardebitfor", "yearcreditfor", "endfor" };
	/**
	 * Local amounts are formatted with the currency held in currencylocalid, foreign amounts with
	 * currencyid.
	 */
	private static final String[] rowDataAmountLocalFieldKeys = new String[] { "yearbegindebitlocal", "yearbegincreditlocal",
			"debitbeginlocal", "creditbeginlocal", "debitlocal", "creditlocal","yeardebitlocal","yearcreditlocal", "debitendlocal","creditendlocal" };
	private static final String[] rowDataQtyFieldKeys = new String[]{"yearbeginqty", "periodbeginqty","debitqty",
		    "creditqty","yeardebitqty","yearcreditqty", "endqty"};
	
	private static final String[] headBaseDataFieldKeys = new String[] { "org", "orgview","booktype","periodtype", "startperiod", "endperiod","accounttable","currencyrpt"};
	private static final String[] headMulBaseDataFieldKeys = new String[] { "measureunits"};
	private static final String CURRENCY_HEAD = "currency";
	private static final String CURRENCY_LOCAL = "currencylocalid";
	private static final String CURRENCY_FOR = "currencyid";
	private static final String MEASUREUNITFIELD = "measureunit";
	/**
	 * Loaded once per plugin instance for the current request's user and reused for every amount
	 * and quantity cell.
	 */
	private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf((RequestContext.get()).getUserId()));

	@Override
	public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
		super.customPrintDataEntities(e);
		List<DynamicObject> dyns = e.getDataEntities();
		String pageId = e.getPageId();
		ReportListModel listModel = ReportPrintHelper.getListModel(pageId);
		// Without the report's list model there is no query filter or row data to print, so the
		// data entities are left as they came in.
		if (listModel == null) {
			return;
		}
		ReportQueryParam param = listModel.getReportQueryParam();
		FilterInfo filterInfo = param.getFilter();
		if (e.isMainDs()) {
			DynamicObjectType customDT = new DynamicObjectType();
			customDT.registerProperty("id", String.class, "", false);
			DynamicObject printDyn = new DynamicObject(customDT);
			// A single row with id "1" gives the main data source exactly one record.
			printDyn.set("id", "1");
			dyns.add(printDyn);
			e.setDataEntities(dyns);
		} else if ("reporthead".equals(e.getDataSourceName())) {
			DynamicObjectType customDT = new DynamicObjectType();
			String[] headBaseDataFields = ReportPrintHelper.getExistFileds(e, headBaseDataFieldKeys);
			String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(e, headMulBaseDataFieldKeys);
			ReportPrintHelper.registerStringProperty(customDT, headBaseDataFields,headMulBaseDataFields);
			ReportPrintHelper.registerStringProperty(customDT, CURRENCY_HEAD); // 币别
			DynamicObject printDyn = new DynamicObject(customDT);
			ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printDyn, headBaseDataFields);
			ReportPrintHelper.handleMulBaseDataFilterInfo(filterInfo, printDyn, headMulBaseDataFields);
			ReportPrintHelper.handleCurrencyNameById(filterInfo, printDyn, CURRENCY_HEAD);
			dyns.add(printDyn);
			e.setDataEntities(dyns);
		} else {
			// Reads every row from index 0 through the model's row count in one call.
			int count = listModel.getRowCount();
			DynamicObjectCollection ds = listModel.getRowData(0, count);
			if (ds == null || ds.isEmpty()) {
				return;
			}
			DynamicObjectType customDt = new DynamicObjectType("reportlist");
			String[] rowDataStringFields = ReportPrintHelper.getExistFileds(e, rowDataStringFieldKeys);
			String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(e, rowDataAmountForFieldKeys);
			String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(e, rowDataAmountLocalFieldKeys);
			String[] rowDataQtyFields=ReportPrintHelper.getExistFileds(e, rowDataQtyFieldKeys);
			ReportPrintHelper.registerStringProperty(customDt, rowDataStringFields, rowDataAmountLocalFields,rowDataAmountForFields,rowDataQtyFields);
			
			boolean showqty = param.getFilter().getBoolean("showqty");
			String basecurrency = param.getFilter().getString("currency");
			// For a base-currency query the foreign amounts are not written, and the currency name
			// is blanked when the template has currencyid.name.
			boolean noForAmount = "basecurrency".equals(basecurrency);
			for (DynamicObject rowData : ds) {
				DynamicObject printRow = new DynamicObject(customDt);
				ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);
				ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_LOCAL, Boolean.FALSE,rowDataAmountLocalFields);
				if (noForAmount) {
					// The blank is only set when the template has the field, because it is
					// registered only in that case.
					if (e.getCustomFields().contains("currencyid.name")) {
						printRow.set("currencyid.name", "");
					}
				} else {
					ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_FOR, Boolean.FALSE,rowDataAmountForFields);
				}
				// Quantities are written only when the query asked for them, and they use the
				// measureunit field for formatting.
				if (showqty) {
					ReportPrintHelper.handleQtyFields(rowData, printRow, Boolean.FALSE,MEASUREUNITFIELD,fobj, rowDataQtyFields);
				}
				dyns.add(printRow);
			}
			e.setDataEntities(dyns);
		}
	}
}
