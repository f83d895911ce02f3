/*
 * Turns report rows and report filter values into print data, and finds the default print template
 * for a report form. Most row copiers first pass their field keys through existProperty, so a key
 * the row's type lacks is skipped without error. Each copier has one overload that writes into a
 * DynamicObject and one that adds TextFields to a DataRowSet. Flexfield values are handled in two
 * passes: handleFlexFields or handleDateFlexFields writes the raw JSON and collects it into a
 * shared set or table, then handleFlexIntoToStr, handleFlexIntoToStrNew or handleDateFlexIntoToStr
 * looks up the names in batch and rewrites those fields, so the collecting calls must run first.
 * The amount and unit quantity formatters change the FormatObject that callers pass in.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.TextField;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.gl.util.BaseDataUtil;
import kd.fi.gl.vo.NameHistoryVO;

/**
 * Holds only static members; the protected ones can be reached from subclasses and from classes in
 * the same package.
 */
public class ReportPrintHelper {

	/**
	 * Appended to a form id to build the per-user setting key that getPrintSetting and
	 * getPageNumType read; a form id of abc gives abc_printsetting.
	 */
	private static final String CFG_SUFFIX = "_printsetting";

	/**
	 * Tries three sources in order and moves to the next only while ObjectUtils.isEmpty holds for
	 * the result so far: the user's saved "templateid", then "defaultprinter" of an enabled
	 * preference printing scheme, then the enabled default template in bas_manageprinttpl. If all
	 * three find nothing, the result is the "" from the last step, not null.
	 */
	public static Object getDefaultTemplateId(String formId) {
		Object dTemplateId = null;
		Map<String, Object> printSetting = getPrintSetting(formId);
		if (!printSetting.isEmpty()) {
			dTemplateId = printSetting.get("templateid");
		}
		if (ObjectUtils.isEmpty(dTemplateId)) {
			DynamicObject preferenceScheme = getEnableScheme(formId);
			if (preferenceScheme != null) {
				dTemplateId = preferenceScheme.get("defaultprinter");
			}
		}
		if (ObjectUtils.isEmpty(dTemplateId)) {
			dTemplateId = getDefaulttplInManangeTool(formId);
		}
		return dTemplateId;
	}

