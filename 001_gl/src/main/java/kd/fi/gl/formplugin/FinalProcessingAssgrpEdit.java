/*
 * Edits the dimension rows of one accounting-assistant group, keyed by org and row id, and hands
 * the result back to the form that opened it. On creation it reads the custom params and caches
 * the account's allowed flexfield set in the page cache. It then fills the entry either from a
 * serialized object passed as "value" or by loading the stored record, adds empty rows for allowed
 * dimensions still missing, and disables value cells using "notIncludeFlexField". The cached set
 * is shared by the dimension F7 filter and the default-row step, so it must be written before
 * either runs. setVALUEProp points the value column at the row dimension's base-data entity, both
 * while loading rows and in getEntityType. Pressing OK returns the data plus a readable expression
 * and closes the view.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;

/**
 * 辅助核算维度值维护界面插件
 */
public class FinalProcessingAssgrpEdit extends AbstractBillPlugIn implements ClickListener {

	private static final String org = "org";
	private static final String assgrpRow = "assgrprow";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String FIELD_NAME = "fieldname";
	private static final String VALUE = "value";
	/**
	 * Entity queried in intialAssist to turn the missing flexfields into dimension ids for default
	 * rows.
	 */
	private static final String asstEntry = "bd_asstacttype";
	private static final String btnOk = "okbtn";
	/**
	 * Names the same entry as ENTRY_ENTITY; both keys are used for the one entry.
	 */
	private static final String entryKey = "entryentity";

	@Override
    public void registerListener(EventObject eventObject) {
		// Clicks on the OK button reach click(), which calls returnToData.
		this.addClickListeners(btnOk);
		//核算维度选择：排除已选维度，且只能选科目挂的核算维度
		BasedataEdit acc = (BasedataEdit) this.getControl(FIELD_NAME);
		// Dimension F7 excludes value type 3 and dimensions already picked on any row. When the
		// page cache holds the account set, it also allows only flexfields in that set.
		acc.addBeforeF7SelectListener(e->{
			List<QFilter> qFilters = new ArrayList<QFilter>();
			List<String> ffList = new ArrayList<String>();
			DynamicObjectCollection dync = this.getModel().getEntryEntity(entryKey);
			for (DynamicObject dyn : dync) {
				DynamicObject fieldname = dyn.getDynamicObject(FIELD_NAME);
				if(fieldname != null){
					String flexfield = fieldname.getString("flexfield");
					ffList.add(flexfield);
				}
			}
			QFilter f = new QFilter("valuetype","!=","3");//排除值类型为3的核算维度
			qFilters.add(f);
			f = new QFilter("flexfield","not in",ffList);//设置不能选择已分录选择的值
			qFilters.add(f);
			// Written by cacheAccountFlexField in afterCreateNewData; when absent, no account
			// restriction is added.
			String flexStr = this.getPageCache().get("flexfield");//缓存项
			if(flexStr != null){
				Set<String> flexSet = (Set<String>) GLUtil.fromSerializedString(flexStr);
				QFilter fflex = new QFilter("flexfield","in",flexSet);//设置可选择的辅助核算
				qFilters.add(fflex);
			}

			ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
			ListFilterParameter filterParam = showParam.getListFilterParameter();
			filterParam.setQFilters(qFilters);
		});

		//选择辅助核算
		BasedataEdit ass = (BasedataEdit) this.getControl(VALUE);
		// The value column's F7 is handled by a separate listener.
		ass.addBeforeF7SelectListener(new FlexBasedataBeforeF7SelectListener());
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customValue = formShowParameter.getCustomParams();
		// Without custom params nothing is initialized and the flexfield cache stays unset, so the
		// dimension F7 is not limited to the account.
		if (customValue == null) {
			return;
		}
		//缓存科目的核算维度,用于显示表体核算维度的下拉字段
		this.cacheAccountFlexField();

        IDataModel model = this.getModel();
		Object orgVal = customValue.get("orgId");
		Object assgrpRowVal = customValue.get("accountRowId");
        // Both branches start from these values; the load branch overwrites them with the stored
        // ones.
        model.setValue(org, orgVal);
        model.setValue(assgrpRow, assgrpRowVal);
        //焦点行数据从标准账簿辅助账页加过来, 否则需要从数据库根据焦点数据行查询
		if(customValue.get(VALUE) != null){
			  // 转换成dynamicObject
			MainEntityType mainEntityType = (MainEntityType) model.getDataEntityType();
			// The passed string is parsed against this form's own main entity type.
			final DynamicObject dynamicObject = GlFormUtil.fromDynamicString((String) customValue.get(VALUE),
                mainEntityType);
			DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection("entryentity");
			//删除之前的维度分录行数据
			if(coll != null && coll.size() > 0){
				// Existing rows are only cleared when the passed data has rows to replace them.
				model.getEntryEntity("entryentity").clear();
			}
			setEntry(coll);
		}else{
			Object queryParam = customValue.get("donotquery");
			// The stored record is queried unless "donotquery" parses as true
			// (Boolean.parseBoolean ignores case). If no record matches, the entry stays as
			// created.
			if (queryParam == null || !Boolean.parseBoolean(queryParam.toString())) {
				// orgVal must be a numeric string; null or non-numeric input makes this throw.
				QFilter filter2 = new QFilter(org, "=", Long.parseLong(orgVal.toString()));
				QFilter filter3 = new QFilter(assgrpRow, "=", assgrpRowVal.toString());
				QFilter[] filters = new QFilter[] { filter2, filter3 };
				// Loads from the entity with this form's id, reading only the fields needed to
				// rebuild the entry.
				DynamicObject assgrpDyn = BusinessDataServiceHelper.loadSingle(formShowParameter.getFormId(),
						"org,assgrprow,entryentity.fieldname,entryentity.value", filters);
				if (assgrpDyn != null) {
					// The org base-data id is read through its "org_id" field.
					long orgId = assgrpDyn.getLong("org_id");
					String rowIdVal = assgrpDyn.getString(assgrpRow);

					model.setValue(org, orgId);
					model.setValue(assgrpRow, rowIdVal);
					DynamicObjectCollection coll = assgrpDyn.getDynamicObjectCollection("entryentity");
					if (coll != null && coll.size() > 0) {
						model.getEntryEntity("entryentity").clear();
					}
					setEntry(coll);
				}
			}
		}
		//设置缺省的核算维度行
		this.intialAssist();
		//设置核算维度选择控制
		this.initailAssgrpEnable(customValue,model);

	}

