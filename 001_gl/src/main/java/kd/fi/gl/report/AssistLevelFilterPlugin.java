/*
 * Extends the text filter plugin for assist-dimension report filters with per-row show type, level
 * and group-standard controls. Each row of entryentity names an assist type in fieldname.
 * propertyChanged reacts to edits of fieldname and showtype, resolves the row's entity through
 * getEntityId, and enables or shows showtype, textinput, groupstandard and asstlevel through
 * setVisibleAssistEntry. getEntityType and getEntityId rebind the groupstandard basedata property
 * to the entity id plus "groupstandard" when the entity is in the inherited grpEntity set.
 * beforeQuery serialises the first row asking for a hierarchical display into the query's custom
 * parameters, and loadOtherEntryFilter rebuilds rows either once from the report query's flex
 * filters or from a saved scheme.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.AssistShowType;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.vo.AssistTreeStyleVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 核算维度过滤插件
 *
 */
public class AssistLevelFilterPlugin extends AssistTxtFilterPlugin {

	/**
	 * Key under which beforeQuery stores the serialized AssistTreeStyleVO in the query's custom
	 * parameters; an empty string is stored when no row qualifies.
	 */
	private static final String CACHE_KEY = "AssistRptTxtFilterPlugin_param";
	private static Log logger = LogFactory.getLog(AssistLevelFilterPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// The asstlevel column starts disabled; setVisibleAssistEntry enables it again only on
		// rows whose showtype is "3".
		getView().setEnable(false, "asstlevel");
	}

	@Override
	public void setTreeReportList(TreeReportListEvent event) {
		String formId = getView().getFormShowParameter().getFormId();
		// The parent's tree list setup runs only for the gl_rpt_assistbalance form; other reports
		// using this plugin get no tree list from here.
		if("gl_rpt_assistbalance".equals(formId)) {
			super.setTreeReportList(event);
		}
	}

	@Override
	protected void setVisibleAssistEntry() {
		super.setVisibleAssistEntry();
		IDataModel model = getModel();
		IFormView view = getView();
		int size = model.getEntryRowCount("entryentity");
		// These flags record whether at least one row needs groupstandard or asstlevel, and they
		// decide the column visibility after the loop.
		boolean isMulTree = false;
		boolean isLevel = false;
		for(int i = 0; i < size; i++) {
			DynamicObject fieldNameDyn = (DynamicObject)model.getValue("fieldname", i);
			if (fieldNameDyn == null) {
				// A row without an assist type has both extra columns locked.
				view.setEnable(false, i, "groupstandard", "asstlevel");
				continue;
			}
			boolean isBase = "1".equals(fieldNameDyn.getString("valuetype"));
			if (isBase) {//基础资料
				// valuesource is read without a null check, so a basedata type here is assumed to
				// carry a value source.
				DynamicObject valueSource = fieldNameDyn.getDynamicObject("valuesource");
				String sourceNumber = valueSource.getString("number");
				if (grpEntity.contains(sourceNumber)) {
					isMulTree = true;
					view.setEnable(true, i, "groupstandard");//多树枝结构
				}
			}
			if ("3".equals(model.getValue("showtype", i))) {
				isLevel = true;
				view.setEnable(true, i, "asstlevel");
			}
			else {
				// A row whose showtype is not "3" has its level reset to 0, so a stale level does
				// not outlive a show-type change.
				model.setValue("asstlevel", 0, i);
				view.setEnable(false, i, "asstlevel");
			}
		}

		view.setVisible(isMulTree, "groupstandard");
		view.setVisible(isLevel, "asstlevel");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = getModel();
		IReportView view = getView();
		// Only the first change in the set is handled, and its row index identifies the edited
		// entry row.
		ChangeData data = e.getChangeSet()[0];
		String propertyName = e.getProperty().getName();
		Object newValue = data.getNewValue();
		int seq = data.getRowIndex();
		switch (propertyName) {
			case "fieldname":
				// A new assist type invalidates the values picked or the text typed for the
				// previous type.
				model.setValue("value", null, seq);
				model.setValue("textinput", null, seq);
				if (newValue == null) {
					model.setValue("groupstandard", null, seq);
					model.setValue("showtype", "1", seq);
					model.setValue("asstlevel", 0, seq);
					// This call has no row index, so these columns are disabled on every row, not
					// only on seq.
					view.setEnable(false, "asstlevel", "textinput", "showtype");
				} else {
					model.setValue("groupstandard", null, seq);
					// For group entities, getEntityId also writes the default group standard into
					// the row, which overrides the null set just above.
					String entityId = this.getEntityId(seq);
					// Free text is enabled only when no entity could be resolved: the value type
					// is neither basedata nor assist data, or the value source has no id.
					view.setEnable(entityId == null, seq, "textinput");//文本输入框
					if (isGroupOrTreeEntity(entityId))	// 树枝结构资料
						view.setEnable(true, seq, "showtype");
					else
					{
						model.setValue("showtype", "1", seq);//默认值
						view.setEnable(false, seq, "showtype");//强制
					}
					setVisibleAssistEntry();

				}
				break;
			case "showtype":
				// Choosing "2" or "3" on one row sets every other row back to "1", so
				// getAssistTreeStyleInfo finds that row without competition from others.
				if ("2".equals(newValue) || "3".equals(newValue)){
					clearAsstLevel(seq);
				}
				setVisibleAssistEntry();
				break;
		}
	}

