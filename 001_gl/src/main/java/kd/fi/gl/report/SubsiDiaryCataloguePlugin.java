/*
 * Builds a catalogue of start pages for a printed report. While widgets are output, each pair of
 * account and assist text is recorded with the one-based number of the first page on which it
 * appears. When the export ends, the map is stored as JSON in the distributed report cache. The
 * cache key combines the form id with the org and book type that loadCustomData read from the
 * report head filter. Account and assist are kept in instance fields between widget events, so the
 * account widget must be output before the assist widget it belongs with.
 */
package kd.fi.gl.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class SubsiDiaryCataloguePlugin extends AbstractPrintPlugin {

	private static final Log LOGGER = LogFactory.getLog(SubsiDiaryCataloguePlugin.class);

	/**
	 * Insertion order is kept, so the cached JSON lists the pairs in the order they were first
	 * printed.
	 */
	private Map<String, Integer> startPageMap = new LinkedHashMap<>(6);
	/**
	 * 模板中科目映射
	 */
	private static final String ACCOUNT = "Text10";
	/**
	 * 模板中辅助核算映射
	 */
	private static final String ASSIST = "Text12";

	private static final String[] headBaseDataFieldKeys = new String[] { "org", "booktype", };

	private static final String EMPTY = "";

	/**
	 * 当前行科目
	 */
	private String account = "";
	/**
	 * 当前行辅助核算
	 */
	private String assist = "";

	/**
	 * 当前组织
	 */
	private String org = "";
	/**
	 * 当前账簿类型
	 */
	private String booktype = "";

	/*
	 * 加载自定义打印数据
	 */
	@Override
	public void loadCustomData(CustomDataLoadEvent evt) {

		CustomDataSource dataSource = evt.getDataSource();
		String pageId = dataSource.getPageId();

		// Without a list model, org and booktype keep their empty values, and the cache key is
		// built with them.
		ReportListModel model = ReportPrintHelper.getListModel(pageId);
		if (model == null) {
			return;
		}
		if ("reporthead".equals(dataSource.getDsName())) {
			List<String> field = dataSource.getQueryField();
			String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);

			DataRowSet dsRow = new DataRowSet();
			ReportQueryParam param = model.getReportQueryParam();
			FilterInfo filter = param.getFilter();

			ReportPrintHelper.handleAccountBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
			
			// String.valueOf turns an absent head field into the text "null" rather than failing.
			org = String.valueOf(dsRow.getField("org"));
			booktype = String.valueOf(dsRow.getField("booktype"));
		}
	}

	/**
	 * 输出widget后触发，读取科目、辅助核算widget的值，拼接成key存入map，value是该组合首次出现的页码。
	 */
	@Override
	public void afterOutputWidget(AfterOutputWidgetEvent evt) {

		String widgetKey = evt.getWidgetKey();
		int pageIndex = evt.getPageIndex();

		if (ACCOUNT.equals(widgetKey)) {
			TextField outputValue = (TextField) evt.getOutputValue();
			// The account is remembered until the next account widget is output, and is paired
			// with every assist output after it.
			this.account = (String) outputValue.getValue();
		}

		boolean assistValue = false;
		if (ASSIST.equals(widgetKey)) {
			TextField outputValue = (TextField) evt.getOutputValue();
			this.assist = (String) outputValue.getValue();
			assistValue = true;
		}

		// 用科目+辅助核算做key
		if (!account.equals(EMPTY) && assistValue) {
			StringBuilder accountAssist = new StringBuilder();
			accountAssist.append(account).append(";").append(assist);
			if (!startPageMap.containsKey(String.valueOf(accountAssist))) {
				startPageMap.put(String.valueOf(accountAssist), pageIndex + 1);
			}
		}
	}

	/**
	 * 打印结束，将数据缓存
	 */
	@Override
	public void endExport(EndExportEvent evt) {

		String entity = evt.getPrtAttach().getFormId();
		// A form id F, org O and book type B give the key "F_O_B", so each later export with the
		// same values overwrites it.
		String cacheKey = entity + "_" + org + "_" + booktype;
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
		cache.put(cacheKey, SerializationUtils.toJsonString(startPageMap));
		LOGGER.info("This is SubsiDiaryCataloguePlugin cacheValue:" + SerializationUtils.toJsonString(startPageMap));
	}
}