	/**
	 * 设置控制核算维度是否可编辑
	 * @param customValue	传参数
	 * @param model			模型
	 */
	private void initailAssgrpEnable(Map<String,Object> customValue,IDataModel model){
		//是否不包含的核算维度不允许编辑
		JSONArray notIncludeFlexField = (JSONArray) customValue.get("notIncludeFlexField");
		// With no list given, every value cell stays editable.
		if(notIncludeFlexField == null || notIncludeFlexField.isEmpty()){
			return;
		}

		DynamicObjectCollection coll = model.getEntryEntity("entryentity");
		for (DynamicObject row : coll) {
			DynamicObject fieldname = row.getDynamicObject(FIELD_NAME);
			if(fieldname != null){
				String flexfield = fieldname.getString("flexfield");
				// Rows whose dimension is in the list stay editable and all others are disabled.
				// seq is 1-based and the view row index is 0-based, hence the -1. Rows without a
				// dimension are left untouched.
				if(!notIncludeFlexField.contains(flexfield)){
					//不包含，禁用
					this.getView().setEnable(false, row.getInt("seq")-1, VALUE);
				}
			}
		}
	}

	/**
	 * 初始化维度核算分录行，指定了有些字段，没有值的初始化
	 */
	private void intialAssist(){
		//获取科目对应的核算维度
		String flexStr = this.getPageCache().get("flexfield");
		// Without the cached account set no default rows are added.
		if(flexStr == null)
			return;
		Set<String> flexSet = (Set<String>) GLUtil.fromSerializedString(flexStr);
		IDataModel model = this.getModel();
		//获取已分录选择的核算维度
		Set<String> selFlexSet = new HashSet<String>();
		DynamicObjectCollection coll = model.getEntryEntity("entryentity");
		for (DynamicObject row : coll) {
			DynamicObject fieldname = row.getDynamicObject(FIELD_NAME);
			if(fieldname != null){
				String flexfield = fieldname.getString("flexfield");
				selFlexSet.add(flexfield);
			}
		}
		if(flexSet != null && flexSet.size() > 0){
			// What remains is the account's dimensions not yet in the entry. For example, account
			// {A,B,C} with B already present leaves A and C. The set is freshly deserialized, so
			// the cache is not changed.
			flexSet.removeAll(selFlexSet);
			List<Long> asstIds = new ArrayList<>();
			if(flexSet.size() < 1)
				return;
			QFilter f = new QFilter("flexfield", "in", flexSet);
			//查询辅助核算
			try (DataSet asstSet = QueryServiceHelper.queryDataSet("intialAssist", (String) asstEntry, "id",
					new QFilter[] { f }, null)) {
				// The DataSet is closed by try-with-resources once the ids are collected.
				for (Row row : asstSet) {
					asstIds.add(row.getLong("id"));
				}
			}
			if(asstIds.size() > 0){
				int idIndex = 0;
				// One new row is created per dimension id and filled in the order of the returned
				// row indexes. Id order follows the query, not the account's order.
				int[] newEntryRows = model.batchCreateNewEntryRow(entryKey, asstIds.size());
				for (int rowIndex : newEntryRows) {
					model.setValue(FIELD_NAME, asstIds.get(idIndex), rowIndex);
					idIndex++;
				}
			}

		}
	}

