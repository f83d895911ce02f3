/*
 * A list plugin that adds a "qingview" toolbar action. On click it gathers the grid's columns as
 * report fields and the current list and model filters as QFilter conditions, stores both
 * base64-serialized in a distributed cache under "columnData" and "filterParams", and opens the
 * form "gl_reci_qing_view" in a new main tab. ReciprocalinitQingDataProvider reads the same two
 * keys, so they are written before showForm. The filters combine the list's control filters with
 * the account, assistant group and currency from the model; the group is resolved to matching ids
 * through "gl_assist_bd".
 */
package kd.fi.gl.qing;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class ReciprocalQingControlPlugin extends AbstractListPlugin {

    private static final String BTN_QING_VIEW = "qingview";

    private static final DistributeCache cache = new DistributeCache(CacheModule.init);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(BTN_QING_VIEW);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(BTN_QING_VIEW.equals(itemKey)){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gl_reci_qing_view");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            cache.put("columnData", SerializationUtils.serializeToBase64(getColumnData()));
            cache.put("filterParams", SerializationUtils.serializeToBase64(getFilterParams()));
            getView().showForm(showParameter);
        }
    }

    /**
     * Adds conditions in this order: each control filter with a non-empty value becomes an "in" on
     * its field; a chosen account matches on "account.masterid"; a chosen group adds an "in" on
     * "assgrp"; a chosen currency matches its id. Null model values add nothing.
     */
    private List<QFilter> getFilterParams() {
        ControlFilters controlFilters = this.getControlFilters();
        Map<String, ControlFilter> filters = controlFilters.getFilters();
        List<QFilter> filterParams = new ArrayList<>();
        if(!CollectionUtils.isEmpty(filters)){
            for(Map.Entry<String, ControlFilter> stringControlFilterEntry : filters.entrySet()){
                ControlFilter value = stringControlFilterEntry.getValue();
                if(!CollectionUtils.isEmpty(value.getValue())){
                    filterParams.add(  new QFilter(value.getFieldName(), "in", value.getValue()));
                }
            }
        }

        IDataModel model = this.getModel();
        DynamicObject account = (DynamicObject)model.getValue("account");
        if(account != null){
            Object acctId = account.get("masterid");
            filterParams.add(new QFilter("account.masterid", "=", acctId));
        }
        Set<Long> assIdSet = handleMainAssgrp(model);
        // A null set means no group was chosen; a group with no matching rows still adds the
        // condition, with an empty set.
        if(assIdSet != null){
            filterParams.add(new QFilter("assgrp", "in", assIdSet));
        }
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        if(currency != null){
            filterParams.add(new QFilter("currency", "=", currency.get("id")));
        }
        return filterParams;
    }


    /**
     * Turns every item of "gridview" into a visible Field with the column's key, caption, entity
     * name and a type from getQingType. Each item is cast to ListColumn, so a control of another
     * type throws ClassCastException.
     */
    private List<Field> getColumnData() {
        ListGridView listGridView = this.getControl("gridview");
        List<Control> items = listGridView.getItems();

        List<Field> columns = new ArrayList<>();
        if(!CollectionUtils.isEmpty(items)){
            for(Control item : items){
                ListColumn listColumn = (ListColumn)item;
                String fieldKey = listColumn.getFieldKey();
                // The group column is exposed by its id path.
                if("assgrp".equals(fieldKey)){
                    fieldKey = "assgrp.id";
                }
                IDataEntityProperty srcFieldProp = listColumn.getSrcFieldProp();
                int fieldType = getQingType(srcFieldProp);
                columns.add(createFieldObj(fieldKey, listColumn.getCaption(), fieldType, false, listColumn.getEntityName()));
            }
        }
        return columns;
    }


    private Field createFieldObj(String key, LocaleString name, int fieldType, boolean hide, String entity) {
        Field field = new Field();
        field.setKey(key);
        field.setName(name);
        field.setFieldType(fieldType);
        field.setHide(hide);
        field.setEntity(entity);
        return field;
    }



    /**
     * Returns null when no group is set or its id is 0. Otherwise it parses the group's "value"
     * string as a JSON object and collects every "assistId" from queryAssistSet, closing the
     * DataSet through try-with-resources.
     */
    private Set<Long> handleMainAssgrp(IDataModel model) {
        DynamicObject assgrp = (DynamicObject)model.getValue("assgrp");
        Set<Long> assIdSet = null;
        if(assgrp != null && assgrp.getLong("id") != 0){
            assIdSet = new HashSet<>();
            String assgrpValue = assgrp.getString("value");
            Map<String, Object> assistMap = JSON.parseObject(assgrpValue);
            try(DataSet assistDs = queryAssistSet(assistMap)){
                if(assistDs != null){
                    for(Row row : assistDs){
                        Long assId = row.getLong("assistId");
                        assIdSet.add(assId);
                    }
                }
            }
        }
        return assIdSet;
    }


    /**
     * Each JSON entry maps an assistant type key to a value id. Each non-zero id selects the
     * "gl_assist_bd" rows with that "asstype" and "assval", and successive results are
     * inner-joined on assistId, so only ids present in every result remain; for {"a":5,"b":7} the
     * result holds ids found under both a=5 and b=7. Returns null when the map is empty or every
     * value is 0. A value that is not a whole number makes Long.valueOf throw
     * NumberFormatException.
     */
    private DataSet queryAssistSet(Map<String, Object> assistMap) {
        DataSet ds = null;
        String selectFields = "hg assistId";
        for(Map.Entry<String, Object> flexfield : assistMap.entrySet()){
            Object value = flexfield.getValue();
            Long assval = Long.valueOf(value.toString());
            if(assval != null && assval != 0L){
                QFilter filter = new QFilter("asstype", "=", flexfield.getKey()).and("assval", "=", assval);
                DataSet bdDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryAssistSet", "gl_assist_bd", selectFields, filter.toArray(), null);
                if(ds == null){
                    ds = bdDs;
                }else{
                    ds = ds.join(bdDs, JoinType.INNER).on("assistId", "assistId").select(new String[]{"assistId"}).finish();
                }
            }
        }
        return ds;
    }

    /**
     * Maps a property's class to a report field type: text to String; decimal, price and quantity
     * to Number; base data and integer to Int; then date-time, date and boolean to their own
     * types. Any other property, including null, falls back to String.
     */
    private int getQingType(IDataEntityProperty srcFieldProp) {
        if(srcFieldProp instanceof TextProp){
            return QingFieldType.String.toNumber();
        }else if(srcFieldProp instanceof DecimalProp || srcFieldProp instanceof PriceProp || srcFieldProp instanceof QtyProp){
            return QingFieldType.Number.toNumber();
        } else if(srcFieldProp instanceof BasedataProp || srcFieldProp instanceof IntegerProp){
            return QingFieldType.Int.toNumber();
        } else if(srcFieldProp instanceof DateTimeProp){
            return QingFieldType.DateTime.toNumber();
        } else if(srcFieldProp instanceof DateProp){
            return QingFieldType.Date.toNumber();
        } else if(srcFieldProp instanceof BooleanProp){
            return QingFieldType.Boolean.toNumber();
        }else{
            return QingFieldType.String.toNumber();
        }
    }

}