	/**
	 * It changes showtype, not asstlevel: every row except indexRow is set to "1".
	 */
	private void clearAsstLevel(int indexRow) {
		IDataModel model = getModel();

		int count = model.getEntryRowCount("entryentity");
		for (int i = 0; i < count; i++) {
			if(indexRow != i) {
				model.setValue("showtype", "1", i);
			}

		}
	}

	//指定实体即使没有额外字段（level, isleaf, parent），也认为是树枝结构
	private static final List<String> specialEntity = new ArrayList<>(2);

	static {
		specialEntity.add("bos_org");
		specialEntity.add("bos_adminorg");
	}

	//树枝结构资料
	private boolean isGroupOrTreeEntity(String entityId) {
		// Checks run in this order: null means text input, then the group entity set, then the two
		// special entities, and last a metadata lookup, which is the only check that loads entity
		// metadata.
		if(entityId == null)	// 文本输入框属性
			return false;
		// 组别资料作为特殊树枝结构资料
		if(grpEntity.contains(entityId))
			return true;
		if (specialEntity.contains(entityId))
			return true;
		return isTreeEntity(entityId);
	}

	private boolean isTreeEntity(String entityId) {
		// An entity counts as a tree only when its main type has parent, isleaf and level
		// properties, and each of them has a non-blank alias.
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		DynamicProperty parent = mainEntityType.getProperty("parent");
		DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
		DynamicProperty level = mainEntityType.getProperty("level");
		return isExist(parent) && isExist(isleaf) && isExist(level);
	}

	private boolean isExist(DynamicProperty property) {
		return property != null && !StringUtils.isBlank(property.getAlias());
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		MainEntityType type;
		try {
			// The first time, a clone of the original type is modified; if an earlier handler has
			// already set a new type, that type is reused, so each handler's changes build on the
			// same object.
			type = e.getNewEntityType() == null ? (MainEntityType)e.getOriginalEntityType().clone() : e.getNewEntityType();
		} catch (CloneNotSupportedException ex) {
			logger.error(ex.getMessage(), ex);
			throw new KDBizException(ex, BosErrorCode.systemError, new Object[0]);
		}
		EntryProp entry = (EntryProp)type.getProperty("entryentity");
		IDataModel model = getModel();
		// Only the focused row's assist type decides the groupstandard binding.
		int rowIndex = model.getEntryCurrentRowIndex("entryentity");
		DynamicObject fieldNameDyn = (DynamicObject)model.getValue("fieldname", rowIndex);
		if (fieldNameDyn == null) {
			// Returning here skips setNewEntityType, so a freshly cloned type is dropped and the
			// previous type stays in effect.
			return;
		}
		String valuetype = fieldNameDyn.getString("valuetype");
		if ("1".equals(valuetype)) {//基础资料
			DynamicObject valuesource = fieldNameDyn.getDynamicObject("valuesource");
			String entityNumber = valuesource.getString("id");
			if (grpEntity.contains(entityNumber)) {//组别
				// The group-standard entity is named by appending "groupstandard" to the group
				// entity's id.
				String formId = entityNumber + "groupstandard";
				BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty("groupstandard");
				prop.setBaseEntityId(formId);
				prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
			}
		}
		e.setNewEntityType(type);
	}

