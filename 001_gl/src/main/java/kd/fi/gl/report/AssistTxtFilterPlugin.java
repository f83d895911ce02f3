/*
 * Filter form plugin for assist-accounting entries whose values are either picked base data or
 * typed text. Each entry row enables the textinput column when its assist type has valuetype 3 and
 * the value column otherwise. The textinput column is shown only when some row needs it. This is
 * recomputed after new data, after the remove button and after a fieldname change. Typed text
 * becomes filter values and is saved with the entry's other fields, and report hyperlink
 * parameters rebuild the entry once per page.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AssistTxtFilterPlugin extends AssistRptFilterPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Both columns start disabled for the whole form; setVisibleAssistEntry then enables the
		// right one on each row.
		getView().setEnable(false, "value", "textinput");
		setVisibleAssistEntry();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "removebtn":
			setVisibleAssistEntry();
			break;
		}
	}

	@Override
	protected String[] getAssistValueType() {
		// Value types 1, 2 and 3 are offered; below, 1 is base data and 2 is custom data, while
		// type 3 rows take typed text.
		return new String[] { "1", "2", "3" };
	}

	@Override
	protected void setAssistTxtValue(IDataModel model, int rowIndex, FilterItemInfo item) {
		// Null or whitespace-only text gives an empty set; otherwise the trimmed text is the
		// single filter value, so "  A01 " gives {"A01"}.
		String value = (String) model.getValue("textinput", rowIndex);
		if (value == null || StringUtils.isEmpty(value.trim())) {
			item.setValue(new HashSet<Object>(0));
			return;
		}
		Set<Object> idList = new HashSet<Object>();
		idList.add(value.trim());
		item.setValue(idList);
	}

	protected void setVisibleAssistEntry() {
		IDataModel model = getModel();
		IFormView view = getView();
		int size = model.getEntryRowCount("entryentity");
		// Rows with no assist type get both columns disabled and do not count towards the column's
		// visibility.
		boolean hasMal = false;
		for (int i = 0; i < size; i++) {
			DynamicObject fieldNameDyn = (DynamicObject) model.getValue("fieldname", i);
			if (fieldNameDyn == null) {
				view.setEnable(false, i, "value", "textinput");
				continue;
			}
			boolean isMal = "3".equals(fieldNameDyn.getString("valuetype"));
			if (isMal)
				hasMal = true;

			view.setEnable(isMal, i, "textinput");
			view.setEnable(!isMal, i, "value");
		}

		view.setVisible(hasMal, "textinput");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = getModel();
		String propertyName = e.getProperty().getName();
		switch (propertyName) {
		case "fieldname":
			// Text typed for the previous assist type is cleared on the first changed row before
			// the columns are recomputed.
			model.setValue("textinput", null, e.getChangeSet()[0].getRowIndex());
			setVisibleAssistEntry();
			break;
		}
	}

	protected String[] getFields() {
		return new String[] { "textinput" };
	}

	@Override
	public void setOtherEntryFilter(FilterInfo filterInfo) {
		// Maps each field from getFields to a list with one value per entry row, in row order and
		// including nulls; two rows give textinput -> [text1, null].
		Map<String, List<Object>> others = new HashMap<String, List<Object>>();
		IDataModel model = this.getModel();
		String[] fields = this.getFields();
		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		for (DynamicObject dyn : entryEntity) {
			for (String field : fields) {
				Object val = dyn.get(field);
				others.computeIfAbsent(field, k -> new ArrayList<>()).add(val);
			}
		}
		filterInfo.setOtherEntryFilter(others);
	}

	@Override
	public void loadOtherEntryFilter(DynamicObject scheme) {
		IDataModel model = this.getModel();
		MainEntityType type = model.getDataEntityType();
		EntryProp entryProp = (EntryProp) type.getProperty("entryentity");
		ReportQueryParam queryParam = ((ReportShowParameter) getView().getFormShowParameter()).getReportQueryParam();
		// This flag stops hyperlink parameters from overwriting the entry again once they have
		// been applied on this page.
		String firstHyperQuery = getPageCache().get("firstHyperQuery");

		// 从报表中点“超级链接”传递的参数，设置过滤条件中的辅助核算字段值
		if (queryParam != null && !Objects.equals(firstHyperQuery, "true")) {
			FilterInfo filter = queryParam.getFilter();
			List<FilterItemInfo> flexFilterItems = filter.getFlexFilterItems();
			Set<String> flexFields = new HashSet<>(flexFilterItems.size());
			for (FilterItemInfo item : flexFilterItems) {
				String flex = item.getPropName();
				if (!StringUtils.isEmpty(flex)) {
					flexFields.add(flex);
				}
			}

			// 获取flexfield的所有辅助核算类型
			Map<Object, DynamicObject> asstTypeMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype",
					new QFilter[] { new QFilter("flexfield", "in", flexFields) });
			// Indexed by flexfield so each filter item can find its assist type; items whose field
			// has no assist type get no row below.
			Map<String, DynamicObject> flexFieldAndAssMap = new HashMap<>(asstTypeMap.size());
			for (DynamicObject assType : asstTypeMap.values()) {
				flexFieldAndAssMap.put(assType.getString("flexfield"), assType);
			}

			// 清空后设置
			model.deleteEntryData("entryentity");
			for (FilterItemInfo item : flexFilterItems) {
				String flex = item.getPropName();
				if (kd.bos.util.StringUtils.isEmpty(flex)) {
					continue;
				}

				DynamicObject asstType = flexFieldAndAssMap.get(flex);
				if (asstType != null) {
					String entityNumber = null;
					String valueType = asstType.getString("valuetype");
					if ("2".equals(valueType)) // 自定义类型
					{
						entityNumber = "bos_assistantdata_detail";
					} else if ("1".equals(valueType)) // 基础资料类型
					{
						DynamicObject valueSource = asstType.getDynamicObject("valuesource");
						if (valueSource == null) {
							// A base data type with no value source gets no row.
							continue;
						}

						entityNumber = valueSource.getString("id");
					}

					int rowIndex = model.createNewEntryRow("entryentity");
					model.setValue("fieldname", asstType.getPkValue(), rowIndex);
					// Types other than 1 and 2 leave entityNumber null and receive the item value
					// as text.
					if (entityNumber != null) {
						MulBasedataProp prop = (MulBasedataProp) entryProp.getDynamicCollectionItemPropertyType()
								.getProperty("value");
						// The base entity is set on the entry type's value property rather than on
						// a row, so it is repointed before each row's ids are assigned.
						prop.setBaseEntityId(entityNumber);
						BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
						baseProp.setBaseEntityId(entityNumber);
						baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));

						// Only a Set value is copied into the multi-select; a value of any other
						// shape leaves the row's selection empty.
						if (item.getValue() instanceof Set) {
							Set<?> pkSet = (Set<?>) item.getValue();
							model.setValue("value", pkSet.toArray(new Object[0]), rowIndex);
						}
					} else {
						model.setValue("textinput", item.getValue(), rowIndex);
					}
				}
			}

			getPageCache().put("firstHyperQuery", "true");
		}
	}

}