	/**
	 * 缓存前端传来的科目对应的核算维度
	 */
	private void cacheAccountFlexField(){
		Map<String, Object> customValue = this.getView().getFormShowParameter().getCustomParams();
		String accountId = (String) customValue.get("accountId");
		// accountId must be a String custom param that parses as a long, or this throws.
		Set<String> flexfieldSet = getAssistByAcc(Long.parseLong(accountId));
		// Stored serialized so the F7 filter and intialAssist can rebuild the same set later in
		// the page.
		this.getPageCache().put("flexfield", GLUtil.toSerializedString(flexfieldSet));
		
	}

    /**
     * Reads the account's check-item entries. The LinkedHashSet drops duplicate flexfields and
     * keeps query order. Value type 3 is left out, matching the F7 filter.
     */
    private Set<String> getAssistByAcc(long accId) {
        Set<String> result = new LinkedHashSet<>();
        QFilter accFilter = new QFilter("id", "=", accId);
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview",
                "checkitementry.asstactitem.flexfield flexfield, checkitementry.asstactitem.valuetype valuetype",
                new QFilter[] { accFilter });
        for (DynamicObject col : cols) {
            // 排除值类型为3的核算维度
            if (!("3".equals(col.getString("valuetype")))) {
                result.add(col.getString("flexfield"));
            }
        }

