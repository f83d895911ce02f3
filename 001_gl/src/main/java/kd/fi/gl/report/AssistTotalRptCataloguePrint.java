/*
 * Fills the two custom data sources of the assist ledger catalogue print. The reporthead source
 * gets one row with the filter's base data, currency name and assist-accounting text. The
 * reportlist source gets one row per cached entry, holding a label, a dot leader and a page
 * number. The head pass stores the org and booktype ids in instance fields, and the list pass
 * builds its cache key from them, so the head source must load first on the same plugin instance.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class AssistTotalRptCataloguePrint extends AbstractPrintPlugin {

	private static final Log LOGGER = LogFactory.getLog(AssistTotalRptCataloguePrint.class);
	private static final String[] headBaseDataFieldKeys = { "org", "booktype", "startperiod", "endperiod"};
	private static final String CURRENCY_HEAD = "currency";
	private static final String[] reportListFieldKeys = { "assistvalue","dot","page" };
	/**
	 * Organization id set by the reporthead pass; while it and booktype are still empty the list
	 * lookup key becomes entity + "__".
	 */
	private String org="";
	private String booktype="";
	@Override
	public void loadCustomData(CustomDataLoadEvent evt) {
		super.loadCustomData(evt);
				
		CustomDataSource dataSource = evt.getDataSource();
		ReportListModel model = ReportPrintHelper.getListModel(dataSource.getPageId());
		if(null == model) {
			LOGGER.warn("AssistTotalRptCataloguePrint model is null");
			return;
		}
		
		Map<String, Object> extParam = getExtParam();
		// A pageID in the print's extra parameters replaces the model's page id on every call,
		// before either data source is read.
		if (! extParam.isEmpty()) {
			Object param = getExtParam().get("pageID");
			if (param != null) {
				String printModelID = param.toString();
				model.setPageId(printModelID);
			}
		}
    	if ("reporthead".equals(dataSource.getDsName())) {
    		ReportQueryParam param = model.getReportQueryParam();
			FilterInfo filter = param.getFilter();
    		List<String> field = dataSource.getQueryField();
    		String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
    		DataRowSet dsRow = new DataRowSet();
    		ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
    		// 处理币别
    		ReportPrintHelper.handleCurrencyNameById(filter, dsRow, CURRENCY_HEAD);
    		
    		String resultString  = ReportPrintHelper.getFlexField(filter);
    		dsRow.put("showassist", new TextField(resultString)); //获取辅助核算字面信息名称
		
    		List<DataRowSet> customDataRows = evt.getCustomDataRows();
    		customDataRows.add(dsRow);
    		
    		// A missing org or book type in the filter is stored as an empty string, so the cache
    		// key keeps its two separators.
    		org = filter.getDynamicObject("org")==null? "": filter.getDynamicObject("org").getString("id");
    		booktype = filter.getDynamicObject("booktype")==null?"": filter.getDynamicObject("booktype").getString("id");
    	}
		
    	if ("reportlist".equals(dataSource.getDsName())) {
    		
			String entity = dataSource.getFormId();
			String cacheKey = entity + "_" + org + "_" + booktype;
			DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
			// The cached value is a JSON object mapping each catalogue label to its page number;
			// when nothing is cached the print stops with an error asking the user to print the
			// assist total ledger data before the catalogue.
			String paramStr = cache.get(cacheKey);
			if(StringUtils.isEmpty(paramStr)) {
				LOGGER.warn("Cache paramStr is null or empty !");
				throw new KDBizException(ResManager.loadKDString("请先打印辅助总账账数据，再来打印目录。", "AssistTotalRptCataloguePrint_0", "fi-gl-formplugin", new Object[0])); 
			}
			
			List<String> field = dataSource.getQueryField();
    		String[] rowDataStringFields = ReportPrintHelper.getExistListFileds(field, reportListFieldKeys);
    		
    		List<DataRowSet> custDataRows = evt.getCustomDataRows();
			// Parsing into a LinkedHashMap keeps the JSON key order, so catalogue rows come out in
			// the order the entries were stored.
			LinkedHashMap<String, Integer> mapTypes = (LinkedHashMap)JSON.parseObject(paramStr, LinkedHashMap.class);
			String dot= "....................................................";
			for (Map.Entry<String, Integer> entry : mapTypes.entrySet()) {
				String account = entry.getKey();
				String page =  entry.getValue() .toString();
				DataRowSet dataRowSet = new DataRowSet();
				// Values are given in the same order as reportListFieldKeys (assistvalue, dot,
				// page), so an entry with page 3 becomes its label, the dots and "3".
				String [] headListField = { account, dot, page };
				ReportPrintHelper.handleCatalogary(headListField, dataRowSet, rowDataStringFields);
				custDataRows.add(dataRowSet);
			}
    	}
	}
}
