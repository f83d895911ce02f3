/*
 * Checks a filter container's search before it runs. When the booked-date condition uses a period
 * compare type, it throws KDBizException if the organization or book-type condition could cover
 * several values. With no current common filter, fields come from the "schemefilter" list and are
 * matched by name. Otherwise they come from "customfilter" and are matched by id.
 * isBookeddateCustom detects the period condition.
 */
package kd.fi.gl.common;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.events.FilterContainerSearchClickArgs;

public class CustomCompareFilterCheckPlugin {
	private CustomCompareFilterCheckPlugin() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * 检查过滤条件是否合法，以期过滤时不支持多选账簿/组织，否则抛错
	 */
	public static void filterCheck(FilterContainerSearchClickArgs args) {
		Map<String, List<Object>> curMap = args.getCurrentCommonFilter();
		//本次过滤条件中，组织是否多选
		boolean multiSelected = true;
		//本次过滤条件中，账簿无限定
		boolean bookUnlimit = true;
		//是否存在以期过滤条件
		boolean custom = false;
		//本次过滤条件中，账簿类型是否单类型
		boolean singleBookType = true;

		//是否单组织模式
		boolean isSingleOrgManageMode = SingleOrgContextHelper.isSingleOrgManageMode();

		if (null == curMap) {
			Map<String, List<Map<String, List<Object>>>> map = args.getFilterValues();
			List<Map<String, List<Object>>> list = map.get("schemefilter");
			if (list == null) {
				// Without a scheme-filter list there is nothing to check, so the search passes.
				return;
			}
			for (Map<String, List<Object>> field : list) {
				String compareField = (String) field.get("FieldName").get(0);
				if ("booktype.name".equals(compareField)) { //账簿类型
					// Any book-type field clears singleBookType, but only a single non-empty value
					// clears bookUnlimit; two values, or one empty value, still count as
					// unlimited.
					singleBookType = false;
					if ((field.get("Value").size() == 1) && !"".equals(field.get("Value").get(0)))
						bookUnlimit = false;
				}
				if ("org.name".equals(compareField) && field.get("Value").size() == 1 && !"".equals(field.get("Value").get(0))) { //组织
					multiSelected = false;
				}
				if (isBookeddateCustom(compareField, field)) { //日期
					custom = true;
				}
			}
			// Example: in multi-org mode, an org field with two values plus a one-value bookeddate
			// with a period compare type leave multiSelected true and set custom, so the search is
			// rejected.
			if (!isSingleOrgManageMode && multiSelected && custom)
				throw new KDBizException(ResManager.loadKDString("以期间过滤时不支持多选组织，请修改为日期范围过滤",
						"CustomCompareFilterCheckPlugin_0", "fi-gl-formplugin", new Object[0]));
			if (!singleBookType && bookUnlimit && custom)
				throw new KDBizException(ResManager.loadKDString("以期间过滤时不支持多选账簿，请修改为日期范围过滤",
						"CustomCompareFilterCheckPlugin_1", "fi-gl-formplugin", new Object[0]));

		} else {
			Map<String, List<Map<String, List<Object>>>> map = args.getFilterValues();
			List<Map<String, List<Object>>> list = map.get("customfilter");
			// Each entry must carry non-empty FieldName and Value lists, since size() and get(0)
			// are called on them directly.
			for (Map<String, List<Object>> field : list) {
				String compareField = (String) field.get("FieldName").get(0);
				if ("booktype.id".equals(compareField)) { //账簿类型
					singleBookType = false;
					if ((field.get("Value").size() == 1) && !field.get("Value").get(0).equals(""))
						bookUnlimit = false;
				}
				if ("org.id".equals(compareField) && field.get("Value").size() == 1 && !field.get("Value").get(0).equals("")) { //组织
					multiSelected = false;
				}
				if (isBookeddateCustom(compareField, field)) { // 日期
					custom = true;
				}
			}
			if (!isSingleOrgManageMode && multiSelected && custom)
				throw new KDBizException(ResManager.loadKDString("以期间过滤时不支持多选组织，请修改为日期范围过滤",
						"CustomCompareFilterCheckPlugin_0", "fi-gl-formplugin", new Object[0]));
			if (!singleBookType && bookUnlimit && custom)
				throw new KDBizException(ResManager.loadKDString("以期间过滤时不支持多选账簿，请修改为日期范围过滤",
						"CustomCompareFilterCheckPlugin_1", "fi-gl-formplugin", new Object[0]));
		}

	}

	/**
	 * 账簿日期是否为以期间过滤
	 */
	private static boolean isBookeddateCustom(String compareField, Map<String, List<Object>> field) {
		// True only for the bookeddate field with exactly one value and exactly one compare entry;
		// that entry is converted to a string before being matched against the period compare
		// types.
		if ("bookeddate".equals(compareField) && 
				(field.get("Value").size() == 1) && 
				field.get("Compare").size() == 1 && 
				CustomCompare.isCustomCompare(String.valueOf(field.get("Compare").get(0)))) {
			return true;
		}
		return false;
	}
}