	private String getEntityId(int index) {
		// Besides returning the entity id, this rebinds the groupstandard property on the live
		// model type and writes a default group standard into the row.
		MainEntityType type = (MainEntityType)getModel().getDataEntityType();
		EntryProp entry = (EntryProp)type.getProperty("entryentity");
		IDataModel model = getModel();
		DynamicObject fieldNameDyn = (DynamicObject)model.getValue("fieldname", index);
		if (fieldNameDyn == null) {
			return null;
		}
		String valuetype = fieldNameDyn.getString("valuetype");
		String entityNumber = null;
		if (AssistValueType.isBaseData(valuetype)) {//基础资料
			DynamicObject valuesource = fieldNameDyn.getDynamicObject("valuesource");
			entityNumber = valuesource.getString("id");
			if (grpEntity.contains(entityNumber)) {//组别
				String formId = entityNumber + "groupstandard";
				BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty("groupstandard");
				prop.setBaseEntityId(formId);
				prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
				// The default is the record with ispreset '1' and status 'C'; if there is none,
				// the row gets 0.
				QFilter fispreset = new QFilter("ispreset", "=", Character.valueOf('1'));
				QFilter fstatus = new QFilter("status", "=", Character.valueOf('C'));
				DynamicObject defaultSet = QueryServiceHelper.queryOne(formId, "id", new QFilter[] {fispreset, fstatus});
				long defaultId = defaultSet == null ? 0L : defaultSet.getLong("id");
				model.setValue("groupstandard", defaultId, index);
			}
		}
		else if(AssistValueType.isAssistData(valuetype)) {
			// Assist data types all resolve to bos_assistantdata_detail; any other value type
			// returns null, which propertyChanged treats as text input.
			entityNumber = "bos_assistantdata_detail";
		}
		return entityNumber;
	}

	@Override
	protected String[] getFields() {
		// Extra entry fields copied from a saved scheme in the second branch of
		// loadOtherEntryFilter; groupstandard is handled separately there.
		return new String[] {"groupstandard", "showtype", "asstlevel", "textinput" };
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		Optional<AssistTreeStyleVO> styleVO = getAssistTreeStyleInfo();
		Map<String, Object> customParam = queryParam.getCustomParam();
		customParam.put(CACHE_KEY, styleVO.isPresent() ? SerializationUtils.toJsonString(styleVO.get()) : "");
	}

	/**
	 * 获取核算维度展示样式
	 * @return AssistTreeStyleVO
	 */
	public Optional<AssistTreeStyleVO> getAssistTreeStyleInfo() {
		IDataModel model = getModel();
		int count = model.getEntryRowCount("entryentity");
		for (int i = 0; i < count; i++) {
			// Integer.parseInt requires every row's showtype to hold a numeric string.
			final AssistShowType showType = AssistShowType.valueOf(Integer.parseInt((String) model.getValue("showtype", i)));
			final int assistLevel = (int) model.getValue("asstlevel", i);
			// A row qualifies when it follows levels, or when it asks for a specific level other
			// than 0: SpecificLevel with asstlevel 2 qualifies, with 0 it does not.
			boolean isShowUp = showType == AssistShowType.FollowLevel || (showType == AssistShowType.SpecificLevel && assistLevel != 0);
			if (isShowUp) {
				String entityId;
				DynamicObject assisType = (DynamicObject) model.getValue("fieldname", i);
				if (assisType != null) {
					String valuetype = assisType.getString("valuetype");

					if (AssistValueType.isBaseData(valuetype)) {//基础资料
						DynamicObject valuesource = assisType.getDynamicObject("valuesource");
						// A row whose type lacks its source is skipped, and the search goes on to
						// the next row.
						if (valuesource == null) {
							continue;
						}
						entityId = valuesource.getString("id");
					} else if (AssistValueType.isAssistData(valuetype)) { // 辅助资料
						DynamicObject valuesource = assisType.getDynamicObject("assistanttype");
						if (valuesource == null) {
							continue;
						}
						entityId = "bos_assistantdata_detail";
					} else {
						continue;
					}
					AssistTreeStyleVO styleVO = new AssistTreeStyleVO();
					if (grpEntity.contains(entityId)) {
						Long value = (Long) model.getValue("groupstandard_id", i);
						// For group entities a group standard is required: an id of 0 means none
						// was chosen, and the row is skipped.
						if (value == 0l) {
							continue;
						}
						styleVO.setCategory(value);
					}
					styleVO.setShowType(showType.getValue());
					styleVO.setEntityId(entityId);
					styleVO.setAssistProp(assisType.getString("flexfield"));
					styleVO.setSpecificLevel(assistLevel);
					// Only the first qualifying row is returned; any later rows are ignored.
					return Optional.of(styleVO);
				}
			}
		}
		return Optional.empty();
	}

