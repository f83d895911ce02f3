/*
 * Shapes the report columns for general-ledger balance reports according to the flags in a
 * MulOrgQPRpt. It shows, hides, freezes or links the standard currency, org, assist and
 * measure-unit columns. It fills debit and credit column groups with quantity, price and amount
 * columns that are bound to the right currency or unit field. It also builds one column set for
 * each assist dimension, from the filter's flex properties. The display flags are copied once in
 * the constructor, so a helper reflects the parameter state at the time it was built.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.StringUtils;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.FlexUtils;

public class ReportHelper {
	/**
	 * These are the field keys of the currency columns that amount columns are bound to, chosen by
	 * the suffix of the amount key.
	 */
	private static final String CUR_FOR = "curfor";
	private static final String CUR_LOCAL = "currencylocalid";
	private static final String CUR_RPT = "currencyrptid";
	private static final String MEASURE_UNIT = "measureunit";

	private static final String DEBIT = "debit";
	private static final String CREDIT = "credit";

	private static final String FOR = "for";
	private static final String LOCAL = "local";
	private static final String RPT = "rpt";
	private static final String QTY = "qty";
	private static final String PRICE = "price";
	/**
	 * Each caption is loaded from resources when it is called, so it follows the current locale.
	 */
	private static String getN_AMT(){
		return ResManager.loadKDString("金额","ReportHelper_0", "fi-gl-report", new Object[0]);
	}
	private static String getN_DEBIT(){
		return ResManager.loadKDString("借方","ReportHelper_1", "fi-gl-report", new Object[0]);
	}
	private static String getN_CREDIT(){
		return ResManager.loadKDString("贷方","ReportHelper_2", "fi-gl-report", new Object[0]);
	}
	private static String getN_FOR(){
		return ResManager.loadKDString("原币","ReportHelper_3", "fi-gl-report", new Object[0]);
	}
	private static String getN_LOCAL(){
		return ResManager.loadKDString("本位币","ReportHelper_4", "fi-gl-report", new Object[0]);
	}
	private static String getN_RPT(){
		return ResManager.loadKDString("报告币","ReportHelper_5", "fi-gl-report", new Object[0]);
	}
	private static String getN_QTY(){
		return ResManager.loadKDString("数量","ReportHelper_6", "fi-gl-report", new Object[0]);
	}
	private static String getN_PRICE(){	
		return ResManager.loadKDString("单价","ReportHelper_7", "fi-gl-report", new Object[0]);
	}
	
	
	private boolean showFor;
	private boolean showRpt;
	private boolean showQty;
	private boolean showPrice;
	protected MulOrgQPRpt qParam;

	public ReportHelper(MulOrgQPRpt param) {
		this.qParam = param;
		init(param);
	}

	private void init(MulOrgQPRpt param) {
		this.showFor = param.isQueryCurrency();
		this.showRpt = param.isShowRpt();
		this.showQty = param.isShowQty();
		// A price column can appear only when quantity columns are shown as well.
		this.showPrice = this.showQty && param.isShowPrice();
	}

	public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns) {
		// Every column must be a ReportColumn or the cast fails. If keys repeat, the first column
		// wins, and the columns are changed in place inside the passed list.
		Map<String, ReportColumn> columnMap = columns.stream().map(ReportColumn.class::cast)
				.collect(Collectors.toMap(ReportColumn::getFieldKey, column -> column, (original, current) -> original));
		if (qParam.getOrgType() == OrgType.ENTITY && columnMap.containsKey("number")) {
    		ReportColumn accountNumber = columnMap.get("number");
    		accountNumber.setHyperlink(true);
    	}
		if (columnMap.containsKey("currencyid")) {
			setCurrencyField(columnMap, "currencyid");
		}
		if (columnMap.containsKey("currency")) {
			setCurrencyField(columnMap, "currency");
		}
		if (columnMap.containsKey("orgid")) {
			setOrgField(columnMap, "orgid");
		}
		if (columnMap.containsKey("org")) {
			setOrgField(columnMap, "org");
		}
		if (columnMap.containsKey("assgrp")) {
			ReportColumn assgrpField = columnMap.get("assgrp");
			if (qParam.isShowAssist()) {
				assgrpField.setHyperlink(true);
				assgrpField.setFreeze(true);
				assgrpField.setHide(false);
			} else {
				assgrpField.setHide(true);
			}
		}
		if (columnMap.containsKey(MEASURE_UNIT)) {
			ReportColumn measureField = columnMap.get(MEASURE_UNIT);
			if (qParam.isShowQty()) {
				measureField.setFreeze(true);
				measureField.setHide(false);
			} else {
				measureField.setHide(true);
			}
		}
		return columns;
	}

	/**
	 * A currency column is visible and frozen only in the all-currencies view; a single-currency
	 * query hides it.
	 */
	private void setCurrencyField(Map<String, ReportColumn> columnMap, String filedKey) {
		ReportColumn curField = columnMap.get(filedKey);
		if (qParam.isAllCurrency()) {
			if (qParam.getOrgType() == OrgType.ENTITY) {
				curField.setHyperlink(true);
			}
			curField.setFreeze(true);
			curField.setHide(false);
		} else {
			curField.setHide(true);
		}
	}

	/**
	 * Org columns appear only for non-entity org types, and then only when showing orgs is
	 * requested.
	 */
	private void setOrgField(Map<String, ReportColumn> columnMap, String filedKey) {
		ReportColumn orgField = columnMap.get(filedKey);
		if (qParam.getOrgType() != OrgType.ENTITY && qParam.isShowOrg()) {
			orgField.setHyperlink(true);
			orgField.setFreeze(true);
			orgField.setHide(false);
		} else {
			orgField.setHide(true);
		}
	}

	/**
	 * Debit columns are added before credit columns, so the group's children always run in that
	 * order.
	 */
	protected ReportColumnGroup getColumnGroup(ReportColumnGroup group, String prefix) {
		helper(prefix,group,DEBIT);
		helper(prefix,group,CREDIT);
		return group;
	}
	/**
	 * Column keys are prefix + infix + suffix, so prefix "p" gives "pdebitqty", "pdebitlocal" and
	 * so on. Within each side the order is quantity, price, foreign, local, then report currency.
	 * The local caption says "local currency" only when foreign amounts are shown next to it, and
	 * a plain "amount" otherwise.
	 */
	private void helper(String prefix, ReportColumnGroup group,String infix) {
		String localName;
		if(infix.equals(DEBIT)) {
			localName=getN_DEBIT();
		}else {
			localName=getN_CREDIT();
		}
		if (showQty) {
			ReportColumn qty = createColumn(new LocaleString(localName+getN_QTY()), prefix + infix + QTY, QTY);
			group.getChildren().add(qty);
		}

		if (showPrice) {
			ReportColumn price = createColumn(new LocaleString(localName+getN_PRICE()), prefix + infix + PRICE, PRICE, showFor);
			group.getChildren().add(price);
		}

		if (showFor) {
			ReportColumn debitFor = createColumn(new LocaleString(localName+getN_FOR()), prefix + infix + FOR, "amount");
			group.getChildren().add(debitFor);
		}
		ReportColumn debitLocal = createColumn(showFor ? new LocaleString(localName+getN_LOCAL()) : new LocaleString(localName+getN_AMT()), prefix+infix+LOCAL, "amount");
		group.getChildren().add(debitLocal);
	
		if(showRpt) {
			ReportColumn debitRpt = createColumn(new LocaleString(localName + getN_RPT()), prefix + infix + RPT, "amount");
			group.getChildren().add(debitRpt);
		}
	}
	
	/**
	 * Amount columns get their currency from the key suffix; for example, "pcreditrpt" binds to
	 * currencyrptid. A key with none of the three suffixes gets no currency field. Price columns
	 * use the foreign currency when showFor is true and the local currency otherwise.
	 */
	public static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType, boolean showFor) {
		ReportColumn column = new ReportColumn();
		column.setCaption(caption);
		column.setFieldKey(fieldKey);
		column.setFieldType(fieldType);
		if ("amount".equals(fieldType)) {
			if (fieldKey.endsWith(LOCAL)) {
				column.setCurrencyField(ReportHelper.CUR_LOCAL);
			} else if (fieldKey.endsWith(RPT)) {
				column.setCurrencyField(ReportHelper.CUR_RPT);
			} else if (fieldKey.endsWith(FOR)) {
				column.setCurrencyField(ReportHelper.CUR_FOR);
			}
		} else if (QTY.equals(fieldType)) {
			column.setMeasureUnitField(MEASURE_UNIT);
		} else if (PRICE.equals(fieldType)) {
			if (showFor) {
				column.setCurrencyField(ReportHelper.CUR_FOR);
			} else {
				column.setCurrencyField(ReportHelper.CUR_LOCAL);
			}
		}
		return column;
	}

	/**
	 * Defaults showFor to true, so a price column built through this overload binds to the foreign
	 * currency.
	 */
	public static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType) {
		return createColumn(caption, fieldKey, fieldType,true);
	}

	/**
	 * Produces one (caption, "entityId,displayProps") pair for each assist filter entry, and
	 * buildAssColumn consumes these pairs. If the value type is neither base data nor assist data,
	 * the entity id stays empty, for example ",name".
	 */
	public static List<Tuple<String,String>> buildAssTypenameList(ReportQueryParam reportQueryParam) {
		Collection<FlexUtils.AssistFilterEntry> assistFilterEntries = FlexUtils.buildAssistFilterInfo(reportQueryParam);
		List<Tuple<String, String>>  assTypenameList = assistFilterEntries.stream().map(entry -> {
			String assistEntityId = "";
			FlexProperty flexProperty = entry.getFlexProperty();
			switch (AssistValueType.getTypeEnum(flexProperty.getValueType())) {
			case baseData:
				assistEntityId = flexProperty.getValueSource();
				break;
			case assistData:
				assistEntityId = "bos_assistantdata_detail";
				break;
			default:
				break;
			}
			String name = flexProperty.getName().getLocaleValue();
			if(StringUtils.isNotEmpty(flexProperty.getDisplayProp())){
				// The display mode is read from disp.dispprop in the property's JSON. "1" gives
				// number, "4" gives longnumber, "3" gives name plus number, "5" gives fullname,
				// and any other value gives name.
				String dispProp = JSONObject.parseObject(flexProperty.getDisplayProp()).getJSONObject("disp").getString("dispprop");
				switch(dispProp){
					case "1":
						return new Tuple<>(name, assistEntityId + ",number");
					case "4":
						return new Tuple<>(name, assistEntityId + ",longnumber");
					case "3":
						return new Tuple<>(name, assistEntityId + ",name,number");
					case "5":
						return new Tuple<>(name, assistEntityId + ",fullname");
					default: //其他值显示名称
						return new Tuple<>(name, assistEntityId + ",name");
				}
			}
			return new Tuple<>(name, assistEntityId + ",name");
		}).collect(Collectors.toList());
		return assTypenameList;
	}

	/**
	 * Dimension i uses the key "assval" when i is 0 and "assval"+i after that; for example, i=2
	 * gives "assval2" and "assvalname2".
	 */
	public static List<AbstractReportColumn> buildAssColumn(List<Tuple<String, String>> assTypeNames, String treeAlias) {
		List<AbstractReportColumn> list = new ArrayList<>(16);
		for (int i = 0; i < assTypeNames.size(); i++) {
			String assVal = i == 0 ? "assval" : "assval" + i;
			String assValName = i == 0 ? "assvalname" : "assvalname" + i;
			String entityId = assTypeNames.get(i).item2;
			String columnCaption = assTypeNames.get(i).item1;
			// For example, "bd_x,name,number" splits into 3 parts. The 3-part case emits two
			// columns: a number column captioned "<caption> code", then a name-property column.
			String[] splitArray = entityId.split(",");
			// An empty entity id yields a plain, frozen text column with no entity binding.
			if (StringUtils.isNotEmpty(splitArray[0])) {
				String columnType = ("bos_assistantdata_detail").equals(splitArray[0]) ? "assistant" : "basedata";
				ReportColumn column;
				switch (splitArray.length){
					case 2:
						column = ReportHelper.createColumn(new LocaleString(columnCaption), assVal, columnType);
						column.setEntityId(splitArray[0]);
						column.setDisplayProp(splitArray[1]);
						break;
					case 3:
						column = ReportHelper.createColumn(new LocaleString(String.format(ResManager.loadKDString("%s编码", "AssistBalHelper_11", "fi-gl-report", 
								new Object[0]), columnCaption)), assVal, columnType);
						column.setEntityId(splitArray[0]);
						column.setDisplayProp("number");
						column.setFreeze(true);
						if (assVal.equals(treeAlias) && treeAlias != null) {
							column.setHide(true);
						}
						list.add(column);
						column = ReportColumn.createBaseDataPropColumn(assValName, assVal, "name");
						column.setCaption(new LocaleString(assTypeNames.get(i).item1));
						break;
					default:
						column = ReportHelper.createColumn(new LocaleString(columnCaption), assVal, columnType);
						column.setEntityId(splitArray[0]);
						column.setDisplayProp("name");
				}
				column.setFreeze(true);
				// The column matching treeAlias is hidden, because the tree display presumably
				// shows that value; in the 3-part case both the number and the name columns end up
				// hidden.
				if (assVal.equals(treeAlias)) {
					column.setHide(true);
				}
				list.add(column);
			} else {
				ReportColumn column = ReportHelper.createColumn(new LocaleString(columnCaption), assVal, "text");
				column.setFreeze(true);
				list.add(column);
			}
		}
		return list;
	}

}
