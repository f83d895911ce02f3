/*
 * Prints a sub-ledger report by splitting the open report list into pages and serving each page's
 * head and detail rows to the print template. afterLoadData handles the main data source. It
 * groups consecutive list rows under a page key built from the row and the common assist items,
 * emits one main row per page, and puts the groups and page keys into the thread cache.
 * loadCustomData reads those cached maps for the "reporthead" and "reportlist" sources to build
 * the head fields or the formatted detail rows. It therefore relies on afterLoadData having
 * already run on the same thread.
 */
package kd.fi.gl.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.PrintFieldTypeEnum;
import kd.fi.gl.report.subledger.print.SLPrintPageKey;
import kd.fi.gl.util.ReportFieldSettingUtil;

public class SubLedgerRptPrintNew  extends AbstractPrintPlugin {

	private static final Log log = LogFactory.getLog(SubsiDiaryRptPrint.class);

	private static final String dataCacheKey = "SubLedgerRptPrint";

	/**
	 * Cache keys shared by afterLoadData, which writes the grouped rows and page keys, and
	 * loadCustomData, which reads them back by page id.
	 */
	private static final String rowDataCacheKey = "SubLedgerRptPrint_RowDatas";
	private static final String pageHeadCacheKey = "SubLedgerRptPrint_PageHead";

	/**
	 * 列表字符串类型的列
	 */
	private String[] rowDataStringFieldKeys = new String[] { "voucherno", "desc", "measureunit.name",
			"currencycolumn.name", "currencyrptid.name", "basecurrency.name" };
	/**
	 * 列表核算项目的key
	 */
	private static final String[] rowDataFlexFieldKeys = new String[] { "assgrp", "opassgrp" };

	/**
	 * 对方科目，使用这两个字段组合
	 */
	private static final String[] opAccountStringJointFields = new String[] { "opaccount.number", "opaccount.name" };
	/**
	 * 列表时间类型的key
	 */
	private static final String[] rowDataDateFieldKeys = new String[] { "bizdate", "bookeddate" };

	/**
	 * 本位币金额key
	 */
	private static final String[] rowDataAmountLocalFieldKeys = new String[] { "debitlocal", "creditlocal", "endlocal" };

	/**
	 * 原币金额key
	 */
	private static final String[] rowDataAmountForFieldKeys = new String[] { "debitfor", "creditfor", "endfor",
			"debitprice", "creditprice", "endprice" };

	/**
	 * 报告金额key
	 */
	private static final String[] rowDataAmountRptFieldKeys = new String[] { "debitrpt", "creditrpt", "endrpt" };

	/**
	 * 数量key
	 */
	private static final String[] rowDataQtyFieldKeys = new String[] { "debitqty", "creditqty", "endqty" };

	/**
	 * 列表精度类型的key
	 */
	private static final String[] rowDataDecimalFieldKeys = new String[] { "localrate" };

	/**
	 * 报告抬头
	 */
	private static final String[] headFieldKeys = new String[] { "org", "orgview", "booktype", "periodtype",
			"startperiod", "endperiod", "accounttable", "currencyrpt" };

	/**
	 * 报告抬头的日期类型的字段
	 */
	private static final String[] headDateFieldKeys = new String[] { "datebegin", "dateend" };

	private static final String DC = "dc";
	/**
	 * Read as each list row's sequence when pages are formed, and reused as the column name for
	 * the serial number printed per page.
	 */
	private static final String SEQ = "fseq";

	private static final String CURRENCY_LOCAL = "basecurrency";// 本位币
	private static final String CURRENCY_FOR = "currencycolumn";// 原币
	private static final String CURRENCY_RPT = "currencyrptid";// 报告币

	/**
	 * Format settings of the current user, read once per plugin instance and used for every date
	 * and amount in both methods.
	 */
	private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
	private Format timeFormat = FormatFactory.get(FormatTypes.Date).getFormat(fobj);

	/**
	 * Set in afterLoadData only when enableBOSFormatter is true; while null, loadCustomData keeps
	 * the assgrp text from the helpers and converts date-type assist values itself.
	 */
	private FlexPrintFormatter flexPrintFormatter = null;

	/**
	 * Defaults to true when the system property is absent; any value other than "true"
	 * (case-insensitive) turns the formatter off.
	 */
	private final Boolean enableBOSFormatter = Boolean
			.parseBoolean(System.getProperty("fi.gl.report.print.enablebosflexformatter", Boolean.TRUE.toString()));

