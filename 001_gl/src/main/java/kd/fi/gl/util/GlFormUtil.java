/*
 * Static helpers shared by general-ledger forms. They open a bill list in a new main tab, find the
 * first or last period of a period's year or the same period in an earlier year, and round
 * decimals. They also pick a default accounting organization, group values into set-valued maps,
 * filter basedata F7 fields, read voucher ids linked to source bills and find a user's main
 * department. DynamicObjects can be serialized to JSON and back with matching settings. The
 * methods keep no shared state. getAssgrpsByRowid reads a cached JSON string through
 * fromDynamicString and turns its entries into a set of ids.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.autotrans.FinalProcessAssgrp;

public class GlFormUtil {
	
	/**
	 * Both voucher overloads open the gl_voucher list. Without a filter string, no list filter
	 * parameter is attached.
	 */
	public static void goChronologicalPageVoucher(IFormView view) {
		goChronologicalPage(view,"gl_voucher", null);
    }
	public static void goChronologicalPageVoucher(IFormView view, String filterParameter) {
		goChronologicalPage(view,"gl_voucher", filterParameter);
    }
	public static void goChronologicalPage(IFormView view, String pageKey, String filterParameter) {
		goChronologicalPage(view, pageKey,filterParameter, null);
	}
	
	/**
	 * The list opens in the bos_list form, in a new main tab under the "tabap" target.
	 */
	public static void goChronologicalPage(IFormView view, String pageKey, String filterParameter, List<SqlParameter> sqlParameters) {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId(pageKey);
		showParameter.setFormId("bos_list");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("tabap");
		// A null filter sets no filter parameter at all. An empty string attaches an empty
		// ListFilterParameter, and a non-empty string is deserialized into a QFilter.
		if(null!=filterParameter) {
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			if(StringUtils.isNotEmpty(filterParameter)) {
				listFilterParameter.setFilter(QFilter.fromSerializedString(filterParameter));
			}
			showParameter.setListFilterParameter(listFilterParameter);
		}
		showParameter.setCustomParam("source", "GLUtil");
		view.showForm(showParameter);
	}
	
	/**
	 * Finds periods of the same period type and year whose number is at least the given period's,
	 * sorted by number descending, and loads the first one. For example, period 3 of a 12-period
	 * year returns period 12.
	 */
	public static DynamicObject getCurYearMaxPeriod(Object curPeriodId) {
		if(curPeriodId == null) {
			return null;
		}
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		QFilter filterYear = new QFilter("periodyear", "=", Integer.valueOf(currPeriod.getInt("periodyear")));
		QFilter filterNum = new QFilter("periodnumber", ">=", currPeriod.get("periodnumber"));
		QFilter pfilter = filterYear.and(filterNum);
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[]{filterType,pfilter},
				"periodnumber desc");
		// No matching row gives null.
		if(cols.size() > 0) {
			return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type);
		}
		return null;
	}
	
	/**
	 * Mirrors getCurYearMaxPeriod with "<=" and an ascending sort, so period 3 returns period 1 of
	 * the same year.
	 */
	public static DynamicObject getCurYearMinPeriod(Object curPeriodId) {
		if(curPeriodId == null) {
			return null;
		}
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		QFilter filterYear = new QFilter("periodyear", "=", Integer.valueOf(currPeriod.getInt("periodyear")));
		QFilter filterNum = new QFilter("periodnumber", "<=", currPeriod.get("periodnumber"));
		QFilter pfilter = filterYear.and(filterNum);
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[]{filterType,pfilter},
				"periodnumber");
		if(cols.size() > 0) {
			return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type);
		}
		return null;
	}
	
	public static BigDecimal setScale(BigDecimal val,int scale) {
		if(val == null) {
			return val;
		}
		// Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so 2.345 with scale 2 becomes 2.35. A null
		// value is returned unchanged.
		return val.setScale(scale, 4);
	}
	
	/**
	 * 获取前 beforeValue 个年度的同期会计期间
	 */
	public static DynamicObject getSamePeriodOfYear(long curperiodID,int beforeValue) {
		DynamicObject result = null;
		String entityName = "bd_period";
		String selector = "id,name,periodtype,periodyear,periodnumber,begindate,enddate";
		// The period is loaded only with the fields in the selector, and an unknown id gives null.
		DynamicObject[] taskObjs=BusinessDataServiceHelper.load(entityName, selector, new QFilter[]{new QFilter("id", "=", curperiodID)});
		if ((taskObjs!=null) && ((taskObjs.length!=0))) {
			DynamicObject curPeriod = taskObjs[0];
			QFilter filterType2 = new QFilter("periodtype", "=", curPeriod.get("periodtype_id"));
			// The target year is the period's year minus beforeValue, with the same type and
			// period number. For example, year Y period 5 with beforeValue 1 looks for year Y-1
			// period 5.
			QFilter filterYear2 = new QFilter("periodyear", "=", curPeriod.getInt("periodyear")-beforeValue);
			QFilter filterNum2 = new QFilter("periodnumber", "=", curPeriod.getInt("periodnumber"));
			// The result is a query row holding the selector fields, not a fully loaded entity.
			// The first match wins, and no match gives null.
			DynamicObjectCollection cols = QueryServiceHelper.query("gl.glutil.samePeriodOfYear", entityName, selector, new QFilter[]{filterType2,filterYear2,filterNum2}, null);
			if(cols.size() > 0) {
				result = cols.get(0);
			}
			return result;
		}
		return result;
	}
	/**
	 * 如果当前登录组织在权限范围内，那么取当前登录组织，否则取权限范围内的第一个组织
	 */
	public static Long getDefaultAcctOrg(List<Long> orgPkList) {
		// The login org id is compared by Long equality, so it must match an element of the list
		// exactly. An empty list yields null.
		Long curLoginOrg = RequestContext.get().getOrgId();
		if(orgPkList.contains(curLoginOrg))
			return curLoginOrg;
		else if(!orgPkList.isEmpty())
			return orgPkList.get(0);
		return null;
	}
	public static <K, V> void putMap(Map<K, Set<V>> map, K key, V value) {
		// The first value for a key creates a HashSet, and later values join that set. Because it
		// is a set, duplicates collapse: adding (k,1), (k,1), (k,2) leaves k mapped to {1,2}.
		if (map.containsKey(key)) {
			Set<V> accSet = map.get(key);
			accSet.add(value);
			map.put(key, accSet);
		} else {
			Set<V> accSet = new HashSet<>();
			accSet.add(value);
			map.put(key, accSet);
		}
	}
	/**
	 * 设置基础资料字段过滤条件
	 */
	public static void setF7ClickFilter(BasedataEdit edit,QFilter... qFilters){
		List<QFilter> list = new ArrayList<>();
		// A null varargs array and null elements are both dropped. The result replaces the field's
		// filters, so an empty call leaves an empty filter list.
		for (QFilter qFilter : qFilters == null ? new QFilter[0] : qFilters) if(qFilter!=null) {
			list.add(qFilter);
		}
		edit.setQFilters(list);
	}
	/**
	 * 根据单据内码查询凭证内码
	 */
	public static List<Long> queryVoucherId(List<Long> srcentityIDs){
		 // Looks up gl_voucherrelation rows whose srcentity is in the given ids and collects their
		 // targentity values as voucher ids.
		 QFilter filter = new QFilter("srcentity", "in", srcentityIDs);
		 DataSet dataSet = QueryServiceHelper.queryDataSet("gl_adjratevoucherref.getVoucherID", "gl_voucherrelation", "targentity", new QFilter[]{filter}, null);
		 List<Long> voucherId = new ArrayList<Long>();
		 try {
			 for (Row row : dataSet) {
			 	voucherId.add(row.getLong("targentity"));
			 }
		 }
		 finally {
			// The DataSet is closed in finally, so it is released even if reading a row throws.
			dataSet.close();
		}
		 return voucherId;
	}
	/**
	 * 根据后台传过来的用户id判断该用户对应的工作部门id
	 */
	public static Map<String, Object> getDptNameByUserId(Long creatorId) {
		// Defaults returned when no user or no non-part-time entry is found: dpt 0 and dptName
		// null.
		Map<String, Object> userDpt = new HashMap<>();
		userDpt.put("dpt", 0L);
		userDpt.put("dptName", null);
		String selectField = "id,entryentity.dpt,entryentity.ispartjob,entryentity.dpt.name,name";
		QFilter idFilter = new QFilter("id", "=", creatorId);
		// The query returns one row per department entry of the user. The first entry whose
		// ispartjob is false supplies the department id and name.
		DynamicObjectCollection collection = QueryServiceHelper.query("gl.TransPLProgramEditPlugin.getDptNameByUserId", "bos_user", selectField, new QFilter[] { idFilter }, "");
		if (collection.isEmpty()) {
			return userDpt;
		}
		for (DynamicObject userObj : collection) {
			boolean ispartjob = userObj.getBoolean("entryentity.ispartjob");
			if (!ispartjob) {
				userDpt.put("dpt", userObj.get("entryentity.dpt"));
				userDpt.put("dptName", userObj.getString("entryentity.dpt.name"));
				return userDpt;
			}
		}
		return userDpt;
	}
	/**
	 * 将DynamicObject对象进行序列化
	 */
	public static String toDynamicObjectJson(DynamicObject obj) {
		DynamicObjectType type = obj.getDynamicObjectType();
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		// These serializer settings match fromDynamicString, so a string produced here can be read
		// back into the same entity type.
		jser.setIsLocaleValueFull(true);
		jser.setSerializeComplexProperty(true);
		binder.setOnlyDbProperty(false);
		return jser.serializeToString(obj, null);
	}
	/**
	 * 将序列化后的字符串转为DynamicObject对象
	 */
	public static DynamicObject fromDynamicString(String value, MainEntityType entityType) {
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entityType);
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		jser.setIsLocaleValueFull(true);
		jser.setSerializeComplexProperty(true);
		binder.setOnlyDbProperty(false);
		return (DynamicObject) jser.deserializeFromString(value, null);
	}


	public static Optional<Set<Long>> getAssgrpsByRowid(String rowid, IPageCache cache) {
		String assgrpDynStr = cache.get(rowid);
		// A missing cache entry for rowid gives an empty Optional instead of an error.
		if (!Objects.nonNull(assgrpDynStr))
			return Optional.empty();
		// The cached string is parsed as a gl_finalprocess_assgrp object, and its entryentity rows
		// are passed to FinalProcessAssgrp to collect ids.
		DynamicObject assgrpDyn = fromDynamicString(assgrpDynStr, EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp"));
		Set<Long> assgrpIds = FinalProcessAssgrp.create(assgrpDyn.getDynamicObjectCollection("entryentity")).getHgIds();
		// An empty id set is also mapped to an empty Optional, so a present result always holds at
		// least one id.
		return assgrpIds.isEmpty() ? Optional.empty() : Optional.of(assgrpIds);
	}

}