	@Override
	public void loadOtherEntryFilter(DynamicObject scheme) {

		IDataModel model = getModel();
		MainEntityType type = (MainEntityType) model.getDataEntityType();
		EntryProp entryProp = (EntryProp) type.getProperty("entryentity");

		ReportQueryParam queryParam = ((ReportShowParameter) this.getView().getFormShowParameter()).getReportQueryParam();
		String firstHyperQuery = this.getPageCache().get("firstHyperQuery");
		// When a query param exists and the page cache has no firstHyperQuery flag, rows are
		// rebuilt from the query's flex filter items; otherwise they are restored from the scheme.
		if (queryParam != null && !Objects.equals(firstHyperQuery, "true")) {
			FilterInfo filter = queryParam.getFilter();
			List<FilterItemInfo> flexFilterItems = filter.getFlexFilterItems();
			Set<String> flexFields = new HashSet<>(flexFilterItems.size());

			for (FilterItemInfo item : flexFilterItems) {
				String flex = item.getPropName();
				if (StringUtils.isEmpty(flex))
					continue;
				flexFields.add(flex);
			}
			// 核算项目
			final Map<Object, DynamicObject> asstTypeMap = BusinessDataServiceHelper
					.loadFromCache("bd_asstacttype", new QFilter[] {new QFilter("flexfield", "in", flexFields) });
			Map<String, DynamicObject> flexFieldAndAssMap = new HashMap<>(asstTypeMap.size());
			for (DynamicObject assType : asstTypeMap.values()) {
				flexFieldAndAssMap.put(assType.getString("flexfield"), assType);
			}

			// Existing rows are discarded, so the entry mirrors the query filter exactly.
			model.deleteEntryData("entryentity");
			for (FilterItemInfo item : flexFilterItems) {
				String flex = item.getPropName();
				if (StringUtils.isEmpty(flex))
					continue;
				DynamicObject asstType = flexFieldAndAssMap.get(flex);
				// A filter item whose flexfield matches no assist type produces no row.
				if (asstType != null) {
					String entityNumber = null;
					String valueType = asstType.getString("valuetype");
					if (AssistValueType.isAssistData(valueType)) {// "辅助资料"
						entityNumber = "bos_assistantdata_detail";
					} else if (AssistValueType.isBaseData(valueType)) {// "基础资料"
						DynamicObject valueSource = asstType.getDynamicObject("valuesource");
						if (valueSource == null)
							continue;
						entityNumber = valueSource.getString("id");
					}

					int rowIndex = model.createNewEntryRow("entryentity");
					model.setValue("fieldname", asstType.getPkValue(), rowIndex);
					// For entity-backed types, the multi-basedata value field and its inner
					// fbasedataid are bound to that entity before the keys are set; a filter value
					// that is not a Set leaves the row without values.
					if (entityNumber != null) {
						MulBasedataProp prop = (MulBasedataProp) entryProp.getDynamicCollectionItemPropertyType()
								.getProperty("value");
						prop.setBaseEntityId(entityNumber);
						BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties()
								.get("fbasedataid");
						baseProp.setBaseEntityId(entityNumber);
						baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));
						if (item.getValue() instanceof Set) {
							Set<?> pkSet = (Set<?>) item.getValue();
							model.setValue("value", pkSet.toArray(new Object[0]), rowIndex);
						}
					} else {
						// Types with no entity put the raw filter value into textinput.
						model.setValue("textinput", item.getValue(), rowIndex);
					}
				}

			}

			// Setting the flag makes every later load on this page use the scheme branch.
			this.getPageCache().put("firstHyperQuery", "true");
		} else {
			DynamicObjectCollection entryEntity = scheme.getDynamicObjectCollection("entryentity");
			int count = model.getEntryRowCount("entryentity");
			String[] fields = this.getFields();
			// Scheme rows beyond the current entry length are appended, and existing rows past the
			// scheme's size are left untouched.
			for (int i = 0; i < entryEntity.size(); i++) {
				if (i >= count) {
					model.createNewEntryRow("entryentity");
				}
				DynamicObject dyn = entryEntity.get(i);
				for (String field : fields) {
					if (field.equals("groupstandard")) {
						DynamicObject fieldNameDyn = (DynamicObject) model.getValue("fieldname", i);
						DynamicObject valuesource;
						// groupstandard is restored only when the row's assist type is a group
						// entity: the property is bound first, then groupstandard_id is copied
						// from the scheme; otherwise the field is cleared.
						if (fieldNameDyn != null
								&& (valuesource = fieldNameDyn.getDynamicObject("valuesource")) != null
								&& grpEntity.contains(valuesource.getString("id"))) {// 组别
							String formId = valuesource.getString("id") + "groupstandard";
							BasedataProp prop = (BasedataProp) entryProp.getDynamicCollectionItemPropertyType()
									.getProperty("groupstandard");
							prop.setBaseEntityId(formId);
							prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
							Object val = dyn.get(field + "_id");
							model.setValue("groupstandard", val, i);
						} else {
							model.setValue("groupstandard", null, i);
						}

					} else {
						Object val = dyn.get(field);
						model.setValue(field, val, i);
					}
				}

			}
		}

	}
}