	/**
	 * 单据加载完成后处理
	 * 
	 * 第一个数据源为主数据源，先加载主数据源，根据分页key加载各个子数据源
	 */
	@Override
	public void afterLoadData(AfterLoadDataEvent e) {

		super.afterLoadData(e);

		PrtDataSource ds = e.getDataSource();
		// 处理主数据源
		if (ds instanceof MainDataSource) {

			// 获取报表列表模型
			ReportListModel listModel = this.getListModel(((MainDataSource) ds).getPageId());
			// Without a report view for this page id, the event's data rows are left as they were.
			if (listModel == null) {
				return;
			}
			// Holds the key of the page being filled, so a change in key between neighbouring rows
			// marks a page break.
			String tempPageKey = "";
			// 获取当前列表全部数据
			DynamicObjectCollection datas = listModel.getRowData(0, listModel.getRowCount());
			if (enableBOSFormatter) {// 设置核算项目显示方式
				flexPrintFormatter = new FlexPrintFormatter(listModel, datas);
			}

			Map<Integer, List<DynamicObject>> rowDatas = new HashMap<Integer, List<DynamicObject>>(1);
			Map<Integer, String> pageHeadAccount = new HashMap<Integer, String>(1);
			int key = 1;

			FilterInfo filter = listModel.getReportQueryParam().getFilter();
			// Adds one "<assist key>id.name" column per common assist of the filter's account
			// table, so that loadCustomData also prints the assist names as strings.
			ComAssistTable comAssistService = ComAssistTable.get(filter.getLong("accounttable"));
			List<String> keys = new ArrayList<>(Arrays.asList(rowDataStringFieldKeys));
			comAssistService.getCommonAssists().forEach(commonAssist -> keys.add(commonAssist.key + "id.name"));
			rowDataStringFieldKeys = keys.toArray(new String[0]);
			Boolean showSumComAssist = filter.getBoolean("showsumcomassist");
			// The assists that take part in the page key depend on the showsumcomassist filter
			// option.
			List<CommonAssist> commonAssists = comAssistService.getComAssistForGroup(showSumComAssist);

			// 如果子数据源的第一个字段是主数据源的主键，那么会去主数据源中找和子数据源依赖的主键相等的行
			// 如主数据源第一个字段的值是1，那么子数据源的值必须也是1
			List<DataRowSet> dataRows = new ArrayList<>(1);
			for (DynamicObject dyo : datas) {

				DataRowSet printRow = new DataRowSet();
				// 处理页头 数据，构造成dataRowsets。
				Optional<SLPrintPageKey> optionalPageKey = SLPrintPageKey.createPK(dyo, commonAssists);
				// A row with no page key is dropped and printed on no page.
				if (!optionalPageKey.isPresent()) {
					continue;
				}
				SLPrintPageKey printPageKey = optionalPageKey.get();
				String pageKey = printPageKey.toString();
				int rowNo = dyo.getInt(SEQ);
				// 当前 pagekey 不等于之前的 pagekey 时，证明新的一页的开始， 此rowNo 将会成为 rowdatas 的key
				if (!pageKey.equals(tempPageKey)) {
					tempPageKey = pageKey;
					key = rowNo;
					// The page's first fseq becomes the "id" of the main row; loadCustomData
					// parses it back as an int to find this page's cached rows and key.
					printRow.add("id", new TextField(rowNo + ""));
					pageHeadAccount.put(key, pageKey);
					dataRows.add(printRow);
				}

				// Appends the row to the list of the page opened most recently.
				if (rowDatas.get(key) == null) {
					List<DynamicObject> dys = new ArrayList<>(1);
					dys.add(dyo);
					rowDatas.put(key, dys);
				} else {
					rowDatas.get(key).add(dyo);
				}
			}

			// One main row per page, so the template repeats its child sources once for each page.
			e.setDataRowSets(dataRows);

			// The maps live only in the current thread's cache, so loadCustomData must run on the
			// same thread to find them.
			ThreadCache.put(rowDataCacheKey, rowDatas);
			ThreadCache.put(pageHeadCacheKey, pageHeadAccount);
		}

	}