        return result;
    }

    /**
     * Creates one row per source row, then copies the dimension id and value ids for each row
     * whose dimension resolves to a value entity. Filled rows are packed from the front because
     * index only advances on them. Unresolved rows are counted, and that many rows are removed
     * from the end of the new block. Example: three source rows with the middle one unresolved
     * fill the first two new rows, and the last new row is deleted.
     */
    private void setEntry(final DynamicObjectCollection collection) {
		final IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount(entryKey);
		for (int i = 0; i < entryRowCount; i++) {
			model.deleteEntryRow(entryKey, i);
		}
        final MainEntityType type = (MainEntityType) model.getDataEntityType();
		if (collection != null && collection.size() > 0) {
			int[] indexs = model.batchCreateNewEntryRow(entryKey, collection.size());
			Iterator<DynamicObject> iterator = collection.iterator();
			boolean isNotTxt;
			int index = 0;
			int delRows = 0;
			while (iterator.hasNext()) {
				DynamicObject row = (DynamicObject) iterator.next();
				// Runs before VALUE is set so the value column targets the entity of this row's
				// dimension.
				isNotTxt = setVALUEProp(row.getDynamicObject(FIELD_NAME), type);
				if(isNotTxt){
					model.setValue(FIELD_NAME, row.getLong("fieldname_id"), indexs[index]);
					DynamicObjectCollection collVal = row.getDynamicObjectCollection(VALUE);
				    List<Long> ids = new ArrayList<Long>();
					for (DynamicObject valDyn : collVal) {
						// "fbasedataid_id" holds the base-data id of each multi-select value item.
						long id = valDyn.getLong("fbasedataid_id");
						ids.add(id);
					}
					// index advances only here, so skipped rows leave no gaps among the filled
					// rows.
					model.setValue(VALUE,ids.toArray(new Long[0]), indexs[index++]);
				}else{
					++delRows;
					continue;
				}
			}
			if(delRows > 0){
				//倒数删
				for (int i = 1; i <= delRows; i++) {
					// Deletes from the last created index backward so the earlier indexes do not
					// shift.
					model.deleteEntryRow(entryKey, indexs[indexs.length - i]);
				}
			}
		}

	}

	@Override
    public void click(final EventObject evt) {
		final String key = ((Control) evt.getSource()).getKey();
		// Only the OK button is handled.
		if (key.equals(btnOk)) {
			this.returnToData();
		}
	}

	/**
	 * 核算维度集合保存，解析为返回前台的数据对象
	 */
	public void returnToData() {

		final Map<String, Object> para = new HashMap<>();
		final IFormView view = this.getView();

		// Returns the serialized data entity, a readable expression and the row id. It also echoes
		// "type" and "index" from the params so the parent can place the result.
		para.put(VALUE, GlFormUtil.toDynamicObjectJson(this.getModel().getDataEntity(true)));
		para.put("express", this.parseExp());
		final String type = (String) view.getFormShowParameter().getCustomParams().get("type");
		final String index = (String) view.getFormShowParameter().getCustomParams().get("index");
		para.put(assgrpRow, this.getModel().getValue(assgrpRow));
		para.put("type", type);
		para.put("index", index);
		// Data is returned to the parent before the view closes.
		view.returnDataToParent(para);
		view.close();
	}

	
    /**
     * Builds "dim:val1,val2；dim2:val" from the dimension names and value names. Example: Customer
     * with A,B and Dept with X gives "Customer:A,B；Dept:X". Rows without values contribute a
     * single space. Dimensions of value type other than 1 or 2 are skipped.
     */
    private String parseExp() {
        IDataModel model = this.getModel();
        String expression = "";
        DynamicObjectCollection entryCollection = (DynamicObjectCollection) model.getEntryEntity(entryKey);
        for (int i = 0; i < entryCollection.size(); i++) {
            DynamicObject rowDyn = entryCollection.get(i);
            DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, i);
            if (assisType != null) {
                DynamicObject valueSource = null;// 核算项目
                String entityId = null;
                String valuetype = assisType.getString("valuetype");
                // 获取维度值的实体类型
                if ("1".equals(valuetype)) {
                    valueSource = assisType.getDynamicObject("valuesource");
                    entityId = valueSource.getString("id");
                } else if ("2".equals(valuetype)) {
                    valueSource = assisType.getDynamicObject("assistanttype");
                    entityId = "bos_assistantdata_detail";
                }
                if(valueSource != null){
                	String fieldName = rowDyn.getDynamicObject(FIELD_NAME).getLocaleString("name").getLocaleValue();
                	if(expression.isEmpty()){
                		expression = fieldName + ":";
                	}else {
                		expression += "；" + fieldName + ":";
                	}
                    //获取维度值
                	String valName = " ";
                	DynamicObjectCollection collValues = rowDyn.getDynamicObjectCollection(VALUE);
                	if(collValues != null && collValues.size() > 0){
                		List<Long> valIds = new ArrayList<Long>();
                		for (DynamicObject value : collValues) {
              				  long id = value.getLong("fbasedataid_id");
              				  valIds.add(id);
              			}
                		QFilter fQFilter = new QFilter("id", "in", valIds);
                		// One name query runs per row against that dimension's value entity; names
                		// come back in query order.
                		DynamicObjectCollection coll = QueryServiceHelper.query(entityId, "name", new QFilter[] { fQFilter });
                		for (DynamicObject value : coll) {
                			  String name = value.getString("name");
        					  if(valName.trim().isEmpty()){
        						  valName = name;
        					  }else{
        						  valName += "," + name;
        					  }
        				  }
                	}
                	expression += valName;
              }
            }
        }
        return expression;
    }
    
    /**
     * Each time the entity type is requested, the value column is pointed at the focused row's
     * dimension, so its value lookups use the matching base data.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e)
    {

        IDataModel model = this.getModel();
        MainEntityType type = (MainEntityType) model.getDataEntityType();
        int row = model.getEntryCurrentRowIndex(entryKey);
        DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, row);
        setVALUEProp(assisType,type);

    }
	/**
	 * 动态设置维度值的下拉
	 * 参考FlexBasedataBeforeF7SelectListener
	 * @link FlexBasedataBeforeF7SelectListener
	 * @param assisType			核算维度
	 * @param type				单据实体类型
	 * @return 是否设置了维度值的基础资料类型
	 */
    private boolean setVALUEProp(DynamicObject assisType,MainEntityType type){
    	
    	// 找到VALUE列的属性
    	EntryProp entry = (EntryProp) type.getProperty("entryentity");
    	// This property belongs to the entity type object, so a change applies to every row until
    	// the next call sets it again.
    	MulBasedataProp prop = (MulBasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(VALUE);
        if (assisType != null) {
            DynamicObject valueSource = null;// 核算项目
            String entityId = null;
            String valuetype = assisType.getString("valuetype");
            // 基础资料
            if ("1".equals(valuetype)) {
                valueSource = assisType.getDynamicObject("valuesource");
                entityId = valueSource.getString("id");
            } else if ("2".equals(valuetype)) {
                // 维度值是辅助资料
                valueSource = assisType.getDynamicObject("assistanttype");
                // Value type 2 always uses the assistant data detail entity, whatever the
                // assistant type.
                entityId = "bos_assistantdata_detail";
            }
            if (valueSource != null) {
                // The collection property, its inner fbasedataid property and that property's
                // complex type are all switched to the same entity.
                prop.setBaseEntityId(entityId);
                BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
                baseProp.setBaseEntityId(entityId);
                baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
                return true;
            }
        }
        // Returns false for a missing dimension or a value type other than 1 or 2.
        return false;
    }
}