	/**
	 * Loads the current user's saved setting for formId plus CFG_SUFFIX and parses it as a JSON
	 * map. A blank setting gives an empty HashMap. The user id goes through Long.parseLong, so a
	 * non-numeric id throws NumberFormatException.
	 */
	private static Map<String, Object> getPrintSetting(String formId) {
		Map<String, Object> myPrintSetting = new HashMap<>();
		String configKey = formId + CFG_SUFFIX;
		String userId = RequestContext.get().getUserId();
		String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), configKey);
		if (StringUtils.isNotBlank(settingData)) {
			myPrintSetting = (Map<String, Object>) SerializationUtils.fromJsonString(settingData, Map.class);
		}
		return myPrintSetting;
	}

	/**
	 * Finds an enabled preference scheme for the form. If several match, it takes the first one
	 * the map yields, and it returns null when none match.
	 */
	private static DynamicObject getEnableScheme(String formId) {
		DynamicObject scheme = null;
		QFilter[] filters = new QFilter[] { new QFilter("billformid", "=", formId),
				new QFilter("ispreference", "=", Boolean.TRUE),
				new QFilter("enable", "=", Boolean.TRUE) };
		Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("bos_printingscheme", filters);
		if (!schemes.isEmpty()) {
			Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
			if (firstScheme.isPresent())
				scheme = firstScheme.get();
		}
		return scheme;
	}

	/**
	 * Returns "" rather than null when no enabled default template exists, so callers test it with
	 * ObjectUtils.isEmpty.
	 */
	private static String getDefaulttplInManangeTool(String formId) {
		String tplId = "";
		QFilter[] qFilters = { new QFilter("billformid", "=", formId),
				new QFilter("isdefault", "=", Boolean.TRUE),
				new QFilter("enable", "=", Boolean.TRUE) };
		DynamicObject defaultObj = QueryServiceHelper.queryOne("bas_manageprinttpl", "printtplid.id", qFilters);
		if (defaultObj != null) {
			// The cast requires the selected template id to come back as a String.
			tplId = (String) defaultObj.get("printtplid.id");
		}
		return tplId;
	}

	/**
	 * Registers every key as a String property whose default value is "".
	 */
	protected static void registerStringProperty(DynamicObjectType dt, String... fieldKeys) {
		for (String fieldKey : fieldKeys) {
			dt.registerProperty(fieldKey, String.class, "", false);
		}
	}
	/**
	 * Same registration for several key arrays at once, taking the arrays one after another in the
	 * order given.
	 */
	protected static void registerStringProperty(DynamicObjectType dt, String[]...allFieldKeys) {
		for (String[] fieldKeys:allFieldKeys) {
			for (String fieldKey : fieldKeys) {
				dt.registerProperty(fieldKey, String.class, "", false);
			}	
		}
		
	}

	/**
	 * Keeps each key whose first dot-separated segment is a property of the row's type, and keeps
	 * the full key. For example, "currency.name" survives when "currency" exists. Input order and
	 * duplicates are kept; an empty key list gives an empty list.
	 */
	private static List<String> existProperty(DynamicObject rowData, String... fieldKeys) {
		DataEntityPropertyCollection properties = rowData.getDataEntityType().getProperties();
		List<String> existFieldKeys = new ArrayList<>(fieldKeys.length);
		for (String fieldKey : fieldKeys) {
			String key = fieldKey;
			if (fieldKey.contains(".")) {
				String[] split = fieldKey.split("\\.");
				key = split[0];
			}
			IDataEntityProperty property = properties.get(key);
			if (property != null) {
				existFieldKeys.add(fieldKey);
			}
		}
		return existFieldKeys;
	}
	/**
	 * 处理码值类型字段Combo
	 * @param rowData 报表数据行
	 * @param printRow 打印的数据行
	 * @param fieldKeys 需要复制值的字段
	 */
	protected static void handleComboFields(DynamicObject rowData, DataRowSet printRow, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		// Combo metadata always comes from the gl_voucher entity, whatever entity the row belongs
		// to. A key that is not a gl_voucher field gets nothing added to printRow.
		MainEntityType voucherEntity = EntityMetadataCache.getDataEntityType("gl_voucher");
		for (String fieldKey : existPropertys) {

			// Scans all voucher fields for each key. A null row value is treated as "" before the
			// lookup.
			voucherEntity.getAllFields().entrySet().forEach(stringIDataEntityPropertyEntry -> {
				String rowDataString = rowData.getString(fieldKey)==null?"":rowData.getString(fieldKey);
				if (fieldKey.equals(stringIDataEntityPropertyEntry.getKey())) {
					// For a combo field, the stored value is passed to getItemByName and that
					// result is printed. Any other field prints the raw string.
					if(stringIDataEntityPropertyEntry.getValue() instanceof ComboProp){

						printRow.add(fieldKey, new TextField(((ComboProp)stringIDataEntityPropertyEntry.getValue()).getItemByName(rowDataString)));
					}else {
						printRow.add(fieldKey, new TextField(rowDataString));
					}

				}


			});
		}
	}

	/**
	 * Copies the string values unchanged, so a null value is written as null.
	 */
	protected static void handleStringFields(DynamicObject rowData, DynamicObject printRow, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			printRow.set(fieldKey, rowData.getString(fieldKey)); 
		}
	}
	/**
	 * Wraps each value in a TextField and turns null into "".
	 */
	protected static void handleStringFields(DynamicObject rowData, DataRowSet printRow, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			printRow.add(fieldKey, new TextField(null == rowData.getString(fieldKey) ? "" : rowData.getString(fieldKey)));
		}
	}

	/**
	 * Joins the non-null values of the listed keys in the order given, with jointStr between them.
	 * For example, "1001", null and "Cash" with " " give "1001 Cash". When every value is null,
	 * the target field is left unset. These keys are not checked with existProperty.
	 */
	protected static void handleStringJointField(DynamicObject rowData, DynamicObject printRow, String printRowField,
			String jointStr, String... jointFieldKeys) {
		List<String> jointStrs = new ArrayList<>(jointFieldKeys.length);

		for (String fieldKey : jointFieldKeys) {
			String rowDataStr = rowData.getString(fieldKey);
			if(rowDataStr!=null){
				jointStrs.add(rowDataStr);
			}
			
		}
		if(!jointStrs.isEmpty()){
			printRow.set(printRowField, String.join(jointStr, jointStrs));
		}
		
	}
	/**
	 * DataRowSet form of the join; the same null and empty rules apply.
	 */
	protected static void handleStringJointField(DynamicObject rowData, DataRowSet printRow, String printRowField,
			String jointStr, String... jointFieldKeys) {
		List<String> jointStrs = new ArrayList<>(jointFieldKeys.length);

		for (String fieldKey : jointFieldKeys) {
			String rowDataStr = rowData.getString(fieldKey);
			if(rowDataStr!=null){
				jointStrs.add(rowDataStr);
			}
			
		}
		if(!jointStrs.isEmpty()){
			printRow.add(printRowField, new TextField(String.join(jointStr, jointStrs)));
		}
		
	}

	/**
	 * Copies the Date objects unformatted, including nulls.
	 */
	protected static void handleDateFields(DynamicObject rowData, DynamicObject printRow, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			printRow.set(fieldKey, rowData.getDate(fieldKey));
		}
	}

	/**
	 * Formats each non-null date with timeFormat. A null date leaves the target field as it was.
	 */
	protected static void handleDateFields(DynamicObject rowData, DynamicObject printRow, Format timeFormat,
			String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			Date date = rowData.getDate(fieldKey);
			if (date != null) {
				printRow.set(fieldKey, timeFormat.format(date));
			}
		}
	}

	/**
	 * DataRowSet form. Null dates add no field.
	 */
	protected static void handleDateFields(DynamicObject rowData, DataRowSet printRow, Format timeFormat,
			String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			Date date = rowData.getDate(fieldKey);
			if (date != null) {
				printRow.add(fieldKey, new TextField(timeFormat.format(date)));
			}
		}
	}

	/**
	 * 处理金额类型字段
	 * @param rowData 报表数据行
	 * @param printRow 打印的数据行
	 * @param currenyField 币别字段
	 * @param showZero 是否显示0值
	 * @param fieldKeys 需要复制值的字段
	 */
	protected static void handleAmountFields(DynamicObject rowData, DynamicObject printRow, FormatObject fobj,
			String currenyField, boolean showZero, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		// When none of the keys exist, the currency lookup and format setup are skipped entirely.
		if (!existPropertys.isEmpty()) {
			String signStr = "";
			int amtprecision = 0;
			// The row's currency gives the minimum fraction digits (amtprecision) and the symbol
			// (sign). When the row has no currency, this falls back to 0 digits and no symbol.
			DynamicObject curDyn = rowData.getDynamicObject(currenyField);
			if (curDyn != null) {
				amtprecision = curDyn.getInt("amtprecision");
				signStr = curDyn.getString("sign");
			}
			// Writes into the caller's FormatObject, so these settings stay for later users of the
			// same fobj. Each call sets both values again before formatting.
			fobj.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
			fobj.getCurrencyFormat().setCurrencySymbols(signStr);
			Format format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
			for (String fieldKey : existPropertys) {
				BigDecimal b = rowData.getBigDecimal(fieldKey);
				// Null amounts are always skipped, and zeros are written only when showZero is
				// true. compareTo ignores scale, so 0.00 counts as zero and is skipped when
				// showZero is false.
				if (b != null && (showZero || b.compareTo(BigDecimal.ZERO) != 0)) {
					printRow.set(fieldKey, format.format(b));
				}
			}
		}
	}
	protected static void handleAmountFields(DynamicObject rowData, DataRowSet printRow, FormatObject fobj,
			String currenyField, boolean showZero, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		// Same steps as the DynamicObject overload, with results added as TextFields.
		if (!existPropertys.isEmpty()) {
			String signStr = "";
			int amtprecision = 0;
			DynamicObject curDyn = rowData.getDynamicObject(currenyField);
			if (curDyn != null) {
				amtprecision = curDyn.getInt("amtprecision");
				signStr = curDyn.getString("sign");
			}
			fobj.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
			fobj.getCurrencyFormat().setCurrencySymbols(signStr);
			Format format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
			for (String fieldKey : existPropertys) {
				BigDecimal b = rowData.getBigDecimal(fieldKey);
				if (b != null && (showZero || b.compareTo(BigDecimal.ZERO) != 0)) {
					printRow.add(fieldKey,new TextField( format.format(b)));
				}
			}
		}
	}

	/**
	 * Formats with the Number format exactly as fobj is configured, without changing its
	 * precision. Null values are skipped, and zero values too unless showZero is true.
	 */
	protected static void handleDecimalFields(DynamicObject rowData, DynamicObject printRow, FormatObject fobj,
			boolean showZero, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		if (!existPropertys.isEmpty()) {
			Format format = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
			for (String fieldKey : existPropertys) {
				BigDecimal b = rowData.getBigDecimal(fieldKey);
				if (b != null && (showZero || b.compareTo(BigDecimal.ZERO) != 0)) {
					printRow.set(fieldKey, format.format(b));
				}
			}

		}
	}
	/**
	 * DataRowSet form of the decimal formatting, with the same null and zero rules.
	 */
	protected static void handleDecimalFields(DynamicObject rowData, DataRowSet printRow, FormatObject fobj,
			boolean showZero, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		if (!existPropertys.isEmpty()) {
			Format format = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
			for (String fieldKey : existPropertys) {
				BigDecimal b = rowData.getBigDecimal(fieldKey);
				if (b != null && (showZero || b.compareTo(BigDecimal.ZERO) != 0)) {
					printRow.add(fieldKey,new TextField( format.format(b)));
				}
			}

		}
	}

	/**
	 * Maps "1" to the localized ReportPrintHelper_0 label, "-1" to ReportPrintHelper_1, and any
	 * other non-null string, such as "0", to ReportPrintHelper_2. A null value leaves the field
	 * unset.
	 */
	protected static void handleDcFields(DynamicObject rowData, DynamicObject printRow, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			String dc = rowData.getString(fieldKey);
			if (dc != null) {
				dc = dc.equals("1")
						? ResManager.loadKDString("借", "ReportPrintHelper_0", "fi-gl-formplugin", new Object[0])
						: dc.equals("-1")
								? ResManager.loadKDString("贷", "ReportPrintHelper_1", "fi-gl-formplugin", new Object[0])
								: ResManager.loadKDString("平", "ReportPrintHelper_2", "fi-gl-formplugin",
										new Object[0]);
				printRow.set(fieldKey, dc);
			}
		}
	}

	/**
	 * Same mapping, added as TextFields.
	 */
	protected static void handleDcFields(DynamicObject rowData, DataRowSet printRow, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			String dc = rowData.getString(fieldKey);
			if (dc != null) {
				dc = dc.equals("1")
						? ResManager.loadKDString("借", "ReportPrintHelper_0", "fi-gl-formplugin", new Object[0])
						: dc.equals("-1")
								? ResManager.loadKDString("贷", "ReportPrintHelper_1", "fi-gl-formplugin", new Object[0])
								: ResManager.loadKDString("平", "ReportPrintHelper_2", "fi-gl-formplugin",
										new Object[0]);
				printRow.add(fieldKey, new TextField(dc));
			}
		}
	}

	/**
	 * Writes BigDecimal.toString output, so the stored scale is kept as it is: 2.500 prints as
	 * 2.500.
	 */
	protected static void handleQtyFields(DynamicObject rowData, DynamicObject printRow, boolean showZero,
			String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			BigDecimal qty = rowData.getBigDecimal(fieldKey);
			if (qty != null && (showZero || qty.compareTo(BigDecimal.ZERO) != 0)) {
				printRow.set(fieldKey, qty + "");
			}
		}
	}

	/**
	 * @param measureunitField 数量单位
	 */
	protected static void handleQtyFields(DynamicObject rowData, DynamicObject printRow, boolean showZero,
			String measureunitField, FormatObject fobj, String... fieldKeys) {
		// Minimum fraction digits default to 10 when the row has no measure unit. Otherwise they
		// come from the unit's "precision". The value is written into the caller's fobj number
		// format, which later users of that fobj will also get.
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		if (!existPropertys.isEmpty()) {
			int minimumFractionDigits = 10;
			DynamicObject measureunitDyn = rowData.getDynamicObject(measureunitField);
			if (measureunitDyn != null) {
				minimumFractionDigits = measureunitDyn.getInt("precision");
			}

			fobj.getNumberFormat().setMinimumFractionDigits(minimumFractionDigits);
			Format format = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
			for (String fieldKey : existPropertys) {
				BigDecimal qty = rowData.getBigDecimal(fieldKey);
				if (qty != null && (showZero || qty.compareTo(BigDecimal.ZERO) != 0)) {
					printRow.set(fieldKey, format.format(qty));
				}
			}
		}
	}

	protected static void handleQtyFields(DynamicObject rowData, DataRowSet printRow, boolean showZero,
			String measureunitField, FormatObject fobj, String... fieldKeys) {
		// DataRowSet form. The 10-digit default and the change to fobj are the same.
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		if (!existPropertys.isEmpty()) {
			int minimumFractionDigits = 10;
			DynamicObject measureunitDyn = rowData.getDynamicObject(measureunitField);
			if (measureunitDyn != null) {
				minimumFractionDigits = measureunitDyn.getInt("precision");
			}

			fobj.getNumberFormat().setMinimumFractionDigits(minimumFractionDigits);
			Format format = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
			for (String fieldKey : existPropertys) {
				BigDecimal qty = rowData.getBigDecimal(fieldKey);

				if (qty != null && (showZero || qty.compareTo(BigDecimal.ZERO) != 0)) {
					printRow.add(fieldKey,new TextField( format.format(qty)));
				}
			}
		}
	}

	/**
	 * Prints the "name" of the single base-data object chosen in each filter item. Items with no
	 * value are skipped.
	 */
	protected static void handleBaseDataFilterInfo(FilterInfo filterInfo, DynamicObject printDyn, String... filterItems) {
		for (String itemKey : filterItems) {
			DynamicObject filterObj = filterInfo.getDynamicObject(itemKey);
			if (filterObj != null) {
				printDyn.set(itemKey, filterObj.getString("name"));
			}
		}
	}
	
	/**
	 * Joins the names of a multi-value filter item, putting a full-width semicolon after each
	 * non-null entry.
	 */
	protected static void handleMulBaseDataFilterInfo(FilterInfo filterInfo, DynamicObject printDyn, String... filterItems) {
		
		for (String itemKey : filterItems) {
			DynamicObjectCollection  vals = filterInfo.getDynamicObjectCollection(itemKey);
			if(vals!=null){
				// The separator is one character, so length minus one removes exactly it. Math.max
				// keeps the end index at 0 when nothing was appended, so an empty collection sets
				// "".
				StringBuilder sb = new StringBuilder();
				for (DynamicObject val : vals) {
					if(val!=null){
						sb.append(val.getString("name"));
						sb.append("；");
					}
				}
				// Only the last full-width separator is dropped.
				printDyn.set(itemKey,sb.substring(0,Math.max(sb.length()-1,0)));
			}
		}
	}
	/**
	 * DataRowSet form of the single base-data filter name.
	 */
	protected static void handleBaseDataFilterInfo(FilterInfo filterInfo, DataRowSet printDyn, String... filterItems) {
		for (String itemKey : filterItems) {
			DynamicObject filterObj = filterInfo.getDynamicObject(itemKey);
			if (filterObj != null) {
				printDyn.add(itemKey, new TextField(filterObj.getString("name")));
			}
		}
	}
	/**
	 * 特殊处理:科目打印其id
	 */
	protected static void handleAccountBaseDataFilterInfo(FilterInfo filterInfo, DataRowSet dataRowSet, String... filterItems) {
		// Writes the selected object's "id" as text, not its name. Items with no value are
		// skipped.
		for (String itemKey : filterItems) {
			DynamicObject filterObj = filterInfo.getDynamicObject(itemKey);
			if (filterObj != null) {
				dataRowSet.add(itemKey, new TextField(filterObj.getString("id")));
			}
		}
	}
	/**
	 * DataRowSet form of the multi-value join, using the same separator rules.
	 */
	protected static void handleMulBaseDataFilterInfo(FilterInfo filterInfo, DataRowSet printDyn, String... filterItems) {
		for (String itemKey : filterItems) {
			DynamicObjectCollection  vals = filterInfo.getDynamicObjectCollection(itemKey);
			if(vals!=null){
				// Math.max keeps the substring safe when no non-null entry was appended, which
				// yields "".
				StringBuilder sb = new StringBuilder();
				for (DynamicObject val : vals) {
					if(val!=null){
						sb.append(val.getString("name"));
						sb.append("；");
					}
				}
				// This drops only the trailing separator.
				printDyn.add(itemKey,new TextField(sb.substring(0,Math.max(sb.length()-1,0))));
			}
		}
	}

	/**
	 * Formats each non-null filter date. Missing dates leave the print field as it was.
	 */
	protected static void handleDateFilterInfo(FilterInfo filterInfo, DynamicObject printDyn, Format timeFormat,
			String... filterItems) {
		for (String field : filterItems) {
			Date date = filterInfo.getDate(field);
			if (date != null) {
				printDyn.set(field, timeFormat.format(date));
			}
		}
	}

	/**
	 * DataRowSet form of the filter date formatting.
	 */
	protected static void handleDateFilterInfo(FilterInfo filterInfo, DataRowSet printDyn, Format timeFormat,
			String... filterItems) {
		for (String field : filterItems) {
			Date date = filterInfo.getDate(field);
			if (date != null) {
				printDyn.add(field, new TextField(timeFormat.format(date)));
			}
		}
	}

	/**
	 * Reads the assist-group "value", a JSON object of flexfield to value id. It records that
	 * value in hgValueSet for the later batch name lookup and, for now, prints the raw JSON.
	 * handleFlexIntoToStr replaces it afterwards.
	 */
	protected static void handleFlexFields(DynamicObject rowData, DynamicObject printRow, Set<String> hgValueSet,
			String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			DynamicObject assgrpDyn = rowData.getDynamicObject(fieldKey);
			if (assgrpDyn != null) {
				String valueStr = assgrpDyn.getString("value");
				hgValueSet.add(valueStr);
				printRow.set(fieldKey, valueStr);
			}
		}
	}
	/**
	 * DataRowSet form. hgValueSet is shared across rows, so every row's values feed the same
	 * lookup.
	 */
	protected static void handleFlexFields(DynamicObject rowData, DataRowSet printRow, Set<String> hgValueSet,
			String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			DynamicObject assgrpDyn = rowData.getDynamicObject(fieldKey);
			if (assgrpDyn != null) {
				String valueStr = assgrpDyn.getString("value");
				hgValueSet.add(valueStr);
				printRow.add(fieldKey,new TextField(valueStr));
			}
		}
	}
	/**
	 * Collects flexfield JSON by the row's org (orgname_id) and booked date. Rows with the same
	 * pair share one set, so the later lookup runs once per org and date.
	 */
	protected static void handleDateFlexFields(DynamicObject rowData, DataRowSet printRow, 
			Table<Long,Date, Set<String>> orgBookedDateAssgrp,String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			DynamicObject assgrpDyn = rowData.getDynamicObject(fieldKey);
			if (assgrpDyn != null) {
				String valueStr = assgrpDyn.getString("value");
				Set<String> assgrpValueSet = orgBookedDateAssgrp.get(rowData.getLong("orgname_id"),rowData.getDate("bookeddate"));
				// CollectionUtils.isEmpty is true for null and for an empty set, and in either
				// case a fresh set is stored in the table.
				if(CollectionUtils.isEmpty(assgrpValueSet)) {
					assgrpValueSet = new HashSet<>(32);
					orgBookedDateAssgrp.put(rowData.getLong("orgname_id"),rowData.getDate("bookeddate"),assgrpValueSet);
				}
				assgrpValueSet.add(valueStr);
				printRow.add(fieldKey, new TextField(valueStr));
			}
		}
	}
	
	/**
	 * Resolves all collected JSON in one lookup, then rewrites each non-blank flex field as one
	 * line per entry. With type name Customer and id 123 named ABC, {"f0001":"123"} becomes
	 * "Customer:ABC".
	 */
	protected static void handleFlexIntoToStr(List<DynamicObject> printRows, Set<String> hgValueSet,
			String... flexFields) {
		Map<Object, Map<String, String>> flexToValueToName = getHgToValueBd(hgValueSet);
		Map<String, String> flexfieldToName = flexToValueToName.get("name");
		for (DynamicObject printRow : printRows) {
			for (String fieldKey : flexFields) {
				String ass = printRow.getString(fieldKey);
				if (!StringUtils.isBlank(ass)) {
					JSONObject valueJson = JSONObject.parseObject(ass);
					StringBuilder itemsStr = new StringBuilder();
					// Each value is resolved in this order: the flexfield's own id-to-name map,
					// where a missing id gives ""; then the "assist" map, where a missing id keeps
					// the raw value; otherwise the raw value. The type-name prefix appears only
					// when "name" has the key.
					for (Map.Entry<String, Object> map : valueJson.entrySet()) {
						String key = (String) map.getKey();
						String value = map.getValue().toString();
						String name = (String) flexfieldToName.get(key);
						if (name != null) {
							itemsStr.append(name).append(":");
						}

						Map<String, String> valueToName = flexToValueToName.get(key);
						String valueStr;
						if (valueToName != null) {
							valueStr = (valueToName.get(value) != null ? (String) valueToName.get(value) : "");
							// 增加取辅助资料中的值
						} else if ((valueToName = flexToValueToName.get("assist")) != null) {
							valueStr = (valueToName.get(value) != null ? (String) valueToName.get(value) : value);
						} else {
							valueStr = value;
						}
						itemsStr.append(valueStr).append(" \n");
					}
					// Every entry appends " \n", so dropping the last two characters removes only
					// the final pair.
					printRow.set(fieldKey, itemsStr.substring(0, itemsStr.length() - 2));
				}
			}
		}
	}
	/**
	 * Handles one org. Names are looked up per booked date, but the date prefix comes from the
	 * first key the map yields, so every row uses that date's keys. An empty bookedDateHgMap makes
	 * iterator().next() throw NoSuchElementException.
	 */
	protected static void handleFlexIntoToStrNew(Long orgId, List<DataRowSet> printRows,Format timeFormat , Map<Date, Set<String>> bookedDateHgMap,
			String... flexFields) {
		Map<Object, Map<String, String>> flexToValueToName = getHgToValueBd(orgId,timeFormat,bookedDateHgMap);
		String datePrefix=timeFormat.format(bookedDateHgMap.keySet().iterator().next());
		fillPrintRows(orgId, printRows, datePrefix, flexToValueToName, flexFields);
	}
	/**
	 * Same rewrite as handleFlexIntoToStr, except the per-flexfield map is found by an
	 * org_date_flexfield key instead of the flexfield alone. A null orgId or an empty datePrefix
	 * makes each row's own org or bookeddate field supply that part.
	 */
	private static void fillPrintRows(Long orgId, List<DataRowSet> printRows, String datePrefix,
			Map<Object, Map<String, String>> flexToValueToName, String[] flexFields) {
		Map<String, String> flexfieldToName = flexToValueToName.get("name");
		String orgPrefix="";
		if(orgId!=null) {
			orgPrefix=orgId.toString();
		}
		for (DataRowSet printRow : printRows) {
			for (String fieldKey : flexFields) {
				// The cast requires the stored flex field value to be a String, which is the raw
				// JSON the collecting pass added.
				String ass = (String) printRow.getField(fieldKey).getValue();
				if (!StringUtils.isBlank(ass)) {
					JSONObject valueJson = JSONObject.parseObject(ass);
					StringBuilder itemsStr = new StringBuilder();
					for (Map.Entry<String, Object> map : valueJson.entrySet()) {
						String key = (String) map.getKey();
						String value = map.getValue().toString();
						String name = (String) flexfieldToName.get(key);
						if (name != null) {
							itemsStr.append(name).append(":");
						}
						// 键格式: 组织_记账日期_核算维度
						String flexKey=String.format("%s_%s_%s", StringUtils.isEmpty(orgPrefix)?printRow.getField("org"):orgPrefix,StringUtils.isEmpty(datePrefix)?printRow.getField("bookeddate"):datePrefix, key);
						Map<String, String> valueToName = flexToValueToName.get(flexKey);
						String valueStr;
						if (valueToName != null) {
							valueStr = (valueToName.get(value) != null ? (String) valueToName.get(value) : "");
							// 增加取辅助资料中的值
						} else if ((valueToName = flexToValueToName.get("assist")) != null) {
							valueStr = (valueToName.get(value) != null ? (String) valueToName.get(value) : value);
						} else {
							valueStr = value;
						}
						itemsStr.append(valueStr).append(" \n");
					}
					printRow.add(fieldKey,new TextField( itemsStr.substring(0, itemsStr.length() - 2)));
				}
			}
		}
	}
	/**
	 * Looks names up per org and date from the collected table, merges the results into one map,
	 * and then fills rows from each row's own org and bookeddate fields. Lookups match only when
	 * those fields print as the org id and the timeFormat output used to build the keys.
	 */
	protected static void handleDateFlexIntoToStr(List<DataRowSet> printRows,Format timeFormat,Table<Long, Date, Set<String>> orgBookedDateAssgrp,
			String... flexFields) {
		Map<Object, Map<String, String>> allFlexToValueToName =new HashMap<>(64);
		allFlexToValueToName.put("name", new HashMap<>());
		allFlexToValueToName.put("assist", new HashMap<>());
		orgBookedDateAssgrp.rowKeySet().stream().forEach(x->{
			Map<Date, Set<String>> bookedDateHgMap = orgBookedDateAssgrp.row(x);
			Map<Object, Map<String, String>> flexToValueToName = getHgToValueBd(x,timeFormat,bookedDateHgMap);
			flexToValueToName.entrySet().stream().forEach(entry->{
				// Empty maps are not copied. A missing org_date_flexfield key falls back to
				// "assist" or the raw value, whereas an empty map would print "".
				if(entry.getValue().isEmpty()) {
					return;
				}
				if(Objects.equals(entry.getKey(),"name")) {
					// The "name" and "assist" maps are merged across orgs, and a later org
					// overwrites an equal key. Dated keys carry the org, so they stay separate.
					allFlexToValueToName.get("name").putAll(entry.getValue());
				}else if(Objects.equals(entry.getKey(),"assist")){
					allFlexToValueToName.get("assist").putAll(entry.getValue());
				}else {
					allFlexToValueToName.put(entry.getKey(), entry.getValue());
				}
				
			});
		});
		// Passing null and "" makes fillPrintRows build every key from each row's own fields.
		fillPrintRows(null, printRows, "", allFlexToValueToName, flexFields);
	}
	/**
	 * Builds "name" (flexfield to type name, from bd_asstacttype) and one id-to-name map per
	 * flexfield read from its value-source entity. Flexfields sourced from assistant data share
	 * "assist" instead. Flexfields with no value source get no map, so their values print raw.
	 */
	private static Map<Object, Map<String, String>> getHgToValueBd(Set<String> hgValueSet) {
		Map<Object, Map<String, String>> flexToValueToName = new HashMap<>();
		Map<String, Set<Object>> flexToValues = getFlexToValues(hgValueSet);
		// Reads the value source's number under the alias formid; it is the entity queried for
		// names.
		String selectFields = "name, valuesource.number formid, flexfield";
		QFilter filters = new QFilter("flexfield", "in", flexToValues.keySet());
		try (DataSet asstypes = QueryServiceHelper.queryDataSet(
				"kd.fi.gl.report.ReportPrintHelper.getHgToValueBd", "bd_asstacttype", selectFields,
				filters.toArray(), null)) {
			Map<String, String> flexfieldToName = new HashMap<>();
			Map<String, String> flexfieldToFormId = new HashMap<>();
			for (Row row : asstypes) {
				String flexno = row.getString("flexfield");
				String name = row.getString("name");
				flexfieldToName.put(flexno, name);

				String formid = row.getString("formid");
				if (formid != null) {
					flexfieldToFormId.put(flexno, formid);
				}
			}
			flexToValueToName.put("name", flexfieldToName);
			Set<Object> allAssSet = new HashSet<>();
			for (Map.Entry<String, Set<Object>> entry : flexToValues.entrySet()) {
				String key = entry.getKey();
				String formid = (String) flexfieldToFormId.get(key);
				// Both assistant data detail and group values are resolved together below, in one
				// query on bos_assistantdata_detail.
				if ("bos_assistantdata_detail".equals(formid) || "bos_assistantdatagroup".equals(formid)) {
					allAssSet.addAll(entry.getValue());
					continue;
				} else if (formid != null) {
					filters = new QFilter("id", "in", entry.getValue());
					// The cast requires the value source to be a base-data entity; its name
					// property picks the column to read.
					BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(formid);
					String nameProp = entityType.getNameProperty();
					try (DataSet entitys = QueryServiceHelper.queryDataSet(
							"kd.fi.gl.report.ReportPrintHelper.getHgToValueBd", formid, "id, " + nameProp,
							filters.toArray(), null)) {
						Map<String, String> valueToName = new HashMap<>();
						for (Row row : entitys) {
							String id = row.getString("id");
							String name = row.getString(nameProp);
							valueToName.put(id, name);
						}
						flexToValueToName.put(key, valueToName);
					}
				}
			}

			if (!allAssSet.isEmpty()) {
				filters = new QFilter("id", "in", allAssSet);
				try (DataSet entitys = QueryServiceHelper.queryDataSet(
						"kd.fi.gl.report.ReportPrintHelper.getHgToValueBd", "bos_assistantdata_detail",
						"id, name", filters.toArray(), null)) {
					Map<String, String> valueToName = new HashMap<>();
					for (Row row : entitys) {
						String id = row.getString("id");
						String name = row.getString("name");
						valueToName.put(id, name);
					}
					flexToValueToName.put("assist", valueToName);
				}
			}
		}
		return flexToValueToName;
	}
	
	/**
	 * Per booked date, collects type names into the shared "name" map and assistant data names
	 * into the shared "assist" map. Other base data is read with names as of that org and date,
	 * and each map is stored under orgId_formattedDate_flexfield. timeFormat must match the one
	 * used when rows are filled, or the keys will not match.
	 */
	public static Map<Object, Map<String, String>> getHgToValueBd(Long orgId, Format timeFormat, Map<Date, Set<String>> bookedDateHgMap) {
		Map<Object, Map<String, String>> flexToValueToName = new HashMap<>();
		Map<Date, Map<String, Set<Object>>> dateFlexToValues = new HashMap<>(16);
		bookedDateHgMap.entrySet().forEach(entry -> {
			dateFlexToValues.put(entry.getKey(), getFlexToValues(entry.getValue()));
		});
		Map<String, String> flexfieldToName = new HashMap<>();
		flexToValueToName.put("name", flexfieldToName);
		Map<String, String> assistValueToName = new HashMap<>();
		flexToValueToName.put("assist", assistValueToName);
		for (Map.Entry<Date, Set<String>> dateEntry : bookedDateHgMap.entrySet()) {
			// Parses that date's JSON set again to get flexfield to value ids for this date only.
			Map<String, Set<Object>> flexToValues = getFlexToValues(dateEntry.getValue());
			String selectFields = "name, valuesource.number formid, flexfield";
			QFilter filters = new QFilter("flexfield", "in", flexToValues.keySet());
			try (DataSet asstypes = QueryServiceHelper.queryDataSet(
					"kd.fi.gl.report.ReportPrintHelper.getHgToValueBd", "bd_asstacttype", selectFields,
					filters.toArray(), null)) {
				Map<String, String> flexfieldToFormId = new HashMap<>();
				for (Row row : asstypes) {
					String flexno = row.getString("flexfield");
					String name = row.getString("name");
					flexfieldToName.put(flexno, name);

					String formid = row.getString("formid");
					if (formid != null) {
						flexfieldToFormId.put(flexno, formid);
					}
				}
				Set<Object> allAssSet = new HashSet<>();
				for (Map.Entry<String, Set<Object>> entry : flexToValues.entrySet()) {
					String key = entry.getKey();
					String formid = (String) flexfieldToFormId.get(key);
					if ("bos_assistantdata_detail".equals(formid) || "bos_assistantdatagroup".equals(formid)) {
						allAssSet.addAll(entry.getValue());
						continue;
					} else if (formid != null) {
						BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(formid);
						String nameProp = entityType.getNameProperty();

						// 按组织和记账日期取基础资料的历史名称
						NameHistoryVO nameHistoryVO = new NameHistoryVO();
						nameHistoryVO.setOrgId(orgId);
						nameHistoryVO.setNameCtrlDate(dateEntry.getKey());
						nameHistoryVO.setSelectFields("id, " + nameProp);
						nameHistoryVO.setEntityId(formid);
						entry.getValue().forEach(x -> {
							// Ids go through Long.valueOf on their text, so a non-numeric value
							// throws NumberFormatException.
							nameHistoryVO.addAssId(Long.valueOf(x.toString()));
						});
						Collection<NameHistoryVO> nameHistoryVOList = Collections.singletonList(nameHistoryVO);
						// The results are read back from the same VO through getAssIdNameMap
						// below.
						BaseDataUtil.queryBaseDataByDate(nameHistoryVOList);

						Map<String, String> valueToName = new HashMap<>(nameHistoryVO.getAssIdNameMap().size());
						for (Map.Entry<Long, String> assIdNameEntry : nameHistoryVO.getAssIdNameMap().entrySet()) {
							// Long ids become strings to match the lookup, which uses each JSON
							// value's toString.
							valueToName.put(String.valueOf(assIdNameEntry.getKey()), assIdNameEntry.getValue());
						}

						// For org 100, formatted date d and flexfield f0001, this gives
						// 100_d_f0001, the form fillPrintRows looks up.
						String resultKey = String.format("%s_%s_%s", orgId, timeFormat.format(dateEntry.getKey()), key);
						flexToValueToName.put(resultKey, valueToName);
					}

				}

				if (!allAssSet.isEmpty()) {

					filters = new QFilter("id", "in", allAssSet);

					try (DataSet entitys = QueryServiceHelper.queryDataSet(
							"kd.fi.gl.report.ReportPrintHelper.getHgToValueBd", "bos_assistantdata_detail",
							"id, name", filters.toArray(), null)) {

						for (Row row : entitys) {
							String id = row.getString("id");
							String name = row.getString("name");
							assistValueToName.put(id, name);
						}
					}
				}
			}

		}

		return flexToValueToName;

	}
	
	
	/**
	 * Prints the name for the currency filter value. "basecurrency" and "allcurrency" get the
	 * localized ReportPrintHelper_3 and _4 labels. A numeric id loads the bd_currency name, and a
	 * blank id or an unknown currency gives "".
	 */
	protected static void handleCurrencyNameById(FilterInfo filterInfo, DynamicObject printDyn, String field) {
		String id = filterInfo.getString(field);
		// Cached per thread under the class name plus the id, so repeated calls within the same
		// thread reuse the first result. A non-numeric id that is not one of the two labels throws
		// NumberFormatException in Long.valueOf.
		String name = (String) ThreadCache.get(ReportPrintHelper.class.getName() + id, () -> {
			if ("basecurrency".equals(id)) {
				return ResManager.loadKDString("综合本位币", "ReportPrintHelper_3", "fi-gl-formplugin", new Object[0]);
			}
			if ("allcurrency".equals(id)) {
				return ResManager.loadKDString("所有币别", "ReportPrintHelper_4", "fi-gl-formplugin", new Object[0]);
			}
			if (StringUtils.isNotBlank(id)) {
				DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "name",
						new QFilter("id", "=", Long.valueOf(id)).toArray());
				if (dyn != null) {
					return dyn.getString("name");
				}
			}
			return "";
		});
		printDyn.set(field, name);
	}
	protected static void handleCurrencyNameById(FilterInfo filterInfo, DataRowSet printDyn, String field) {
		String id = filterInfo.getString(field);
		// Same per-thread cached lookup as the DynamicObject overload.
		String name = (String) ThreadCache.get(ReportPrintHelper.class.getName() + id, () -> {
			if ("basecurrency".equals(id)) {
				return ResManager.loadKDString("综合本位币", "ReportPrintHelper_3", "fi-gl-formplugin", new Object[0]);
			}
			if ("allcurrency".equals(id)) {
				return ResManager.loadKDString("所有币别", "ReportPrintHelper_4", "fi-gl-formplugin", new Object[0]);
			}
			if (StringUtils.isNotBlank(id)) {
				DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "name",
						new QFilter("id", "=", Long.valueOf(id)).toArray());
				if (dyn != null) {
					return dyn.getString("name");
				}
			}
			return "";
		});
		printDyn.add(field, new TextField(name));
	}

	/**
	 * Returns the fields of allFields that the print request lists as custom fields, or all of
	 * them when that list is null. Going through a HashSet collapses duplicates and loses the
	 * input order.
	 */
	protected static String[] getExistFileds(CustomPrintDataEntitiesArgs e, String[] allFields) {
		Set<String> allFieldSet = Stream.of(allFields).collect(Collectors.toSet());
		Set<String> customFields = e.getCustomFields();
		if (customFields != null) {
			allFieldSet.retainAll(customFields);
		}
		return allFieldSet.toArray(new String[0]);
	}
	/**
	 * Same intersection with a plain list; the result order is not kept.
	 */
	protected static String[] getExistFileds(List<String> cusField, String[] allFields) {
		Set<String> allFieldSet = Stream.of(allFields).collect(Collectors.toSet());

		if (cusField != null) {
			allFieldSet.retainAll(cusField);
		}
		return allFieldSet.toArray(new String[0]);
	}
	/**
	 * The list-based form keeps allFields order and duplicates, unlike getExistFileds.
	 */
	protected static String[] getExistListFileds(List<String> cusField, String[] allFields) {
		List<String> allFieldList = Stream.of(allFields).collect(Collectors.toList());

		if (cusField != null) {
			allFieldList.retainAll(cusField);
		}
		return allFieldList.toArray(new String[0]);
	}

	/**
	 * Groups values by flexfield across all the JSON strings. {"f1":1,"f2":5} and {"f1":2} give f1
	 * to {1,2} and f2 to {5}. Values stay as parsed objects, not strings.
	 */
	private static Map<String, Set<Object>> getFlexToValues(Set<String> hgValueSet) {
		Map<String, Set<Object>> flexToValues = new HashMap<>();
		for (String str : hgValueSet) {
			JSONObject valueJson = JSONObject.parseObject(str);
			for (Map.Entry<String, Object> map : valueJson.entrySet()) {
				String key = (String) map.getKey();
				if (flexToValues.get(key) == null) {
					Set<Object> values = new HashSet<>();
					values.add(map.getValue());
					flexToValues.put(key, values);
				} else {
					((Set) flexToValues.get(key)).add(map.getValue());
				}
			}
		}
		return flexToValues;
	}

	/**
	 * Returns the report list model of the session view for pageId only when that view is a
	 * ReportView, and null otherwise.
	 */
	protected static ReportListModel getListModel(String pageId) {
		IFormView view = SessionManager.getCurrent().getView(pageId);
		if (view != null && (view instanceof ReportView)) {
			ReportView reportView = (ReportView) view;
			ReportList list = reportView.getReportList();
			ReportListModel listModel = (ReportListModel) list.getReportModel();
			return listModel;
		}
		return null;
	}

	/**
	 * 按位置将表头字段值写入对应的打印字段
	 */
	protected static void handleCatalogary(String[] headListField, DataRowSet printDyn, String[] filterItems) {
		// Pairs values by index, so filterItems must be at least as long as headListField or an
		// ArrayIndexOutOfBoundsException is thrown.
		for (int i = 0; i < headListField.length; i++) {
			printDyn.add(filterItems[i], new TextField(headListField[i]));
		}
	}

	/**
	 * 获取页码显示类型,未设置时为"2"
	 */
	protected static String getPageNumType(String formId) {
		// Reads the same per-user setting key as getPrintSetting.
		String userId = RequestContext.get().getUserId();
		String key = formId + CFG_SUFFIX;
		String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
		if (StringUtils.isNotBlank(settingData)) {
			Map<String, Object> jsonData = (Map<String, Object>) SerializationUtils.fromJsonString(settingData,
					Map.class);
			// A present pageNumType must be a String, or the cast throws ClassCastException.
			Object pageNumType = jsonData.get("pageNumType");
			return (pageNumType == null) ? "2" : (String) pageNumType;
		}
		return "2";
	}


	/**
	 * Collects the non-empty prop names of the flex filter items, loads the matching
	 * bd_asstacttype records, and joins their names with ";". Returns "" when nothing matches.
	 */
	public static String getFlexField(FilterInfo filter){
		List<String> flexFields=new ArrayList<>(2);
		List<FilterItemInfo> flexFilterItems = filter.getFlexFilterItems();
		for (FilterItemInfo flexFilterItem : flexFilterItems) {
			if (kd.bos.ext.fi.util.StringUtils.isEmpty( flexFilterItem.getPropName()))continue;
			flexFields.add(flexFilterItem.getPropName());

		}
		Map<Object, DynamicObject> asstTypeMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", new QFilter[]{new QFilter("flexfield","in",flexFields)});
		StringBuilder sb =new StringBuilder();
		for (Map.Entry<Object, DynamicObject> dynamicObjectEntry : asstTypeMap.entrySet()) {
			// Takes the localized name value from the record's OrmLocaleValue.
			String name = ((OrmLocaleValue) dynamicObjectEntry.getValue().get("name")).getLocaleValue();
			sb.append(name).append(";");
		}
		// An empty builder returns ""; otherwise the trailing ";" is cut off.
		if(sb.toString().length()<1)return "";
		return sb.substring(0,sb.toString().length()-1);
	}

}
