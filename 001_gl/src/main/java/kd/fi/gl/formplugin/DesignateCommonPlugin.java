/*
 * Base form plugin for the cash flow designation pages: it sets up a shared filter container,
 * turns each search into a serializable FilterContext, and hands that context to the subclass's
 * doQuery or doUpdateView. QueryData runs on first data binding and after each search. It checks
 * the context and then stores it Base64-encoded in the page cache under filterContext. The
 * hyperlink, account-map, period and preset helpers later read that cached context back, so they
 * only work after a successful query. A separate distributed cache keyed by page id holds voucher
 * id sets for presets; it is dropped when the form closes.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SystemParamHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses implement doQuery and doUpdateView; the rest of this class builds, checks and caches
 * the filter state they consume, and supplies shared checks and navigation.
 */
public abstract class DesignateCommonPlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(DesignateCommonPlugin.class);

	protected static final String SUPP = "supp";
	protected static final String MAIN = "main";
	public static final String CURPERIOD = "curperiod";
	public static final String BOOKTYPE = "booktype";
	protected static final String ACCT_T = "1";
	protected static final String CFIT_T = "2";
	protected static final String ASSGRP_ACCT = "31";
	protected static final String ASSGRP_CFIT = "32";
	/**
	 * Page-cache keys: the org combo items as JSON; the fallback book type id used when the book
	 * type column is removed; and the serialized FilterContext that later helpers read back.
	 */
	protected static final String CACHEKEY_ORGCOMBOITEMS = "orgcomboitems";
	protected static final String CACHEKEY_BOOKTYPEID = "booktype:id";
	protected static final String CACHEKEY_FILTER_CONTEXT = "filterContext";
	/**
	 * The FILTER_VALUE_* names match the id paths held in filter values and QFilter properties,
	 * while the FILTER_NAME_* names match the display columns handled in filterContainerInit.
	 */
	protected static final String FILTER_VALUE_ORGID = "org.id";
	protected static final String FILTER_VALUE_BOOKTYPE = "booktype.id";
	protected static final String FILTER_VALUE_BOOKEDDATE = "bookeddate";
	protected static final String QFILTER_NAME_BOOKEDDATE = "bookeddate";
	protected static final String QFILTER_NAME_PERIOD = "period";
	protected static final String QFILTER_NAME_BOOKTYPE = "booktype.id";
	protected static final String FILTER_NAME_ORG = "org.name";
	protected static final String FILTER_NAME_BOOKTYPE = "booktype.name";

	@Override
	public void initialize() {
		super.initialize();

		FilterContainer filterContainer = this.getControl("filtercontainerap");

		// 绑定参数对象
		filterContainer.setBillFormId("gl_cashflowdesignatebill");
		// 增加插件监听器
		filterContainer.addFilterContainerInitListener(this::filterContainerInit);
		filterContainer.addAfterBindDataListener(this::afterBindData);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		FilterContainer container = this.getControl("filtercontainerap");
		container.addSearchClickListener(this::resetBookTypeFilterValue);
		container.addBeforeF7SelectListener(this::beforeF7Select);
		container.addAfterSearchClickListener(this::afterSearchClick);
	}

	/**
	 * 重设账簿类型的过滤值
	 *
	 * @param event 查询按钮事件
	 */
	protected void resetBookTypeFilterValue(SearchClickEvent event) {
		// Acts only when the common filter being changed is the org column; FieldName is a list
		// whose first element is the field path.
		if (event.getCurrentCommonFilter() == null
				|| !FILTER_VALUE_ORGID.equals(((List<?>) event.getCurrentCommonFilter().get("FieldName")).get(0))) {
			return;
		}

		Object orgFilterValue = event.getFilterValue(FILTER_VALUE_ORGID);
		if (orgFilterValue == null) {
			logger.error("org.id filter value is null");
			return;
		}

		// customfilter holds one map per visible common filter, each with FieldName and Value
		// lists. The Value list is changed in place below, so the correction lands in the event's
		// own filter values.
		List<Map<String, List<Object>>> customFilterList = (List) event.getFilterValues().get("customfilter");

		if (CollectionUtils.isEmpty(customFilterList)) {
			logger.error("customfilter is null");
			return;
		}

		Map<String, List<Object>> bookTypeFilterMap = customFilterList.stream()
				.filter(i -> FILTER_VALUE_BOOKTYPE.equals(i.get("FieldName").get(0))).findAny().orElse(null);

		// No booktype.id entry means filterContainerInit removed the column because only one book
		// type exists, so there is nothing to correct.
		if (bookTypeFilterMap == null) {
			logger.info("账簿类型控件已隐藏,不需要重置!");
			return;
		}

		List<Object> bookTypeFilterVal = bookTypeFilterMap.get("Value");
		if (CollectionUtils.isEmpty(bookTypeFilterVal)) {
			logger.error("booktype.id filter value is null,but filter map is not null!");
			return;
		}

		Object bookTypeId = bookTypeFilterVal.get(0);

		if (bookTypeId == null) {
			logger.error("booktype.id filter value is null!");
			return;
		}

		Long orgId = (Long) orgFilterValue;
		List<ComboItem> bookTypeComboItems = AccSysUtil.getBookTypeComboByOrg(orgId);

		// If the selected book type is not offered for the newly chosen org, the value falls back
		// to that org's first book type. For example, the org offers types 10 and 20 while the old
		// value 30 came from another org, so the value becomes 10.
		if (bookTypeComboItems.stream().noneMatch(i -> bookTypeId.equals(i.getValue()))) {
			bookTypeFilterVal.clear();
			bookTypeFilterVal.add(bookTypeComboItems.get(0).getValue());
		}
	}

	public void afterBindData(AfterBindDataEvent e) {
		// Runs once the container has bound its data, so the page opens with results for the
		// default org and book type.
		super.afterBindData(e);
		FilterContainer fc = (FilterContainer) e.getSource();
		List<QFilter> filters = fc.getContext().getClientQueryFilterParameter().getQFilters();
		QueryData(filters);
	}

	protected void afterSearchClick(SearchClickEvent e) {
		List<QFilter> filters = e.getFilterParameter().getQFilters();
		logger.info("afterSearchClick Fliter:" + filters);
		QueryData(filters);
	}

	/**
	 * 这里构造filterContext并放到pageCache里面，然后更新界面。
	 *
	 * @param filters
	 */
	protected void QueryData(List<QFilter> filters) {
		// The context is cached only after it passes checkFilterContext. On failure the view is
		// refreshed, and any earlier cached context stays, so the helpers still see the last query
		// that passed.
		FilterContext filterContext = buildFilterContext(filters);

		if (!checkFilterContext(filterContext)) {
			doUpdateView();
			return;
		}

		getPageCache().put(CACHEKEY_FILTER_CONTEXT, SerializationUtils.serializeToBase64(filterContext));
		doQuery(filterContext);
	}

	protected abstract void doUpdateView();

	protected FilterContext getFilterContextFromPageCache() {
		// Throws if no query has passed yet on this page, so callers such as getAccountMap, the
		// hyperlinks, checkParam and checkModifyHisCf need an earlier successful QueryData.
		String filterContextCacheVal = this.getPageCache().get(CACHEKEY_FILTER_CONTEXT);
		if (filterContextCacheVal == null) {
			throw new KDBizException("load filterContext from pageCache return null!");
		}

		return (FilterContext) SerializationUtils.deSerializeFromBase64(filterContextCacheVal);
	}

	/**
	 * 构造FilterContext，用来传递各过滤参数
	 *
	 * @param filters
	 * @return
	 */
	protected FilterContext buildFilterContext(List<QFilter> filters) {
		Long orgId = getFilterValue("org.id");
		Object originBookedDate = getBookedDateFilterValue();

		FilterContext context = new FilterContext();
		context.setOrgId(orgId);
		context.setOriginBookedDate(originBookedDate);
		List<Long> acctOrgPkList = AccSysUtil.getAcctOrgPkList("gl_voucher", true, PermissonType.VIEW);
		// A missing right aborts the whole query with an exception instead of returning a context.
		if (!acctOrgPkList.contains(orgId)) {
			throw new KDBizException(ResManager.loadKDString("无“凭证”的“查询”权限，请联系管理员。", "MainDesignateEdit_25", "fi-gl-formplugin", new Object[0]));
		}

		// Records whether the book type came from the filters. If it did not, the book type
		// condition is added to the voucher filter near the end instead of in the loop.
		boolean isExistBookTypeFilter = false;
		// With several top-level filters each condition stands alone, and a booked-date range is
		// one filter with the end in its first nest. With a single filter the other conditions are
		// nested under it and each date bound is its own condition, so the nests are visited as
		// well.
		if (filters.size() > 1) {
			for (QFilter qFilter : filters) {
				setFilter(qFilter, context, false);
			}
		} else {
			QFilter qFilter = filters.get(0);
			setFilter(qFilter, context, true);
			List<QFilter.QFilterNest> nests = qFilter.getNests(true);
			for (QFilter.QFilterNest nest : nests) {
				setFilter(nest.getFilter(), context, true);
			}
		}
		Long bookTypeId = context.getBookTypeId();
		// With no book type filter (column removed), the id cached by filterContainerInit is used,
		// otherwise the org's first book type. For example, a cached "10" gives bookTypeId 10.
		if (bookTypeId == null) {
			// 从缓存中取
			String cacheBookTypeId = getPageCache().get(CACHEKEY_BOOKTYPEID);
			logger.info("load bookTypeId={} from pageCache!", cacheBookTypeId);
			if (cacheBookTypeId == null) {
				List<ComboItem> bookTypeComboItems = AccSysUtil.getBookTypeComboByOrg(orgId);
				if (CollectionUtils.isEmpty(bookTypeComboItems)) {
					logger.error("没有找到任何账簿类型!orgId={}", orgId);
					throw new KDBizException(ResManager.loadKDString("账簿类型不能为空。", "MainDesignateEdit_21", "fi-gl-formplugin"));
				}

				cacheBookTypeId = bookTypeComboItems.get(0).getValue();
			}
			bookTypeId = Long.parseLong(cacheBookTypeId);
		} else {
			isExistBookTypeFilter = true;
		}

		// A book type id of 0 takes the org's default book. If no book exists for the chosen type,
		// the default book is also used, and its type replaces bookTypeId so later conditions use
		// it.
		AccountBookInfo book = bookTypeId == 0
				? AccSysUtil.getDefaultBookFromAccSys(orgId)
				: AccSysUtil.getBookFromAccSys(orgId, bookTypeId);

		if (book == null) {
			book = AccSysUtil.getDefaultBookFromAccSys(orgId);
			if (book != null) {
				bookTypeId = book.getBookTypeId();
			}
		}

		if (book == null) {
			throw new KDBizException(ResManager.loadKDString("没有找到对应的账簿。", "MainDesignateEdit_10", "fi-gl-formplugin"));
		}

		context.setBookTypeId(bookTypeId);
		context.setBook(book);

		// 设置币别
		setBaseCurrency(book);

		// A chosen period overrides any booked-date bounds with that period's begin and end dates;
		// if the period row is not found, the dates stay as parsed.
		if (context.getPeriodId() != null) {
			// 期间这边是只会选择一个
			DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
					new QFilter[]{new QFilter("id", "=", context.getPeriodId())});
			if (period != null) {
				context.setStartDate(period.getDate("begindate"));
				context.setEndDate(period.getDate("enddate"));
			}
		}

		// Voucher filter: the org, billstatus B or C, sourcetype other than "1", and every
		// incoming condition. The incoming book type condition is swapped for one on the resolved
		// id, which can differ after the default-book fallback.
		QFilter qfilter = new QFilter("org", "=", orgId);
		qfilter.and(new QFilter("billstatus", "in", Arrays.asList("B", "C")));
		qfilter.and(new QFilter("sourcetype", "!=", "1"));

		for (QFilter qFilter : filters) {
			if (FILTER_VALUE_BOOKTYPE.equals(qFilter.getProperty())) {
				qfilter.and(new QFilter(QFILTER_NAME_BOOKTYPE, "=", context.getBookTypeId()));
			} else {
				// 其他条件
				qfilter.and(qFilter);
			}
		}

		// Without a period, the book's periods are kept when they begin before endDate and end on
		// or after startDate, so a range running from the middle of one period into the next
		// selects both. If none match, no period condition is added and periodIds stays null.
		if (context.getPeriodId() == null) {
			QFBuilder periodFilterBuilder = new QFBuilder("periodtype", "=", book.getPeriodTypeId());
			periodFilterBuilder.add("begindate", "<", context.getEndDate());
			periodFilterBuilder.add("enddate", ">=", context.getStartDate());
			List<Object> periodPkValueList = QueryServiceHelper.queryPrimaryKeys("bd_period",
					periodFilterBuilder.toArray(), null, -1);
			if (!periodPkValueList.isEmpty()) {
				qfilter.and(new QFilter("period", "in", periodPkValueList));
				Set<Long> periodIds = periodPkValueList.stream().map(x -> Long.parseLong(x.toString()))
						.collect(Collectors.toSet());
				context.setPeriodIds(periodIds);
			}
		}

		// Only needed when the book type came from the cache or a default, because the loop above
		// already added it otherwise.
		if (!isExistBookTypeFilter) {
			qfilter.and(new QFilter(QFILTER_NAME_BOOKTYPE, "=", context.getBookTypeId()));
		}

		logger.info("AfterbuildFilterContextFilters:" + context.toString());
		// When the book reports isLocalSet, only vouchers booked before its local set date are
		// kept.
		if (book.isLocalSet()) {
			qfilter.and(new QFilter(QFILTER_NAME_BOOKEDDATE, "<", book.getLocalSetDate()));
		}

		// 过滤期间
		if (book.getCashinitPeriodId() == 0) {
			// A cash-init period id of 0 adds an always-false condition, so the query matches no
			// vouchers.
			qfilter.and(QFilter.of("1!=1"));
		} else {
			qfilter.and(new QFilter(QFILTER_NAME_PERIOD, ">=", book.getCashinitPeriodId()));
		}

		context.setqFilter(qfilter);

		return context;
	}

	/**
	 * 设置筛选条件
	 *
	 * @param qFilter
	 * @param context
	 * @param isOrQuery
	 */
	private void setFilter(QFilter qFilter, FilterContext context, boolean isOrQuery) {
		if (FILTER_VALUE_BOOKTYPE.equals(qFilter.getProperty())) {
			context.setBookTypeId((Long) qFilter.getValue());
		} else if (QFILTER_NAME_PERIOD.equals(qFilter.getProperty())) {
			Object value = qFilter.getValue();
			if (value instanceof List) {
				context.setPeriodId((Long) ((List<Object>) value).get(0));
			} else {
				context.setPeriodId((Long) value);
			}
		} else if (QFILTER_NAME_BOOKEDDATE.equals(qFilter.getProperty())) {
			if (isOrQuery) {
				if (qFilter.getCP().startsWith(">")) {
					context.setStartDate((Date) qFilter.getValue());
				} else {
					context.setEndDate((Date) qFilter.getValue());
				}
			} else {
				context.setStartDate((Date) qFilter.getValue());
				context.setEndDate((Date) qFilter.getNests(false).get(0).getFilter().getValue());
			}
		}
	}

	/**
	 * Each failed check shows a tip, where one applies, and returns false. The order matters,
	 * because the version check at the end reads the book and the dates.
	 */
	protected boolean checkFilterContext(FilterContext filterContext) {
		if (filterContext == null) {
			logger.error("filterContext is null");
			return false;
		}

		if (filterContext.getBook() == null) {
			logger.warn("没有找到对应的账簿! filterContext={}", filterContext);
			getView().showTipNotification(ResManager.loadKDString("没有找到对应的账簿。", "MainDesignateEdit_10", "fi-gl-formplugin"));
			return false;
		}

		if (filterContext.getStartDate() == null && filterContext.getEndDate() == null) {
			logger.warn("开始日期与结束日期为null! filterContext={}", filterContext);
			getView().showTipNotification(ResManager.loadKDString("查询期间不存在，请检查账簿期间配置。", "MainDesignateEdit_11", "fi-gl-formplugin"));
			return false;
		}

		// A non-null result from isOverAcctVer blocks the query, and that text fills the %s of the
		// message.
		String period = ReportUtils.isOverAcctVer(filterContext.getStartDate(), filterContext.getEndDate(),
				filterContext.getBook().getPeriodTypeId(), filterContext.getOrgId(), filterContext.getBookTypeId());

		if (period != null) {
			logger.warn("期间跨版本化查询! filterContext={}", filterContext);
			getView().showTipNotification(String.format(
					ResManager.loadKDString("当前核算组织所查日期对应%s进行了科目表版本化操作，不支持跨版本化查询，请调整。",
							"CashFlowDesignatePlugin_10", "fi-gl-formplugin"),
					period));
			return false;
		}

		return true;
	}

	/**
	 * 查询
	 *
	 * @param filterContext
	 */
	protected abstract void doQuery(FilterContext filterContext);

	/**
	 * 过滤初始化方法，对过滤下拉框进行初始化设置
	 *
	 * @param args
	 */
	protected void filterContainerInit(FilterContainerInitEvent args) {
		List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
		CommonFilterColumn orgFilterColumn = null;
		CommonFilterColumn bookTypeFilterColumn = null;
		for (FilterColumn listFilter : listFilterColumns) {
			if (FILTER_NAME_ORG.equals(listFilter.getFieldName())) {
				orgFilterColumn = (CommonFilterColumn) listFilter;
			} else if (FILTER_NAME_BOOKTYPE.equals(listFilter.getFieldName())) {
				bookTypeFilterColumn = (CommonFilterColumn) listFilter;
			}
		}

		// Both columns must exist, or a tip is shown and no combo is filled.
		if (orgFilterColumn == null || bookTypeFilterColumn == null) {
			logger.error("控件异常!组织过滤控件存在?={},账簿类型过滤控件存在?={}", orgFilterColumn != null, bookTypeFilterColumn != null);
			getView().showTipNotification(ResManager.loadKDString("没有找到对应的账簿。", "MainDesignateEdit_10", "fi-gl-formplugin"));
			return;
		}

		Object orgIdValue = getFilterValue(FILTER_VALUE_ORGID);
		long orgId = orgIdValue == null ? AccSysUtil.getAccountingOrg("gl_voucher", false, PermissonType.VIEW)
				: (long) orgIdValue;
		List<ComboItem> orgComboItems = buildOrgComboItems();
		orgFilterColumn.setComboItems(orgComboItems);
		if (CollectionUtils.isEmpty(orgComboItems)) {
			logger.error("没有找到任何组织!");
			getView().showTipNotification(ResManager.loadKDString("核算主体不允许为空。", "MainDesignateEdit_16", "fi-gl-formplugin"));
			return;
		}
		orgFilterColumn.setDefaultValue(Long.toString(orgId));

		// 账簿类型
		List<ComboItem> bookTypeComboItems = AccSysUtil.getBookTypeComboByOrg(orgId);
		if (CollectionUtils.isEmpty(bookTypeComboItems)) {
			logger.error("没有找到任何账簿类型!orgId={}", orgId);
			getView().showTipNotification(ResManager.loadKDString("账簿类型不能为空。", "MainDesignateEdit_21", "fi-gl-formplugin"));
			return;
		}

		// With a single book type overall, the column is removed and its value cached under
		// CACHEKEY_BOOKTYPEID, where buildFilterContext and getFilterValue look for it later.
		int bookTypeCount = AccSysUtil.getAllBookTypeCount();
		if (bookTypeCount == 1) {
			// 隐藏账簿类型
			logger.info("隐藏账簿类型!缓存value={}", bookTypeComboItems.get(0).getValue());
			this.getPageCache().put(CACHEKEY_BOOKTYPEID, bookTypeComboItems.get(0).getValue());
			listFilterColumns.remove(bookTypeFilterColumn);
		} else {
			bookTypeFilterColumn.setComboItems(bookTypeComboItems);
			bookTypeFilterColumn.setDefaultValue(bookTypeComboItems.get(0).getValue());
		}
	}

	/**
	 * 构建组织下拉框的选项集合，结果放在页面缓存中。
	 *
	 * @return
	 */
	private List<ComboItem> buildOrgComboItems() {
		String cacheString = this.getPageCache().get(CACHEKEY_ORGCOMBOITEMS);
		if (StringUtils.isNotBlank(cacheString)) {
			return SerializationUtils.fromJsonStringToList(cacheString, ComboItem.class);
		}

		List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("gl_voucher", false, PermissonType.VIEW);
		cacheString = SerializationUtils.toJsonString(comboItems);
		this.getPageCache().put(CACHEKEY_ORGCOMBOITEMS, cacheString);
		return comboItems;
	}

	/**
	 * 通过字段名从过滤条件中获取值
	 *
	 * @param field 字段名
	 * @return
	 */
	protected Long getFilterValue(String field) {
		Object filterValue = getFilterValueByFieldName(field);

		if (filterValue == null && FILTER_VALUE_BOOKTYPE.equals(field)) {
			// 尝试从缓存中取
			filterValue = this.getPageCache().get(CACHEKEY_BOOKTYPEID);
		}

		if (filterValue == null) {
			return null;
		}

		if (filterValue instanceof List) {
			filterValue = ((List<Object>) filterValue).get(0);
		}

		return Long.parseLong((String) filterValue);
	}

	/**
	 * 获取入账日期过滤值
	 *
	 * @return
	 */
	protected Object getBookedDateFilterValue() {
		// Returned as is, list or single value, so the hyperlinks can pass it on unchanged.
		return getFilterValueByFieldName(FILTER_VALUE_BOOKEDDATE);
	}

	/**
	 * 获取当前账簿对应版本的科目信息
	 *
	 * @return
	 */
	protected Map<Object, TreeNode> getAccountMap() {
		// Loads every account of the account table current for the cached org, book type and
		// period type, keyed by id. A second pass links each node to its parent, so a parent read
		// after its child is still found; a node whose parent id is not in the map gets a null
		// parent.
		FilterContext filterContext = getFilterContextFromPageCache();
		Map<Object, TreeNode> accIdMap = new HashMap<>();
		long orgId = filterContext.getOrgId();
		AccountBookInfo book = filterContext.getBook();
		long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, book.getBookTypeId(),
				book.getPeriodTypeId());

		QFilter atFilter = new QFilter("accounttable", "=", accountTableId);
		String sel = "id,parent,name,number,level,isleaf,masterid,longnumber";

		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview",
				sel, new QFilter[]{atFilter}, null)) {
			for (Row row : ds) {
				Long id = row.getLong("id");
				row.getString("number");
				TreeNode node = new TreeNode(id);
				node.setParentId(row.getLong("parent"));
				node.setMasterId(row.getLong("masterid"));
				node.setPropValue("name", row.getString("name"));
				node.setPropValue("number", row.getString("number"));
				node.setPropValue("level", row.getInteger("level"));
				node.setPropValue("isleaf", row.getBoolean("isleaf"));
				node.setPropValue("longnumber", row.getString("longnumber"));
				accIdMap.put(id, node);
			}
		}
		for (TreeNode node : accIdMap.values()) {
			node.setParent(accIdMap.get(node.getParentId()));
		}

		return accIdMap;
	}

	/**
	 * 通过字段名从过滤条件中取值（有可能是List或字符串）
	 *
	 * @param fieldName 字段名
	 * @return
	 */
	private Object getFilterValueByFieldName(String fieldName) {
		// Scans the container's cached filter values for collections whose FieldName's first
		// element equals fieldName; if several match, the last one is used. It then returns that
		// collection's first non-empty Value list, or null.
		FilterContainer filterContainer = this.getControl("filtercontainerap");
		FilterKeyValueCollections filterKeyValueList = filterContainer.getCachedFilterValues().getOtherFilterValues();
		if (null == filterKeyValueList) {
			return null;
		}

		FilterKeyValueCollection orgFilterKeyValueCollection = null;
		for (FilterKeyValueCollection v : filterKeyValueList.getFilterValueCollection()) {
			for (FilterKeyValue fkv : v.getFilterKeyValues()) {
				String key = fkv.getKey();
				Object value = CollectionUtils.isEmpty(fkv.getValue()) ? null : fkv.getValue().get(0);
				if ("FieldName".equals(key) && fieldName.equals(value)) {
					orgFilterKeyValueCollection = v;
				}
			}
		}

		if (orgFilterKeyValueCollection == null) {
			return null;
		}

		for (FilterKeyValue fkv : orgFilterKeyValueCollection.getFilterKeyValues()) {
			if ("Value".equals(fkv.getKey()) && !CollectionUtils.isEmpty(fkv.getValue())) {
				return fkv.getValue();
			}
		}
		return null;
	}

	/**
	 * 设置币别
	 *
	 * @param book
	 */
	public void setBaseCurrency(AccountBookInfo book) {
		// A base currency id of 0 stops the query with an exception; otherwise the form's currency
		// field takes the book's base currency.
		if (book.getBaseCurrencyId() == 0) {
			throw new KDBizException(ResManager.loadKDString("该组织未设置本位币！", "DesignateCommonPlugin_0", "fi-gl-formplugin"));
		}

		this.getModel().setValue("currency", book.getBaseCurrencyId());
	}

	/**
	 * 通过开始截止日期来 获取 实际的 bd_period表的 id Set集合。
	 *
	 * @param dateFilter
	 * @param periodTypeId
	 * @return
	 */
	protected Set<Long> getPeriodIdSet(QFilter dateFilter, long periodTypeId) {
		// Turns a booked-date range into period ids. The property becomes enddate for a ">"
		// operator and begindate otherwise, on the filter and on its first nest. So bookeddate >=
		// s with bookeddate <= e becomes enddate >= s with begindate <= e, matching periods of the
		// given type that overlap the range.
		QFilter bF = dateFilter.copy();
		bF.__setProperty(bF.getCP().startsWith(">") ? "enddate" : "begindate");
		QFilter eF = bF.getNests(false).get(0).getFilter();
		eF.__setProperty(eF.getCP().startsWith(">") ? "enddate" : "begindate");
		QFilter ftype = new QFilter("periodtype", "=", periodTypeId);
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id", new QFilter[]{bF, ftype});
		Set<Long> pdIdSet = new HashSet<>();
		for (DynamicObject pd : coll) {
			pdIdSet.add(pd.getLong("id"));
		}
		return pdIdSet;
	}

	/**
	 * 凭证超链接
	 *
	 * @param fid 过滤条件
	 */
	public void hyperVoucher(QFilter fid) {
		// Opens the voucher list in a new tab. It passes the serialized filter, the cached book
		// type and org as strings, and the original booked-date value as a JSON array, where a
		// single value becomes a one-element array.
		Map<String, Object> map = new HashMap<>();
		map.put("filter", fid.toSerializedString());
		map.put("source", "CashFlowDesignate");

		FilterContext filterContext = getFilterContextFromPageCache();

		map.put("booktype", filterContext.getBookTypeId().toString());
		map.put("org", filterContext.getOrgId().toString());

		Object originBookedDate = filterContext.getOriginBookedDate();
		List<Object> bookedDate = originBookedDate instanceof List
				? (List<Object>) originBookedDate
				: Collections.singletonList(originBookedDate);

		map.put("bookeddate", new JSONArray(bookedDate));
		openView(map, "gl_voucher");
	}

	/**
	 * 现金流量条目超链接
	 *
	 * @param num
	 * @param ids
	 * @param type
	 */
	public void hyperCashFlowList(String num, Set<Long> ids, String type) {
		// Same hand-off as hyperVoucher, adding the number, the id set and the type, and opening
		// the cash flow list instead.
		FilterContext filterContext = getFilterContextFromPageCache();

		Map<String, Object> map = new HashMap<>();
		map.put("num", num);
		map.put("ids", ids);
		map.put(BOOKTYPE, filterContext.getBookTypeId().toString());
		map.put("type", type);
		map.put("source", "CashFlowDesignate");
		map.put("org", filterContext.getOrgId().toString());

		Object originBookedDate = filterContext.getOriginBookedDate();

		List<Object> bookedDate = originBookedDate instanceof List
				? (List<Object>) originBookedDate
				: Collections.singletonList(originBookedDate);

		map.put("bookeddate", new JSONArray(bookedDate));
		openView(map, "gl_cashflowlist");
	}

	/**
	 * 打开界面
	 *
	 * @param param
	 * @param key
	 */
	private void openView(Map<String, Object> param, String key) {
		ListShowParameter show = new ListShowParameter();
		show.setBillFormId(key);
		show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		show.setCustomParams(param);
		getView().showForm(show);
	}

	/**
	 * 参数校验，检查是否可以修改跨期间的现金流量
	 *
	 * @param qFilter
	 */
	protected void checkParam(QFilter qFilter) {
		// When the org's mdifyhiscfitem parameter is false, the caller's filter is narrowed in
		// place to periods from the book's current period onward.
		FilterContext filterContext = getFilterContextFromPageCache();
		long orgId = filterContext.getOrgId();
		boolean modifyHisCf = SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false);
		if (!modifyHisCf) {
			AccountBookInfo book = filterContext.getBook();
			qFilter.and(new QFilter("period", ">=", book.getCurPeriodId()));
		}
	}

	protected void beforeF7Select(BeforeFilterF7SelectEvent event) {
		// Org lookups are limited to orgs with voucher view rights. Book type lookups get an id
		// filter only when AccSysUtil returns a non-null list; on null no filter is added.
		String field = event.getFieldName();
		if (field.startsWith("org.")) {
			List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
			event.getQfilters().add(new QFilter("id", "in", pkSet));
		} else if (field.startsWith(BOOKTYPE)) {
			List<Long> ids = AccSysUtil.getBookTypeDataPermission(null);
			if (null != ids) {
				event.addCustomQFilter(new QFilter("id", "in", ids));
			}
		}

	}

	/**
	 * Formats like a map's toString, but each key is printed as
	 * acctId-acctLongnumber-assgrp-dc-itemType; for example {1-1001-0-1-2=5}. An empty map gives
	 * "{}", and the loop only ends through the return after the last entry.
	 */
	protected String presetMapToString(Map<PresetCashFlowItemParam, Long> presetMap) {
		Iterator<Entry<PresetCashFlowItemParam, Long>> i = presetMap.entrySet().iterator();
		if (!i.hasNext())
			return "{}";
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		for (; ; ) {
			Entry<PresetCashFlowItemParam, Long> e = i.next();
			PresetCashFlowItemParam key = e.getKey();
			Long value = e.getValue();
			sb.append(key.getAcctId()).append('-').append(key.getAcctLongnumber()).append('-').append(key.getAssgrp())
					.append('-').append(key.getDc()).append('-').append(key.getItemType());
			sb.append('=');
			sb.append(value);
			if (!i.hasNext())
				return sb.append('}').toString();
			sb.append(',').append(' ');
		}
	}

	/**
	 * Serializable so that QueryData can store it Base64-encoded in the page cache. periodIds is
	 * set only when no single period was chosen, and toString leaves out qFilter and book.
	 */
	public static class FilterContext implements Serializable {
		private Long orgId;
		private Long bookTypeId;
		private Long periodId;
		private Set<Long> periodIds;
		/**
		 * The raw booked-date filter value, a list or a single value, kept so the hyperlinks can
		 * forward it as it was.
		 */
		private Object originBookedDate;
		private Date startDate;
		private Date endDate;
		private QFilter qFilter;

		private AccountBookInfo book;

		@Override
		public String toString() {
			return "FilterContext{" + "orgId=" + orgId + ", bookTypeId=" + bookTypeId + ", periodId=" + periodId
					+ ", periodIds=" + periodIds + ", originBookedDate=" + originBookedDate + ", startDate=" + startDate
					+ ", endDate=" + endDate + '}';
		}

		public Long getOrgId() {
			return orgId;
		}

		public void setOrgId(Long orgId) {
			this.orgId = orgId;
		}

		public Long getBookTypeId() {
			return bookTypeId;
		}

		public void setBookTypeId(Long bookTypeId) {
			this.bookTypeId = bookTypeId;
		}

		public Long getPeriodId() {
			return periodId;
		}

		public void setPeriodId(Long periodId) {
			this.periodId = periodId;
		}

		public Set<Long> getPeriodIds() {
			return periodIds;
		}

		public void setPeriodIds(Set<Long> periodIds) {
			this.periodIds = periodIds;
		}

		public Object getOriginBookedDate() {
			return originBookedDate;
		}

		public void setOriginBookedDate(Object originBookedDate) {
			this.originBookedDate = originBookedDate;
		}

		public Date getStartDate() {
			return startDate;
		}

		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}

		public Date getEndDate() {
			return endDate;
		}

		public void setEndDate(Date endDate) {
			this.endDate = endDate;
		}

		public QFilter getqFilter() {
			return qFilter;
		}

		public void setqFilter(QFilter qFilter) {
			this.qFilter = qFilter;
		}

		public AccountBookInfo getBook() {
			return book;
		}

		public void setBook(AccountBookInfo book) {
			this.book = book;
		}
	}

	/**
	 * 不允许跨期修改现金流量时，检查凭证中是否存在账簿当前期间之前的凭证。
	 *
	 * @param vchIdArr
	 * @return
	 */
	protected boolean checkModifyHisCf(Set<Long> vchIdArr) {
		// Returns true only when history edits are disallowed for the org and some given voucher
		// lies in a period before the book's current one. When edits are allowed it returns false
		// without querying; the elapsed time is logged either way.
		long checkModifyHisCfStart = System.currentTimeMillis();
		boolean isexists = false;
		FilterContext filterContext = getFilterContextFromPageCache();
		long orgId = filterContext.getOrgId();
		boolean modifyHisCf = SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false);
		if (!modifyHisCf) {
			AccountBookInfo book = filterContext.getBook();
			QFilter qFilter = new QFilter("id", "in", vchIdArr);
			qFilter.and(new QFilter("period", "<", book.getCurPeriodId()));
			isexists = QueryServiceHelper.exists("gl_voucher", qFilter.toArray());
		}
		long checkModifyHisCfEnd = System.currentTimeMillis();
		logger.info("[T_preset]checkModifyHisCf_cost: {} ms, modifyHisCf: {}",
				(checkModifyHisCfEnd - checkModifyHisCfStart), modifyHisCf);
		return isexists;
	}

	protected String checkPeriod(AccountBookInfo book, Set<Long> voucherIdSet) {
		// Takes a single voucher row ordered by period to get the earliest period. A message comes
		// back when cash flow init is unfinished and the current period is past that period, or
		// when init is finished and the init period is after it. For example, current period 5,
		// earliest voucher period 3 and unfinished init is refused. null means allowed, or that no
		// voucher was found.
		long checkPeriodStart = System.currentTimeMillis();
		// 根据凭证最早期间与现金流量初始化状态判断是否允许指定现金流量
		DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "period",
				new QFilter[]{new QFilter("id", "in", voucherIdSet)}, "period", 1);
		long checkPeriodEnd = System.currentTimeMillis();
		logger.info("[T_preset]checkPeriod_cost: {} ms", (checkPeriodEnd - checkPeriodStart));

		if (vouchers != null && vouchers.size() > 0) {
			long voucherPeriod = vouchers.get(0).getLong("period");
			if (!book.isIsendinitcashflow() && book.getCurPeriodId() > voucherPeriod) {
				return ResManager.loadKDString("当前组织未结束现金流量初始化，且账簿当前期间大于待指定凭证的期间，不允许指定现金流量，请反结账到需要指定现金流量的最早期间进行指定", "MainDesignateEdit_22", "fi-gl-formplugin");
			}

			if (book.isIsendinitcashflow() && book.getCashinitPeriodId() > voucherPeriod) {
				return ResManager.loadKDString("当前期间在现金流量初始化期间之前，不允许指定现金流量。", "MainDesignateEdit_23", "fi-gl-formplugin");
			}
		}
		return null;
	}

	protected PresetCashFlowItemParam buildPresetParam(PresetCashFlowDesignate cashFlowDesignate) {
		// Copies the same five fields that presetMapToString prints for each key.
		PresetCashFlowItemParam data = new PresetCashFlowItemParam();
		data.setAcctId(cashFlowDesignate.getAcctId());
		data.setDc(cashFlowDesignate.getDc());
		data.setAssgrp(cashFlowDesignate.getAssgrpId());
		data.setItemType(cashFlowDesignate.getItemType());
		data.setAcctLongnumber(cashFlowDesignate.getAcctLongNumber());
		return data;
	}

	protected String initPresetParamAndVoucherIds(Map<String, PresetCashFlowDesignate> subAcct,
												  List<PresetCashFlowItemParam> paramList, Set<Long> voucherIdSet) {
		// Fills the caller's two collections: each entry adds its entry ids to voucherIdSet, where
		// repeats collapse, and one preset param to paramList. Returns a message for an empty map,
		// otherwise null.
		if (CollectionUtils.isEmpty(subAcct)) {
			return ResManager.loadKDString("没有需要预设的科目。", "CashFlowDesignatePlugin_5", "fi-gl-formplugin");
		}

		for (Entry<String, PresetCashFlowDesignate> entry : subAcct.entrySet()) {
			CashFlowDesignate value = entry.getValue();
			voucherIdSet.addAll(value.getEntryIds());
			paramList.add(buildPresetParam((PresetCashFlowDesignate) value));
		}

		return null;
	}

	protected long[] batchGenGlobalIds(int count) {
		return DB.genGlobalLongIds(count);
	}

	// region 缓存预设（指定）凭证id信息
	protected Map<Long, Set<Long>> getCache() {
		// Reads this page's Base64 map from the distributed cache, or starts a new empty map when
		// the entry is blank. Changes to the returned map only reach the cache through putCache.
		long getCacheStart = System.currentTimeMillis();
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.cashItemDesignate);
		String cacheStr = cache.get(getView().getPageId());
		Map<Long, Set<Long>> resMap;
		if (StringUtils.isNotBlank(cacheStr)) {
			resMap = (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64(cacheStr);
		} else {
			resMap = new HashMap<>(16);
		}
		long getCacheEnd = System.currentTimeMillis();
		Map<Long, Integer> summaryMap = getCacheVoucherIdsSummary(resMap);
		logger.info("[T_preset]getCache_cost:{} ms ,CacheVoucherIdsSummary: {}", (getCacheEnd - getCacheStart),
				summaryMap);
		return resMap;
	}

	protected void putCache(Map<Long, Set<Long>> voucherIdsCache) {
		// Overwrites this page's whole entry and logs the set size for each key.
		long putCacheStart = System.currentTimeMillis();
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.cashItemDesignate);
		cache.put(getView().getPageId(), SerializationUtils.serializeToBase64(voucherIdsCache));
		long putCacheEnd = System.currentTimeMillis();
		Map<Long, Integer> summaryMap = getCacheVoucherIdsSummary(voucherIdsCache);
		logger.info("[T_preset]putCache_cost: {} ms, CacheVoucherIdsSummary: {}", (putCacheEnd - putCacheStart),
				summaryMap);
	}

	protected Set<Long> getCacheVoucherIds(String infoKey) {
		Map<Long, Set<Long>> key2VoucherIds = getCache();
		Map<Long, Integer> summaryMap = getCacheVoucherIdsSummary(key2VoucherIds);
		logger.info("[T_preset][voucherIdsCache]getCacheVoucherIds_infoKey:{},CacheVoucherIdsSummary: {}", infoKey,
				summaryMap);
		// An empty cache or a null key gives a new empty set. Otherwise the key is parsed as a
		// Long and looked up, which yields null when that key is absent.
		if (key2VoucherIds.isEmpty() || infoKey == null) {
			return new HashSet<>(16);
		}
		return key2VoucherIds.get(Long.valueOf(infoKey));
	}

	protected Map<Long, Integer> getCacheVoucherIdsSummary(Map<Long, Set<Long>> key2VoucherIds) {
		// Maps each key to the size of its set for logging; for example {7: [1, 2, 3]} gives {7:
		// 3}.
		if (null == key2VoucherIds) {
			return null;
		}
		Map<Long, Integer> summaryMap = new HashMap<>(key2VoucherIds.size());
		for (Entry<Long, Set<Long>> entry : key2VoucherIds.entrySet()) {
			summaryMap.put(entry.getKey(), entry.getValue().size());
		}
		return summaryMap;
	}

	private static void removeCache(String pageId) {
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.cashItemDesignate);
		cache.remove(pageId);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		removeCache(getView().getPageId());
	}
	// endregion

	/**
	 * 跨期间修改现金流量的确认提示
	 *
	 * @param callbackId
	 * @param tips1
	 * @param tips2
	 */
	public void showConfirmTip(String callbackId, String tips1, String tips2) {
		// When the org's mdifyauditcfitem parameter is false, both tips are shown in an OK/Cancel
		// confirm; otherwise only tips1 is shown. The answer comes back through callbackId.
		ConfirmCallBackListener designate = new ConfirmCallBackListener(callbackId);
		if (!SystemParamHelper.getBooleanParam("mdifyauditcfitem", getFilterValue(FILTER_VALUE_ORGID), true)) {
			getView().showConfirm(tips1, tips2, MessageBoxOptions.OKCancel, ConfirmTypes.Default, designate);
		} else {
			getView().showConfirm(tips1, MessageBoxOptions.OKCancel, designate);
		}
	}

	public void showConfirmTipForPreset(String callbackId, String tips1, String tips2) {
		// Same as showConfirmTip, but Yes/No/Cancel gives the callback three outcomes to handle.
		ConfirmCallBackListener designate = new ConfirmCallBackListener(callbackId);
		// Yes/no
		if (!SystemParamHelper.getBooleanParam("mdifyauditcfitem", getFilterValue(FILTER_VALUE_ORGID), true)) {
			getView().showConfirm(tips1, tips2, MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, designate);
		} else {
			getView().showConfirm(tips1, MessageBoxOptions.YesNoCancel, designate);
		}
	}
}