	/**
	 * 取模板中抬头映射, 设置对应抬头数据
	 * 取模板中列表映射 , 设置对应列表数据
	 */
	@Override
	public void loadCustomData(CustomDataLoadEvent evt) {

		super.loadCustomData(evt);
		CustomDataSource dataSource = evt.getDataSource();
		String pageId = dataSource.getPageId();

		// No report view for this page id means no custom rows are added.
		ReportListModel model = this.getListModel(pageId);
		if (model == null) {
			return;
		}

		ReportQueryParam param = model.getReportQueryParam();
		FilterInfo filter = param.getFilter();
		if ("reporthead".equals(dataSource.getDsName())) {
			Map<Integer, String> pageHeadAccounts = (Map<Integer, String>) ThreadCache.get(pageHeadCacheKey);
			List<DataRowSet> customDataRows = evt.getCustomDataRows();
			DataRowSet dsRow = new DataRowSet();

			// Looks up this page's key string by the id set in afterLoadData, rebuilds it with
			// fromStr, and writes each of its page fields to the head row as text.
			SLPrintPageKey.fromStr(pageHeadAccounts.get(Integer.parseInt(dataSource.getPkId().toString())))
					.addPageField((key, value) -> {
						dsRow.add(key, new TextField(value));
					});

			List<String> field = dataSource.getQueryField();
			// Only head fields that the template actually queries are filled from the filter.
			String[] headFields = ReportPrintHelper.getExistFileds(field, headFieldKeys);
			String[] headDateFields = ReportPrintHelper.getExistFileds(field, headDateFieldKeys);
			// 处理下列字段 
			ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headFields);
			ReportPrintHelper.handleDateFilterInfo(filter, dsRow, timeFormat, headDateFields);
			ReportPrintHelper.handleCurrencyNameById(filter, dsRow, "currency");
			// A single head row per page.
			customDataRows.add(dsRow);

		} else if ("reportlist".equals(dataSource.getDsName())) {
			Map<Integer, List<DynamicObject>> rowDatas = (Map<Integer, List<DynamicObject>>) ThreadCache
					.get(rowDataCacheKey);

			int index = Integer.parseInt(dataSource.getPkId().toString());
			// Detail rows of the page whose first fseq equals the data source's pk id.
			List<DynamicObject> datas = rowDatas.get(index);

			List<String> field = dataSource.getQueryField();
			// Each list joins the type's base keys with the voucher fields of that type chosen in
			// the display settings, and is then cut down to the fields the template queries.
			String[] rowDataStringFields = ReportPrintHelper.getExistFileds(field,
					getFieldByTpye(PrintFieldTypeEnum.STRING.getValue()).toArray(rowDataStringFieldKeys));
			String[] rowDataFlexFields = ReportPrintHelper.getExistFileds(field, rowDataFlexFieldKeys);
			String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(field,
					getFieldByTpye(PrintFieldTypeEnum.AMOUNT.getValue()).toArray(rowDataAmountForFieldKeys));
			String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(field,
					rowDataAmountLocalFieldKeys);
			String[] rowDataAmountRptFields = ReportPrintHelper.getExistFileds(field, rowDataAmountRptFieldKeys);
			String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(field, rowDataQtyFieldKeys);
			String[] rowDataDateFields = ReportPrintHelper.getExistFileds(field,
					getFieldByTpye(PrintFieldTypeEnum.DATE.getValue()).toArray(rowDataDateFieldKeys));
			String[] rowDataDecimalFields = ReportPrintHelper.getExistFileds(field, rowDataDecimalFieldKeys);

			boolean showrpt = filter.getBoolean("showrpt");
			// Quantity columns are printed when either showqty or showsumqty is set.
			boolean showqty = filter.getBoolean("showqty") || filter.getBoolean("showsumqty");
			boolean showopaccount = filter.getBoolean("showopaccount");

			DynamicObjectType customDT = new DynamicObjectType();
			ReportPrintHelper.registerStringProperty(customDT, rowDataStringFields, rowDataFlexFields,
					rowDataAmountForFields, rowDataAmountLocalFields, rowDataAmountRptFields, rowDataQtyFields,
					rowDataDateFields, rowDataDecimalFields);

			List<DataRowSet> customDataRows = evt.getCustomDataRows();
			// Collects assist values of date type, keyed by org and booked date, while rows are
			// processed; it is used after the loop when the BOS formatter is off.
			Table<Long, Date, Set<String>> orgBookedDateAssgrp = HashBasedTable.create();

			// 序号手动生成
			int tempSeq = 1;

			for (Iterator<DynamicObject> iterator = datas.iterator(); iterator.hasNext();) {

				DynamicObject rowData = iterator.next();
				DataRowSet printRow = new DataRowSet();

				printRow.add(SEQ, new TextField((tempSeq++) + ""));

				ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);
				ReportPrintHelper.handleComboFields(rowData, printRow, rowDataStringFields);
				ReportPrintHelper.handleDateFields(rowData, printRow, timeFormat, rowDataDateFields);
				ReportPrintHelper.handleDateFlexFields(rowData, printRow, orgBookedDateAssgrp, rowDataFlexFields);
				// Each amount group is formatted with the currency of its own column: base
				// currency for local amounts, currencycolumn for foreign amounts, and
				// currencyrptid for report amounts.
				ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_LOCAL, false,
						rowDataAmountLocalFields);
				ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_FOR, false,
						rowDataAmountForFields);
				ReportPrintHelper.handleDecimalFields(rowData, printRow, fobj, false, rowDataDecimalFields);
				ReportPrintHelper.handleDcFields(rowData, printRow, DC);

				if (showopaccount) {
					// The opposite account is printed as its number and name joined by a space.
					ReportPrintHelper.handleStringJointField(rowData, printRow, "opaccount", " ",
							opAccountStringJointFields);
				}

				if (showrpt) {
					ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_RPT, false,
							rowDataAmountRptFields);
				}
				if (showqty) {
					ReportPrintHelper.handleQtyFields(rowData, printRow, false, "measureunit", fobj,
							rowDataQtyFields);
				}

				if (flexPrintFormatter != null) {
					// put replaces any assgrp text the helpers wrote with the formatter's
					// rendering of the assist items.
					printRow.put("assgrp", new TextField(flexPrintFormatter.getFlexString(rowData)));
				}
				// The org column carries the org id as text, taken from orgname_id.
				printRow.add("org", new TextField(String.valueOf(rowData.getLong("orgname_id"))));

				customDataRows.add(printRow);
			}

			// 未启用BOS格式化时，把日期类型的核算项目转换为字符串
			if (!enableBOSFormatter) {
				// Runs after the loop because the org/date table is complete only once every row
				// has been processed.
				ReportPrintHelper.handleDateFlexIntoToStr(customDataRows, timeFormat, orgBookedDateAssgrp,
						rowDataFlexFields);
			}
		}
	}

	private ReportListModel getListModel(String pageId) {
		// Finds the report view for this page id in the current session; returns null when there
		// is none.
		ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			return null;
		}
		ReportList list = view.getReportList();
		ReportListModel listModel = (ReportListModel) list.getReportModel();

		// 区分 pageid
		Object param = this.getExtParam().get("pageIDForPrint");
		if (param != null) {
			String pageIDForPrint = param.toString();
			listModel.setReportTaskResult(listModel.getReportCache().getReportTaskResult(pageIDForPrint,
					"reportlistap"));
			listModel.setPageId(pageIDForPrint);
		}
		return listModel;
	}

	/**
	 * 根据类型取字段，并按凭证字段类型追加显示字段配置中的字段
	 */
	private List<String> getFieldByTpye(String type) {

		// For the string type these keys include the common-assist columns once afterLoadData has
		// added them.
		String[] arr = rowDataStringFieldKeys;
		if (PrintFieldTypeEnum.DATE.getValue().equals(type)) {
			arr = rowDataDateFieldKeys;
		} else if (PrintFieldTypeEnum.AMOUNT.getValue().equals(type)) {
			arr = rowDataAmountForFieldKeys;
		}
		List<String> list = new ArrayList<String>(Arrays.asList(arr));
		List<String> fieldConfigs = ReportFieldSettingUtil.getDisplayFieldConfigs("gl_rpt_subledger");
		List<String> dateList = new ArrayList<>();
		List<String> amountList = new ArrayList<>();
		List<String> stringList = new ArrayList<>();

		MainEntityType voucherEntity = EntityMetadataCache.getDataEntityType("gl_voucher");
		// Each configured field is matched by key against every field of the voucher entity and
		// sorted by property type: DateTimeProp goes to dates, AmountProp to amounts, and anything
		// else to strings. Keys with no matching voucher field are dropped.
		for (String field : fieldConfigs) {
			voucherEntity.getAllFields().entrySet().stream().forEach(entry -> {
				if (field.equals(entry.getKey())) {
					if (entry.getValue() instanceof DateTimeProp) {
						dateList.add(field);
					} else if (entry.getValue() instanceof AmountProp) {
						amountList.add(field);
					} else {
						stringList.add(field);
					}
				}
			});
		}
		// Any type other than DATE or AMOUNT receives the string fields.
		if (PrintFieldTypeEnum.DATE.getValue().equals(type)) {
			list.addAll(dateList);
		} else if (PrintFieldTypeEnum.AMOUNT.getValue().equals(type)) {
			list.addAll(amountList);
		} else {
			list.addAll(stringList);
		}

		return list;
	}


}
