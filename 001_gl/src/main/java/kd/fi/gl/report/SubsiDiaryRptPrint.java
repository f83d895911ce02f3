/*
 * Builds the print data for the subsidiary ledger report, one page per group of rows that share an
 * account and assist values. A print run calls customPrintDataEntities once per data source. The
 * main source scans all report rows, emits one head object per group of consecutive rows with the
 * same account number, name and assist values, and records each group's row range in the thread
 * cache. The "reporthead" source emits one object of formatted filter values. Every other source
 * reads the range for the group named in its filter and formats those rows, so the main source
 * must run first on the same thread.
 */
package kd.fi.gl.report;

import java.io.Serializable;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;

public class SubsiDiaryRptPrint extends AbstractPrintServicePlugin implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(SubsiDiaryRptPrint.class);

	/**
	 * Thread cache key under which the main source leaves a map from each group's start sequence
	 * number to its "start-end" row range, for the detail source to read.
	 */
	private static final String rowDataCacheKey = "SubsiDiaryRptPrint_RowDatas";

	private static final String[] headFieldKeys = new String[] { "id", "account", "showassist" };
	private static final String[] rowDataStringFieldKeys = new String[] { "accountnumber", "accountname", "vouchernumber", "desc", "measureunit.name", "currencycolumn.name", "bookcolumn.name", "basecurrency.name"};
	private static final String[] rowDataDateFieldKeys = new String[] { "datefield", "bizdate" };
	private static final String[] rowDataQtyFieldKeys = new String[] { "debitqty", "creditqty", "endqty" };
	private static final String[] rowDataDcFieldKeys = new String[] { "accountdc", "dc" };
	private static final String[] rowDataAmountLocalFieldKeys = new String[] { "debitlocal", "creditlocal", "endlocal" };
	private static final String[] rowDataAmountForFieldKeys = new String[] { "debitprice", "debitfor", "creditprice", "creditfor", "endprice", "endfor" };
	private static final String[] rowDataDecimalFieldKeys = new String[] { "localrate" };
	private static final String SEQ = "fseq";

	private static final String[] headBaseDataFieldKeys = new String[] { "org", "orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt" };
	private static final String[] headMulBaseDataFieldKeys = new String[] { "measureunits" };

	private static final String CURRENCY_HEAD = "currency";
	private static final String CURRENCY_LOCAL = "basecurrency";
	private static final String CURRENCY_FOR = "currencycolumn";
	private static final String MEASUREUNITFIELD = "measureunit";

	/**
	 * User number and date formats, reloaded on each detail-source call and passed to the
	 * formatting helpers.
	 */
	private FormatObject fobj;
	private Format timeFormat;

	/**
	 * 自定义实体构造
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
		try {
			ReportListModel listModel = ReportPrintHelper.getListModel(e.getPageId());
			if (listModel == null) {
				return;
			}
			List<DynamicObject> dyns = new ArrayList<>();
			// 明细数据条数
			int count = listModel.getRowCount();

			ReportQueryParam param = listModel.getReportQueryParam();
			FilterInfo filterInfo = param.getFilter();
			if (e.isMainDs()) {
				DynamicObjectType dt = new DynamicObjectType("head");
				ReportPrintHelper.registerStringProperty(dt, headFieldKeys);

				Map<String, String> keyToCaption = getKeyToCaption(listModel);
				// Reads every report row at once. The ranges built below index rows by fseq minus
				// one, so they are right only when fseq is 1-based and follows row order.
				DynamicObjectCollection rowDatas = listModel.getRowData(0, count);
				// 存放辅助账的信息
				Map<Integer, String> rowIndexsByPage = new HashMap<>();
				String tempStr = "";
				int key = 1;

				for (DynamicObject rowData : rowDatas) {
					String acctName = rowData.getString("accountname");
					String acctNumber = rowData.getString("accountnumber");
					String assistVal = getAssistVal(keyToCaption, rowData);
					String str = String.join("", acctNumber, acctName, assistVal);
					// Rows with a blank key, or with the same key as the previous group ignoring
					// case, fold into the current group. A combination that comes back after a
					// different one starts a new group.
					if (StringUtils.isBlank(str) || str.equalsIgnoreCase(tempStr)) {
						continue;
					}
					int rowNo = rowData.getInt(SEQ);
					// Closes the previous group when a new one starts. Trace with group A at fseq
					// 1–3 and group B at 4–5: row 1 has key equal to rowNo, so nothing is stored;
					// row 4 stores 1 -> "0-3"; after the loop, 4 -> "3-5" is added.
					if (rowIndexsByPage.get(key) == null && key != rowNo) {
						rowIndexsByPage.put(key, (key - 1) + "-" + (rowNo - 1));
					}
					tempStr = str;
					key = rowNo;

					DynamicObject head = new DynamicObject(dt);
					// The head id is the group's first fseq, the same number that keys the group's
					// range in the map.
					head.set(headFieldKeys[0], rowNo);
					head.set(headFieldKeys[1], acctNumber + acctName);
					head.set(headFieldKeys[2], assistVal);
					dyns.add(head);
				}
				// The last group has no following group to close it, so its range runs to the row
				// count. With no rows the map stays empty.
				if (!rowDatas.isEmpty()) {
					rowIndexsByPage.put(key, (key - 1) + "-" + rowDatas.size());
				}
				// 放置内存，随后自定义数据源加载明细数据需要依赖
				ThreadCache.put(rowDataCacheKey, rowIndexsByPage);
			} else if ("reporthead".equals(e.getDataSourceName())) {

				DynamicObjectType customDT = new DynamicObjectType();

				String[] headBaseDataFields = ReportPrintHelper.getExistFileds(e, headBaseDataFieldKeys);
				String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(e, headMulBaseDataFieldKeys);
				ReportPrintHelper.registerStringProperty(customDT, headBaseDataFields, headMulBaseDataFields);
				ReportPrintHelper.registerStringProperty(customDT, CURRENCY_HEAD);
				// 设置单据头数据
				DynamicObject printDyn = new DynamicObject(customDT);

				ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printDyn, headBaseDataFields);
				ReportPrintHelper.handleMulBaseDataFilterInfo(filterInfo, printDyn, headMulBaseDataFields);
				ReportPrintHelper.handleCurrencyNameById(filterInfo, printDyn, CURRENCY_HEAD);

				dyns.add(printDyn);
				e.setDataEntities(dyns);
			} else {
				// The filter value is used as a key into the range map. If the main source did not
				// run on this thread, the map is null and the resulting exception is caught below,
				// leaving no entities set.
				Map<Integer, String> rowDatasMap = (Map<Integer, String>) ThreadCache.get(rowDataCacheKey);
				int index = Integer.parseInt(e.getFilter().getValue().toString());
				String dataIndexs = rowDatasMap.get(index);
				String[] indexStr = dataIndexs.split("-");

				int startIndex = Integer.parseInt(indexStr[0]);
				// The range end is exclusive: "3-5" yields start 3 and length 2, and "0-3" yields
				// start 0 and length 3.
				int length = Integer.parseInt(indexStr[1]) - startIndex;
				DynamicObjectCollection datas = listModel.getRowData(startIndex, length);

				DynamicObjectType dt = new DynamicObjectType();

				List<String> list = new ArrayList<>(Arrays.asList(rowDataStringFieldKeys));

				// Adds the configured display fields of the ledger report, so they are printed as
				// plain string columns as well.
				list.addAll(ReportFieldSettingUtil.getDisplayFieldConfigs("gl_rpt_subsidiaryledger"));

                String[] rowDataStringFields = ReportPrintHelper.getExistFileds(e, list.toArray(rowDataStringFieldKeys));
				String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(e, rowDataAmountForFieldKeys);
				String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(e, rowDataAmountLocalFieldKeys);
				String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(e, rowDataQtyFieldKeys);
				String[] rowDataDcFields = ReportPrintHelper.getExistFileds(e, rowDataDcFieldKeys);
				String[] rowDataDateFields = ReportPrintHelper.getExistFileds(e, rowDataDateFieldKeys);
				String[] rowDataDecimalFields = ReportPrintHelper.getExistFileds(e, rowDataDecimalFieldKeys);
				// Every printed column is registered as a string property, amounts and dates
				// included.
				ReportPrintHelper.registerStringProperty(dt, rowDataStringFields, rowDataDateFields, rowDataAmountLocalFields, rowDataAmountForFields, rowDataDcFields, rowDataQtyFields, rowDataDecimalFields);
				ReportPrintHelper.registerStringProperty(dt, SEQ);

				fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
				timeFormat = FormatFactory.get(FormatTypes.Date).getFormat(fobj);

				boolean showqty = filterInfo.getBoolean("showqty");
				String basecurrency = filterInfo.getString(CURRENCY_HEAD);
				// When the currency filter is "basecurrency", only local amounts are printed.
				// Foreign amount fields are left unset, and the foreign currency name is blanked
				// if the template asks for it.
				boolean noForAmount = CURRENCY_LOCAL.equals(basecurrency);
				int temp = 1;
				// Sequence numbers restart at 1 for each group rather than copying the report's
				// fseq.
				for (DynamicObject rowData : datas) {
					DynamicObject printRow = new DynamicObject(dt);

					// 序号
					printRow.set(SEQ, temp++);

					ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);

					ReportPrintHelper.handleDateFields(rowData, printRow, timeFormat, rowDataDateFields);

					ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_LOCAL, false, rowDataAmountLocalFields);

					if (noForAmount) {
						if (e.getCustomFields().contains(CURRENCY_FOR + ".name")) {
							// 只选择本位币展示，原币列置为空字符串
							printRow.set(CURRENCY_FOR + ".name", "");
						}
					} else {
						ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_FOR, false, rowDataAmountForFields);
					}

					ReportPrintHelper.handleDecimalFields(rowData, printRow, fobj, false, rowDataDecimalFields);

					ReportPrintHelper.handleDcFields(rowData, printRow, rowDataDcFields);

					// Quantities are filled only when the showqty filter is on; otherwise their
					// registered fields stay unset.
					if (showqty) {
						ReportPrintHelper.handleQtyFields(rowData, printRow, false, MEASUREUNITFIELD, fobj, rowDataQtyFields);
					}
					dyns.add(printRow);
				}

			}

			e.setDataEntities(dyns);

		} catch (Exception exp) {
			// A failure in any branch is only logged, so the print continues with whatever
			// entities were set before it.
			log.error(GLUtil.printError(exp));

		}
	}

	/**
	 * Builds a row's assist text as caption, full-width colon and value for each assist column,
	 * joined by full-width semicolons. Base-data values contribute their name and other non-empty
	 * values their text. Null or empty values are left out together with their caption. Example:
	 * Customer -> object named A and Project -> "" give "Customer：A".
	 */
	private String getAssistVal(Map<String, String> keyToCaption, DynamicObject rowData) {
		List<String> allAssistVal = new ArrayList<>();
		for (Map.Entry<String, String> entry : keyToCaption.entrySet()) {
			StringBuilder sb = new StringBuilder(entry.getValue()).append("：");
			Object assistObj = rowData.get(entry.getKey());
			if (assistObj instanceof DynamicObject) {
				// 基础资料辅助项
				DynamicObject assistDyn = (DynamicObject) assistObj;
				sb.append(assistDyn.getString("name"));
				allAssistVal.add(sb.toString());
			} else if (null != assistObj && !StringUtils.isEmpty(assistObj.toString())) {
				// 文本辅助项
				sb.append(assistObj);
				allAssistVal.add(sb.toString());
			}
		}
		return String.join("；", allAssistVal);
	}

	/**
	 * Collects the assist columns, which are those after the first column and before the
	 * accountnumber column; each one is cast to ReportColumn. Hash map order is undefined, so the
	 * entries are re-sorted by field key in descending order into a LinkedHashMap. This gives a
	 * stable order for the joined assist text; for example, keys f1 and f2 come out as f2, f1.
	 */
	private Map<String, String> getKeyToCaption(ReportListModel listModel) {
		Map<String, String> keyToCaption = new HashMap<>();
		List<AbstractReportColumn> listColumns = listModel.getColumns();
		// 辅助项列位于第一列之后、"科目编码"列之前
		for (int i = 1; i < listColumns.size(); i++) {
			ReportColumn column = (ReportColumn) listColumns.get(i);
			String key = column.getFieldKey();
			if ("accountnumber".equals(key)) {
				break;
			}
			String caption = column.getCaption().getLocaleValue();
			keyToCaption.put(key, caption);
		}
		return keyToCaption.entrySet().stream()
				.sorted((o1, o2) -> o2.getKey().compareTo(o1.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
						(oldValue, newValue) -> newValue, LinkedHashMap::new));
	}
}
