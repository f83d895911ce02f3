/*
 * Reads the report's flex dimension rows from one of two sources, chosen by a refresh flag kept in
 * the page cache. When the flag is set, the rows come from the flex filter items of the report's
 * query parameter. When it is not, they come from the "entryentity" rows of the form.
 * setRefreshTag sets the flag from the request's query string and must run before the getters, or
 * they read the wrong source. cacheShowType saves each row's show type to the page cache so that a
 * refresh can read them back.
 */
package kd.fi.gl.report;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.IPageCache;
import kd.bos.mvc.report.ReportView;
import kd.fi.gl.util.FlexUtils;

public class FlexHandler {
	
	private final ReportView view;
	private static final String IS_REFRESH = "is_refresh";
	private static final String FIELD_NAME = "fieldname";
	/**
	 * Per-instance copy of the cached show types, filled on the first getShowType during a refresh
	 * and never cleared after that.
	 */
	private List<String> cachedShowTypes;
	
	public FlexHandler(ReportView view) {
		this.view = view;
	}
	
	void setRefresh(Boolean isRefresh) {
		getPageCache().put(IS_REFRESH, isRefresh.toString());
	}
	
	boolean isRefresh() {
		// Any value other than "true", including a missing entry, counts as not refreshing.
		return Boolean.TRUE.toString().equals(getPageCache().get(IS_REFRESH));
	}
	
	int getFlexSize() {
		if (isRefresh()) {
			return view.getQueryParam().getFilter().getFlexFilterItems().size();
		} else {
			return view.getModel().getEntryRowCount("entryentity");
		}
	}
	
	FlexProperty getFlexProperty(int flexIndex) {
		String flexField = null;
		if (isRefresh()) {
			flexField = ((FilterItemInfo) view.getQueryParam().getFilter().getFlexFilterItems().get(flexIndex)).getPropName();
		} else {
			DynamicObject value = (DynamicObject) view.getModel().getValue(FIELD_NAME, flexIndex);
			if (value == null) {
				// An empty row yields null instead of a property.
				return null;
			}
			flexField = value.getString("flexfield");
		}
		return FlexUtils.getFlexProperty(flexField);
	}
	
	/**
	 * 将各行的显示类型缓存到页面缓存中，刷新时从缓存读取。
	 */
	void cacheShowType() {
		List<String> showTypes = IntStream.range(0, getFlexSize()).mapToObj(i -> {
			Object showType = view.getModel().getValue("showtype", i);
			// A missing show type is stored as "1".
			return showType == null ? "1" : showType.toString();
		}).collect(Collectors.toList());
		getPageCache().put("showtypes", SerializationUtils.toJsonString(showTypes));
	}
	
	String getShowType(int flexIndex) {
		if (isRefresh()) {
			if (cachedShowTypes == null) {
				cachedShowTypes = (List<String>) SerializationUtils.fromJsonString(getPageCache().get("showtypes"), List.class);
			}
			// flexIndex must be below the row count saved by the last cacheShowType call.
			return cachedShowTypes.get(flexIndex);
		}
		return view.getModel().getValue("showtype", flexIndex).toString();
	}
	
	void setRefreshTag() {
		String queryString = RequestContext.get().getQueryString();
		if (queryString != null) {
			// "refresh" is tested first, so a query string containing both words counts as a
			// refresh; a string with neither word leaves the flag unchanged.
			if (queryString.contains("refresh")) {
				setRefresh(Boolean.TRUE);
			} else if (queryString.contains("search")) {
				setRefresh(Boolean.FALSE);
			}
		}
	}
	
	private IPageCache getPageCache() {
		return view.getPageCache();
	}
}
