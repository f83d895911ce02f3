/*
 * Static helpers for common assists (the comassist fields) defined on account tables. An org and
 * book type pair is resolved to an account table, either through AccSysUtil's book lookup or
 * through ComAssistTable.get. The helpers read that table's assists, compare tables, build select
 * keys and load references for each table. The filter helpers build org or book type id lists from
 * a list view in a fixed fallback order: the header filter bar first, then the view's control
 * filters, then the custom parameters passed by a source bill.
 */
package kd.fi.gl.util;

import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.constant.GLField;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonAssistUtil {
	/**
	 * Form ids on which showSpecifyFilter shows only balanced assists. Other forms show every
	 * assist.
	 */
	public static final Set<String> ONLY_BALANCED_FILTER = ImmutableSet.of("gl_initbalance", "gl_initcashflow", "gl_adjustexchangerate", "gl_transplprogram", "gl_autotrans", "gl_voucheramortacheme");

	public static boolean isCommonAssistEnabled() {
		// Cached for the current thread under a fixed key. The result is true when
		// t_bd_comassistentry has at least one row, because ResultSet::next reports whether a
		// first row exists.
		return ThreadCache.get("CommonAssistUtil#isCommonAssistEnabled", () -> DB.query(DBRoute.of("fi"),
				"select top 1 fentryid from t_bd_comassistentry", ResultSet::next));
	}

	public static List<String> getComAssistValSource(long orgId, long bookTypeId) {
		// Throws KDBizException when no book exists for the pair. Otherwise the lookup goes
		// through the book's account table id.
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		if (Objects.isNull(bookInfo)) {
			throw new KDBizException(ResManager.loadKDString("请维护账簿信息。", "CommonAssistUtil_0", "fi-gl-common"));
		}
		return getComAssistValSource(bookInfo.getAccountTableId());
	}

	public static List<String> getComAssistValSource(long acctTableId) {
		// Value sources come back in the order getCommonAssists returns them.
		return ComAssistTable.get(acctTableId).getCommonAssists().stream().map(commonAssist -> commonAssist.valueSource).collect(Collectors.toList());
	}

	public static List<String> getBalanceComassistValueSource(long orgId, long bookTypeId) {
		Optional<ComAssistTable> tableOptional;
		// When no table exists for the pair, this returns an empty list and does not throw. Only
		// balanced assists are included.
		if ((tableOptional = ComAssistTable.get(orgId, bookTypeId)).isPresent()) {
			return tableOptional.get().getBalancedCommonAssists().stream()
					.map(commonAssist -> commonAssist.valueSource).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	public static String getComAssistEntityName(long orgId, long bookTypeId,String entityId) {
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		// A missing book gives an empty string here rather than an exception.
		if (bookInfo == null) {
			return "";
		}
		return getComAssistEntityName(bookInfo.getAccountTableId(),entityId);
	}

	public static String getComAssistEntityName(long accountTableId, String entityId) {
		// Takes the locale name of the first assist whose valueSource equals entityId. The result
		// is an empty string when none matches.
		return ComAssistTable.get(accountTableId).getCommonAssists().stream()
				.filter(commonAssist -> entityId.equals(commonAssist.valueSource))
				.map(commonAssist -> commonAssist.getLocaleName().toString()).findFirst()
				.orElse(StringUtils.EMPTY);
	}

	public static boolean hasMasteridProp(String entityId) {
		// This entity id returns true without a metadata lookup. Any other entity must have a
		// masterid property whose alias is not null.
		if ("bos_assistantdata_detail".equals(entityId)) {
			return true;
		} else {
			MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
			DynamicProperty masterid = (DynamicProperty) type.getProperty("masterid");
			return Objects.nonNull(masterid) && Objects.nonNull(masterid.getAlias());
		}
	}

	public static Set<Long> getAccountTableIds(Collection<Long> orgIds, Collection<Long> bookTypeIds,  String entityId) {
		QFilterBuilder qFilterBuilder = new QFilterBuilder();
		// An empty org list falls back to the orgs the user may view for entityId. An empty book
		// type list adds no book type condition, so every book type matches. The result holds the
		// distinct account table ids found on gl_accountbook.
		if (CollectionUtils.isEmpty(orgIds)) {
			orgIds = AccSysUtil.getAcctOrgPkList(entityId, Boolean.FALSE, PermissonType.VIEW);
		}
		qFilterBuilder.addIn("org", orgIds);
		if (CollectionUtils.isNotEmpty(bookTypeIds)) {
			qFilterBuilder.addIn("bookstype", bookTypeIds);
		}
		return QueryServiceHelper.query("gl_accountbook", "accounttable.id",
				qFilterBuilder.toArray(new QFilter[0])).stream().map(dyn -> dyn.getLong("accounttable.id"))
				.collect(Collectors.toSet());
	}

	public static boolean existCommonAssist(long orgId, long bookTypeId) {
		Optional<ComAssistTable> tableOpt;
		// Returns false when no table exists for the pair.
		if ((tableOpt = ComAssistTable.get(orgId, bookTypeId)).isPresent()) {
			return tableOpt.get().existCommonAssists();
		}
		return false;
	}

	public static boolean existCommonAssist(long accountTableId) {
		return ComAssistTable.get(accountTableId).existCommonAssists();
	}

	/**
	 * 是否是同种辅助核算类型（核算项目相同，顺序可以不同）
	 *
	 * @param accountTableIds 科目表ids
	 * @return 是否相同
	 */
	public static boolean isSameComAssistByTable(Collection<Long> accountTableIds) {
		// Zero or one table counts as the same.
		if (CollectionUtils.isEmpty(accountTableIds) || accountTableIds.size() <= 1) {
			return true;
		} else {
			// Tables without common assists are dropped before the comparison.
			List<ComAssistTable> comAssistTableList = accountTableIds.stream().map(ComAssistTable::get)
					.filter(ComAssistTable::existCommonAssists).collect(Collectors.toList());
			if (comAssistTableList.size() <= 1) {
				return true;
			}
			// Finds the table with the most assists. The first table's count is the start, and the
			// strict < keeps the earliest maximum. Example: counts 2, 3, 3 give index 1.
			int maxComAssistCount = 0;
			int maxComAssistIndex = 0;
			for (int i = 0; i < comAssistTableList.size(); i++) {
				if (maxComAssistCount == 0) {
					maxComAssistCount = comAssistTableList.get(i).getCommonAssists().size();
					continue;
				}
				if (maxComAssistCount < comAssistTableList.get(i).getCommonAssists().size()) {
					maxComAssistCount = comAssistTableList.get(i).getCommonAssists().size();
					maxComAssistIndex = i;
					continue;
				}
			}
			ComAssistTable comAssistTable = comAssistTableList.get(maxComAssistIndex);
			List<CommonAssist> commonAssistList = comAssistTable.getCommonAssists();
			// Each table's assists must be contained in the largest list, so order is ignored and
			// matching uses CommonAssist equality. The check is a subset test. Example: a largest
			// list {A,B,C} passes {B,A}, fails {A,D}, and a pair {A} and {A,B} also returns true.
			for (ComAssistTable assistTable : comAssistTableList) {
				if (!commonAssistList.containsAll(assistTable.getCommonAssists())) {
					return false;
				}
			}
			return true;
		}
	}

	public static String getComassistField(int index) {
		// For example, index 3 gives "comassist3".
		return "comassist" + index;
	}

	public static String getAllSelectKeys(String formId) {
		// Cached per thread and formId. The result joins with commas the full path of every field
		// whose name starts with "comassist", adding an alias for nested fields.
		return ThreadCache.get(String.format("CommonAssistUtil#getAllSelectKeys#%s", formId), () -> EntityMetadataCache.getDataEntityType(formId).getAllFields().values().stream().filter(property -> property.getName().startsWith("comassist")).map(property -> getFullPathName(property, true)).collect(Collectors.joining(",")));
	}

	private static String getFullPathName(IDataEntityProperty property, boolean alias) {
		// Each name is pushed onto the front, so the deque reads from the root type down to the
		// property.
		Deque<String> splitName = new ArrayDeque<>();
		splitName.push(property.getName());
		IDataEntityType entityTypeIter = property.getParent();
		while (entityTypeIter != null) {
			splitName.push(entityTypeIter.getName());
			entityTypeIter = entityTypeIter.getParent();
		}
		// first element of name is unnecessary
		splitName.poll();
		String fullPath = StringUtils.join(splitName, ".");
		return alias && splitName.size() > 1 ? String.format("%s %s", fullPath, property.getName()) : fullPath;
	}

	public static boolean showSpecifyFilter(CommonAssist commonAssist, String formId) {
		// An assist is hidden only on a listed form, and only when it is not balanced.
		return !ONLY_BALANCED_FILTER.contains(formId) || commonAssist.isBalanced;
	}

	/**
	 * 把明细帐中没有的辅助核算值加载到内存中（和reference加载方式完全一样；特殊之处在于需要根据凭证上的组织和账簿判断当前使用的辅助核算方案）
	 *
	 * @param dynamicObjects
	 */
	public static void loadReference(final Collection<DynamicObject> dynamicObjects) {
		// Null or empty input returns without loading anything.
		if (CollectionUtils.isEmpty(dynamicObjects)) {
			return;
		}
		// The entity type comes from the first object, so every object is expected to share that
		// type.
		EntityType entityType = (EntityType) dynamicObjects.iterator().next().getDataEntityType();
		Tuple<String, String> orgAndBookTypeTuple = FieldConfig.getOrgAndBookTypeFieldKey(entityType.getName());
		IDataEntityProperty orgProp = entityType.findProperty(GLField.id_(orgAndBookTypeTuple.item1));
		IDataEntityProperty bookTypeProp = entityType.findProperty(GLField.id_(orgAndBookTypeTuple.item2));
		// Objects are grouped by the account table of their own org and book type. The Optional's
		// get() throws when no table exists for a pair. Each group is then loaded against the
		// entity type that ComAssistTableService adapts to that table.
		dynamicObjects.stream().collect(Collectors.groupingBy(
				billDyn -> ComAssistTable
						.get((Long) orgProp.getValueFast(billDyn), (Long) bookTypeProp.getValueFast(billDyn)).get()
						.getAcctTableID()))
				.forEach((tableId, dynList) -> BusinessDataReader.loadRefence(dynList.toArray(new DynamicObject[] {}),
						ComAssistTableService.modifyEntityType(ComAssistTable.get(tableId), entityType)));
	}

	/**
	 * 获取自定义过滤条件，适用于从其他单据跳转出来
	 *
	 * @param view      单据视图
	 * @param filterKey 过滤字段
	 * @param entity    过滤表
	 * @return 自定义值
	 */
	public static List<Long> getCustomFilter(IFormView view, String filterKey, String entity) {
		// A view that is not a ListView yields an empty list.
		if (!(view instanceof ListView)) {
			return new ArrayList(4);
		}
		List<Long> filterIds = new ArrayList(4);
		FilterBuilder filterBuilder;
		ControlFilters c = ((ListView) view).getControlFilters();
		if (c != null) {
			Map<String, ControlFilter> filters = c.getFilters();

			for (Map.Entry<String, ControlFilter> filterEntry : filters.entrySet()) {
				// 过滤条件key和过滤值
				String key = filterEntry.getKey();
				ControlFilter filter = filterEntry.getValue();
				// 主键过滤条件直接获取值
				if ((filterKey + ".id").equals(key)) {
					// Id filter values are taken directly, skipping empty ones.
					filter.getValue().forEach((id) -> {
						if (ObjectUtils.isNotEmpty(id)) {
							filterIds.add(Long.parseLong(id.toString()));
						}
					});
					// 编码/名称过滤条件转换为id过滤
				} else if ((filterKey + ".name").equals(key) || (filterKey + ".number").equals(key)) {
					// A name or number filter is rebuilt with FilterBuilder against the list's
					// entity. Its properties are then rewritten relative to filterKey so the query
					// runs on the referenced entity itself.
					String entityId = ((ListView) view).getListModel().getEntityId();
					filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityId));
					String flexField = key.split("\\.")[1];
					if (flexField.equals("name") || flexField.equals("number")) {
						// 编码/名称过滤条件
						filterBuilder.addFilterField(key, filter.getCompareType(), "", "", filter.getValue(), "");
					}
					filterBuilder.buildFilter();
					if (CollectionUtils.isNotEmpty(filterBuilder.getQFilters())) {
						List<QFilter> qFilters = filterBuilder.getQFilters();
						qFilters.forEach(x -> {
							// Nested filters are rewritten too. Example: with filterKey org,
							// "org.number" becomes "number".
							x.__setProperty(convertPropertyToSubProp(x, filterKey));
							x.getNests(true)
									.forEach(y -> y.getFilter().__setProperty(convertPropertyToSubProp(y.getFilter(),
											filterKey)));
						});
						DynamicObjectCollection orgDyns = QueryServiceHelper.query(entity, "id", qFilters.toArray(new QFilter[]{}));
						if (CollectionUtils.isNotEmpty(orgDyns)) {
							for (DynamicObject orgDyn : orgDyns) {
								filterIds.add(orgDyn.getLong("id"));
							}
						}
					}
				}
			}
		}
		// Custom parameters are consulted only when the control filters produced no ids.
		if (CollectionUtils.isEmpty(filterIds)) {
			// 从来源单据传参获取过滤值
			filterIds.addAll(getCustomParamValue(filterKey, view));
		}
		return filterIds;
	}

	private static String convertPropertyToSubProp(QFilter filter, String mainProp) {
		String property = filter.getProperty();
		// A property equal to mainProp, ignoring case, maps to "id". Otherwise the text up to and
		// including the first dot is dropped. With no dot, indexOf gives -1, so substring(0)
		// returns the property unchanged.
		if (property.equalsIgnoreCase(mainProp)) {
			return "id";
		}
		return property.substring(property.indexOf(".") + 1);
	}

	/**
	 * 调用单据时传参
	 *
	 * @param key  参数key
	 * @param view 表单视图
	 * @return 参数中的id
	 */
	public static Set<Long> getCustomParamValue(String key, final IFormView view) {
		// A collection parameter has each element parsed as a long. A non-blank scalar is parsed
		// directly. A blank scalar switches to the link query, which reads the key field from the
		// record of the first linked pk id in the list entity. The set removes duplicate ids.
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		Set<Long> valueIdSet = new HashSet<>(8);
		if (customParams.get(key) != null) {
			if (customParams.get(key) instanceof Collection) {
				// id集合
				valueIdSet.addAll(((Collection< ?>) customParams.get(key)).stream()
						.mapToLong(value -> Long.parseLong(value.toString())).boxed().collect(Collectors.toSet()));
			} else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(customParams.get(key).toString())) {
				valueIdSet.add(Long.parseLong(customParams.get(key).toString()));
			} else {// 联查
				LinkQueryPkIdCollection pkIdCollection = ((ListShowParameter) view.getFormShowParameter())
						.getLinkQueryPkIdCollection();
				if (!pkIdCollection.isEmpty()) {
					String entityId = ((ListView) view).getListModel().getEntityId();
					QFilter[] filters = new QFilter[]{
							new QFilter("id", "=", ((LinkQueryPkId) pkIdCollection.get(0)).getPkId())};
					DataSet rows = QueryServiceHelper.queryDataSet("getCustomParamValue.queryId", entityId, key,
							filters, null);
					rows.forEach(x -> {
						valueIdSet.add(x.getLong(key));
					});
				}
			}
		}
		return valueIdSet;
	}

	public static void addComassitHyperParam(ReportQueryParam queryParam, FilterInfo filterInfo) {
		// The accounttable filter holds either a Long id, which is loaded from cache with its
		// comassistentry rows, or a DynamicObject.
		Object value = queryParam.getFilter().getValue("accounttable");
		DynamicObjectCollection accTableColl = null;
		if (value instanceof Long) {
			DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(value, "bd_accounttable",
					"id,comassistentry.comassistnumber");
			accTableColl = object.getDynamicObjectCollection("comassistentry");
		} else {
			accTableColl = queryParam.getFilter().getDynamicObject("accounttable")
					.getDynamicObjectCollection("comassistentry");
		}
		// An account table without entries returns early, and showcomassist is not added.
		if (accTableColl.isEmpty()) {
			return;
		}
		// With n entries, the report's filter items comassist1 to comassistn are copied when
		// present.
		for (int i = 1; i <= accTableColl.size(); i++) {
			FilterItemInfo item = queryParam.getFilter().getFilterItem("comassist" + i);
			if (item != null) {
				filterInfo.addFilterItem(item.getPropName(), item.getValue(), item.getCompareType());
			}
		}

		filterInfo.addFilterItem("showcomassist", queryParam.getFilter().getBoolean("showcomassist"));
	}

	/**
	 * 明细查询辅助核算超链接穿透条件
	 *
	 * @param queryParam
	 * @param rowData    穿透行数据
	 * @param filterInfo 新过滤参数
	 */
	public static void addComassitHyperParam(ReportQueryParam queryParam, DynamicObject rowData, FilterInfo filterInfo) {
		// Same table lookup as the report-only overload above.
		Object value = queryParam.getFilter().getValue("accounttable");
		DynamicObjectCollection accTableColl = null;
		if (value instanceof Long) {
			DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(value, "bd_accounttable",
					"id,comassistentry.comassistnumber");
			accTableColl = object.getDynamicObjectCollection("comassistentry");
		} else {
			accTableColl = queryParam.getFilter().getDynamicObject("accounttable")
					.getDynamicObjectCollection("comassistentry");
		}
		if (accTableColl.isEmpty()) {
			return;
		}
		boolean showComassist = queryParam.getFilter().getBoolean("showcomassist");
		for (int i = 1; i <= accTableColl.size(); i++) {
			// When showcomassist is on, the row's own value takes precedence. Example: i=2 with
			// comassist2id=500 adds comassist2=500. A null row value falls back to the report's
			// filter item.
			if (showComassist) {
				Object val = rowData.get("comassist" + i + "id");
				if (val != null) {
					filterInfo.addFilterItem("comassist" + i, val);
				} else {
					FilterItemInfo item = queryParam.getFilter().getFilterItem("comassist" + i);
					if (item != null) {
						filterInfo.addFilterItem(item.getPropName(), item.getValue(), item.getCompareType());
					}
				}

			} else {
				FilterItemInfo item = queryParam.getFilter().getFilterItem("comassist" + i);
				if (item != null) {
					filterInfo.addFilterItem(item.getPropName(), item.getValue(), item.getCompareType());
				}
			}
		}
		filterInfo.addFilterItem("showcomassist", showComassist);
	}

	/**
	 * 封装组织通用过滤逻辑
	 *
	 * @param view          表单视图
	 * @param entityOrgField 实体组织字段名
	 * @return 符合条件的所有组织ids
	 */
	public static List<Long> getOrgCommonFilterColumnValues(IFormView view, String entityOrgField) {
		// 获取头部过滤栏所有过滤条件
		List<QFilter> filterList = ((FilterContainer) view.getControl("filtercontainerap")).getContext()
				.getClientQueryFilterParameter().getQFilters();
		// Org id filters with a non-empty value give ids directly. Other filters starting with the
		// field name, including an empty-valued id filter, are copied so that rewriting them
		// leaves the filter bar's own filters unchanged. The rewritten copies are then run against
		// bos_org.
		List<Long> allValues = new ArrayList(8);
		// 组织主键以外的过滤条件
		List<QFilter> otherFilter = new ArrayList(8);
		for (QFilter filter : filterList) {
			// 过滤条件为组织且不是空值的情况
			if (filter.getProperty().equals(entityOrgField + ".id") && !(filter.getValue() instanceof QEmptyValue)) {
				List<Long> values = convertFilterValue(filter.getValue());
				allValues.addAll(values);
			} else if (filter.getProperty().startsWith(entityOrgField)) {
				otherFilter.add(filter.__copy(true));
			}
		}

		if (!otherFilter.isEmpty()) {
			otherFilter.forEach(x -> {
				x.__setProperty(convertPropertyToSubProp(x, entityOrgField));
				x.getNests(true)
						.forEach(y -> y.getFilter().__setProperty(convertPropertyToSubProp(y.getFilter(), entityOrgField)));
			});
			DynamicObjectCollection orgDyns = QueryServiceHelper.query("bos_org", "id", otherFilter.toArray(new QFilter[]{}));
			if (CollectionUtils.isNotEmpty(orgDyns)) {
				for (DynamicObject orgDyn : orgDyns) {
					allValues.add(orgDyn.getLong("id"));
				}
			}

		}
		// 组织主键以外的过滤条件，需要通过name或者number过滤出id
		if (allValues.size() == 0) {
			List<Long> customFilterIds = getCustomFilter(view, entityOrgField, "bos_org");
			if (customFilterIds != null) {
				allValues.addAll(customFilterIds);
			}
		}
		// 未认定的情况下取从来源单据传过来的值
		if (CollectionUtils.isEmpty(allValues)) {
			if ("org".equals(entityOrgField)) {
				allValues.addAll(getCustomParamValue("org", view));
			}
		}
		return allValues;
	}

	/**
	 * 封装核算维度通用过滤逻辑
	 *
	 * @param view                表单视图
	 * @param entityBookTypeField 实体核算维度字段名
	 * @return 符合条件的所有会计核算维度ids
	 */
	public static List<Long> getBookTypeCommonFilterColumnValues(IFormView view, String entityBookTypeField) {
		// 获取头部过滤栏所有过滤条件
		List<QFilter> filterList = ((FilterContainer) view.getControl("filtercontainerap")).getContext()
				.getClientQueryFilterParameter().getQFilters();
		// Works like the org variant, but queries bd_accountbookstype and falls back to the
		// "booktype" parameter.
		List<Long> allValues = new ArrayList(8);
		// 核算维度主键以外的过滤条件
		List<QFilter> otherFilter = new ArrayList(8);
		for (QFilter filter : filterList) {
			// 过滤条件为核算维度且不是空值的情况
			if (filter.getProperty().equals(entityBookTypeField + ".id") && !(filter.getValue() instanceof QEmptyValue)) {
				List<Long> values = convertFilterValue(filter.getValue());
				allValues.addAll(values);
			} else if (filter.getProperty().startsWith(entityBookTypeField)) {
				otherFilter.add(filter.__copy(true));
			}
		}
		if (!otherFilter.isEmpty()) {
			otherFilter.forEach(x -> {
				x.__setProperty(convertPropertyToSubProp(x, entityBookTypeField));
				x.getNests(true)
						.forEach(y -> y.getFilter().__setProperty(convertPropertyToSubProp(y.getFilter(), entityBookTypeField)));
			});
			DynamicObjectCollection bookTypeDyns = QueryServiceHelper.query("bd_accountbookstype", "id", otherFilter.toArray(new QFilter[]{}));
			if (CollectionUtils.isNotEmpty(bookTypeDyns)) {
				for (DynamicObject bookTypeDyn : bookTypeDyns) {
					allValues.add(bookTypeDyn.getLong("id"));
				}
			}
		}
		// 维度主键以外的过滤条件，需要通过name或者number过滤出id
		if (allValues.size() == 0) {
			List<Long> customFilterIds = getCustomFilter(view, entityBookTypeField, "bd_accountbookstype");
			if (customFilterIds != null) {
				allValues.addAll(customFilterIds);
			}
		}
		// 未认定过滤条件的情况取从来源单据传过来的值
		if (CollectionUtils.isEmpty(allValues)) {
			if ("booktype".equals(entityBookTypeField)) {
				allValues.addAll(getCustomParamValue("booktype", view));
			}
		}
		return allValues;
	}

	/**
	 * 根据qfilter value 类型转换为值
	 *
	 * @param value Object
	 * @return 值
	 */
	private static List<Long> convertFilterValue(Object value) {
		// Handles a collection, an object array or a single value. Nulls are dropped and each
		// element is parsed through toString. Example: ["1", 2L] gives [1, 2].
		if (value instanceof Collection) {
			return ((Collection< ?>) value)
					.stream()
					.filter(Objects::nonNull)
					.map(x -> Long.valueOf(x.toString()))
					.collect(Collectors.toList());
		}

		if (value.getClass().isArray()) {
			return Arrays.stream(((Object[]) value))
					.filter(Objects::nonNull)
					.map(x -> Long.valueOf(x.toString()))
					.collect(Collectors.toList());
		}

		return Collections.singletonList(Long.valueOf(value.toString()));
	}

	/**
	 * 获取子组织的父级组织，且取了权限的最高层权限内
	 *
	 * @param permOrgs 权限范围内的所有组织id
	 * @return 授权的最高级组织id
	 */
	public static long getPermParentOrg(List<Long> permOrgs) {
		// Delegates to AccSysUtil with the given orgs and the fixed value 10L.
		return AccSysUtil.getParentOrgByChildre(permOrgs, 10L);
	}

}
