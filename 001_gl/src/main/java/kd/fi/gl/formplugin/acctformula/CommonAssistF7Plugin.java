/*
 * Drives a dialog for choosing common assist (auxiliary accounting) members for an account formula
 * and returns them to the calling form as one encoded string. On open, the organisation is taken
 * from the "org" custom parameter or the current request; its main-book account table is looked up
 * and one grid row is built per named common assist dimension. Clicking a member field opens a
 * list picker chosen by the dimension's value source, and the picked numbers are written back to
 * the selected row in closedCallBack. Changing the select type on a row clears and enables or
 * disables its member fields. Confirm validates the rows and serialises the checked ones in
 * buildReturnData.
 */
package kd.fi.gl.formplugin.acctformula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * 科目表单核数算式-辅助核算取数详情插件
 */
public class CommonAssistF7Plugin extends AbstractFormPlugin {

    /**
     * Field keys of the form model; the three member keys double as close-callback action ids, so
     * closedCallBack can write the returned value straight into the field with the same key.
     */
    private static final String ORG = "org";
    private static final String ACCOUNT_TABLE = "accounttable";
    private static final String COM_ASSIST_ENTITY = "commonassistentity";
    private static final String IS_SELECT = "isselect";
    private static final String COM_ASSIST = "comassist";
    private static final String SELECT_TYPE = "selecttype";
    private static final String COM_ASSIST_MEMBER = "comassistmember";
    private static final String START_ASSIST_MEMBER = "scomassistmember";
    private static final String END_ASSIST_MEMBER = "ecomassistmember";
    private static final String CANCEL_BUTTON = "cancel";
    private static final String CONFIRM_BUTTON = "confirm";

    /**
     * Values of a dimension's "valuesourcetype": "1" opens the base data entity named by
     * "valuesource", "2" opens assistant data filtered by group.
     */
    private static final String BASEDATA_TYPE = "1";
    private static final String ASSISTANT_TYPE = "2";
    /**
     * Values of a row's "selecttype". They share the strings "1" and "2" with the value-source
     * constants above but are compared against a different field.
     */
    private static final String CONTINUE_TYPE = "1";
    private static final String DISPERSED_TYPE = "2";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(COM_ASSIST_MEMBER, START_ASSIST_MEMBER, END_ASSIST_MEMBER, CANCEL_BUTTON,
                CONFIRM_BUTTON);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = getView().getFormShowParameter();
        String orgId = (String) param.getCustomParam(ORG);
        // A non-empty "org" custom parameter wins. Otherwise the request's organisation is used
        // and also copied into orgId so the account-table lookup below still runs.
        if (!StringUtils.isEmpty(orgId)) {
            this.getModel().setValue(ORG, Long.parseLong(orgId));
        } else {
            this.getModel().setValue(ORG, Long.valueOf(RequestContext.get().getOrgId()));
            orgId = String.valueOf(RequestContext.get().getOrgId());
        }
        if (StringUtils.isNotBlank(orgId)) {
            setAccountTable(Long.parseLong(orgId));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        String key = ((Control) evt.getSource()).getKey();
        // Any TextEdit click is treated as a member pick. Nothing happens when no grid row is
        // selected or the grid is empty.
        if (evt.getSource() instanceof TextEdit) {
            EntryGrid comAssistEntity = (EntryGrid) this.getControl(COM_ASSIST_ENTITY);
            int[] selectRows = comAssistEntity.getSelectRows();
            if (selectRows.length == 0) {
                return;
            }
            if (model.getEntryEntity(COM_ASSIST_ENTITY).isEmpty()) {
                // 没有核算维度,直接返回
                return;
            }
            // The first selected grid row index is used to pick the dimension entry from the
            // account table's own "comassistentry" collection, so this relies on grid rows lining
            // up with that collection's order.
            DynamicObject comAssist =
                    ((DynamicObject) model.getValue(ACCOUNT_TABLE)).getDynamicObjectCollection("comassistentry").get(
                            selectRows[0]);
            if (comAssist != null) {
                String valueType = comAssist.getString("valuesourcetype");
                if (model.getValue(ORG) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CommonAssistF7Plugin_0", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // Assistant-data dimensions open the assistant data detail list, restricted to the
                // dimension's group id.
                if (ASSISTANT_TYPE.equals(valueType)) {
                    ListShowParameter lsp =
                            ShowFormHelper.createShowListForm("bos_assistantdata_detail", false);
                    long groupId = comAssist.getLong("assistantvaluesource.id");
                    lsp.getListFilterParameter().setFilter(new QFilter("group", "=", groupId));
                    // 设置回调Handler
                    CloseCallBack closeCallBack = new CloseCallBack(this, key);
                    lsp.setCloseCallBack(closeCallBack);
                    if (COM_ASSIST_MEMBER.equals(key)) {
                        lsp.setMultiSelect(true);
                    }
                    //判断是启用了核算组织
                    Object orgId = this.getModel().getValue("org_id");
                    if (Objects.nonNull(orgId) && Long.parseLong(orgId.toString()) != 0) {
                        this.getView().getFormShowParameter().setCustomParam("orgId", orgId);
                    } else {
                        this.getView().getFormShowParameter().getCustomParams().remove("orgId");
                    }
                    // 重新设置父页面缓存
                    this.getView().cacheFormShowParameter();
                    this.getView().showForm(lsp);
                } else if (BASEDATA_TYPE.equals(valueType)) {
                    String entityName = comAssist.getString("valuesource.id");
                    ListShowParameter lsp = ShowFormHelper.createShowListForm(entityName, false);
                    ListFilterParameter filterParam = lsp.getListFilterParameter();
                    List<QFilter> qFilters = filterParam.getQFilters();
                    // 仅显示启用状态的数据
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
                    DynamicProperty statusProp = entityType.getProperty("enable");
                    if ((statusProp != null)) {
                        qFilters.add(new QFilter("enable", "=", "1"));
                    }

                    // Adds the platform's organisation filter for this base data entity when one
                    // is returned. The "org_id" value is parsed through its string form, so it
                    // must be numeric here.
                    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName,
                            Long.valueOf(String.valueOf(model.getValue("org_id"))));
                    if (orgFilter != null) {
                        qFilters.add(orgFilter);
                    }

                    // 设置回调Handler
                    CloseCallBack closeCallBack = new CloseCallBack(this, key);
                    lsp.setCloseCallBack(closeCallBack);
                    if (COM_ASSIST_MEMBER.equals(key)) {
                        lsp.setMultiSelect(true);
                    }
                    this.getView().showForm(lsp);
                }
            }
        } else if (CANCEL_BUTTON.equals(key)) {
            this.getView().close();
        } else if (CONFIRM_BUTTON.equals(key)) {
            // Confirm checks the organisation and then the account table, stopping at the first
            // empty one with a tip.
            DynamicObject org = (DynamicObject) model.getValue(ORG);
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "CommonAssistF7Plugin_1", "fi-gl-formplugin", new Object[0]));
                return;
            }
            DynamicObject accountTable = (DynamicObject) model.getValue(ACCOUNT_TABLE);
            if (accountTable == null) {
                this.getView().showTipNotification(ResManager.loadKDString("科目表不能为空。", "CommonAssistF7Plugin_2", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // 1、判断有值的栏位是否选择方式为连续时，开始成员与结束成员是否为空
            String selectType = (String) model.getValue(SELECT_TYPE);
            String startDimensionMember = (String) model.getValue(START_ASSIST_MEMBER);
            String endDimensionMember = (String) model.getValue(END_ASSIST_MEMBER);
            if (CONTINUE_TYPE.equals(selectType)) {
                if ((StringUtils.isBlank(startDimensionMember) && StringUtils.isNotBlank(endDimensionMember)) ||
                    (StringUtils.isBlank(endDimensionMember) && StringUtils.isNotBlank(startDimensionMember))) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择方式为连续时，开始成员与结束成员不可仅有一个有值。", "CommonAssistF7Plugin_3", "fi-gl-formplugin", new Object[0]));
                    return;
                }
            }
            // The built string goes back to the caller and the dialog closes; an empty string is
            // returned when no row is checked.
            String returnData = buildReturnData();
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // A cleared organisation (null new value) is ignored, so the previous account table and
        // grid stay as they were.
        if (ORG.equals(propName) && Objects.nonNull(changeSet[0].getNewValue())) {
            setAccountTable(((DynamicObject) changeSet[0].getNewValue()).getLong("id"));
        } else if (ACCOUNT_TABLE.equals(propName)) {
            DynamicObject newAccountTable = (DynamicObject) changeSet[0].getNewValue();
            if (newAccountTable != null) {
                DynamicObjectCollection comAssistDyns = newAccountTable.getDynamicObjectCollection("comassistentry");
                this.getModel().deleteEntryData(COM_ASSIST_ENTITY);
                if (CollectionUtils.isNotEmpty(comAssistDyns)) {
                    setComAssistEntry(comAssistDyns);
                }
            } else {
                this.getModel().deleteEntryData(COM_ASSIST_ENTITY);
            }
        } else if (SELECT_TYPE.equals(propName)) {
            String selectType = (String) changeSet[0].getNewValue();
            // Continuous mode clears and locks the single member field and unlocks start/end.
            // Dispersed mode does the reverse. Any other value clears and locks all three, so a
            // row never keeps values from a mode it no longer uses.
            if (CONTINUE_TYPE.equals(selectType)) {
                this.getModel().setValue(COM_ASSIST_MEMBER, null, changeSet[0].getRowIndex());
                this.getView().setEnable(Boolean.FALSE, changeSet[0].getRowIndex(), COM_ASSIST_MEMBER);
                this.getView().setEnable(Boolean.TRUE, changeSet[0].getRowIndex(), START_ASSIST_MEMBER, END_ASSIST_MEMBER);
            } else if (DISPERSED_TYPE.equals(selectType)) {
                this.getModel().setValue(START_ASSIST_MEMBER, null, changeSet[0].getRowIndex());
                this.getModel().setValue(END_ASSIST_MEMBER, null, changeSet[0].getRowIndex());
                this.getView().setEnable(Boolean.TRUE, changeSet[0].getRowIndex(), COM_ASSIST_MEMBER);
                this.getView().setEnable(Boolean.FALSE, changeSet[0].getRowIndex(), START_ASSIST_MEMBER, END_ASSIST_MEMBER);
            } else {
                this.getModel().setValue(COM_ASSIST_MEMBER, null, changeSet[0].getRowIndex());
                this.getModel().setValue(START_ASSIST_MEMBER, null, changeSet[0].getRowIndex());
                this.getModel().setValue(END_ASSIST_MEMBER, null, changeSet[0].getRowIndex());
                this.getView().setEnable(Boolean.FALSE, changeSet[0].getRowIndex(), COM_ASSIST_MEMBER, START_ASSIST_MEMBER, END_ASSIST_MEMBER);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // 如果选择列表返回了值
        if (null != returnData && (actionId.endsWith(COM_ASSIST_MEMBER))) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) returnData;
            if (!coll.isEmpty()) {
                EntryGrid dimensionEntity = (EntryGrid) this.getControl(COM_ASSIST_ENTITY);
                int[] selectRows = dimensionEntity.getSelectRows();
                StringBuilder sb = new StringBuilder();
                // Rows whose number is empty are skipped, and commas go only between kept numbers.
                // Example: numbers "01", null, "03" give "01,03".
                for (ListSelectedRow row : coll) {
                    //通过bos 业务对象在core中查询的日记 row中会包含null值的number
                    if (StringUtils.isNotEmpty(row.getNumber())) {
                        if (sb.length() != 0) {
                            sb.append(',');
                        }
                        sb.append(row.getNumber());
                    }
                }
                // An empty result collection leaves the field unchanged. If every number was
                // empty, the field is set to an empty string.
                this.getModel().setValue(actionId, sb.toString(), selectRows[0]);
            }
        }
    }

    /**
     * Serialises checked rows as |field|value pairs. Each field name comes from
     * CommonAssistUtil.getComassistField with the row's 1-based position among all rows, checked
     * or not.
     */
    private String buildReturnData() {
        StringBuilder returnData = new StringBuilder();
        DynamicObjectCollection comAssistEntity = this.getModel().getEntryEntity(COM_ASSIST_ENTITY);
        int index = 0;
        // Worked example: row 1 is checked and continuous with start A and end B, row 2 is
        // unchecked, and row 3 is checked and dispersed with "X,Y". This yields
        // "|f1|[A,B]|f3|X,Y", where f1 and f3 are the names returned for 1 and 3.
        for (DynamicObject comAssistRow : comAssistEntity) {
            boolean isSelect = comAssistRow.getBoolean(IS_SELECT);
            if (isSelect) {
                String selectType = comAssistRow.getString(SELECT_TYPE);
                String startAssistMember = comAssistRow.getString(START_ASSIST_MEMBER);
                String endAssistMember = comAssistRow.getString(END_ASSIST_MEMBER);
                String comAssistMember = comAssistRow.getString(COM_ASSIST_MEMBER);
                String comAssistTypeNumber = CommonAssistUtil.getComassistField(index + 1);
                returnData.append("|").append(comAssistTypeNumber).append("|");
                // A checked row without usable values still emits its "|field|" part with nothing
                // after it. Continuous mode needs both ends; otherwise only the member field
                // counts.
                boolean hasComAssistValue = StringUtils.isNotBlank(comAssistMember) || (StringUtils.isNotBlank(startAssistMember) && StringUtils.isNotBlank(endAssistMember));
                if (hasComAssistValue) {
                    if (CONTINUE_TYPE.equals(selectType)) {
                        returnData.append("[").append(startAssistMember).append(",").append(endAssistMember).append("]");
                    } else if (DISPERSED_TYPE.equals(selectType)) {
                        returnData.append(comAssistMember);
                    }
                }
            }
            // The index advances for unchecked rows too, so field numbering follows grid position
            // rather than the count of checked rows.
            index++;
        }
        // Drops only the leading "|", so the example above becomes "f1|[A,B]|f3|X,Y".
        return (returnData.length() > 0 ? returnData.deleteCharAt(0).toString() : "");
    }

    /**
     * Appends one grid row per dimension with a non-blank name, keeping source order. Example:
     * names "A", "", "C" create two rows holding "A" and "C".
     */
    private void setComAssistEntry(DynamicObjectCollection comAssistDyns) {
        IDataModel model = this.getModel();
        List<Integer> indexList = new ArrayList<>(8);
        // A first pass collects the usable indexes so all rows can be created in one batch of the
        // right size.
        for (int index = 0; index < comAssistDyns.size(); index++) {
            DynamicObject comAssistDyn = (DynamicObject) comAssistDyns.get(index);
            String comAssistName = comAssistDyn.getString("comassistname");
            if (StringUtils.isBlank(comAssistName)) {
                continue;
            }
            indexList.add(index);
        }
        if (CollectionUtils.isNotEmpty(indexList)) {
            model.batchCreateNewEntryRow(COM_ASSIST_ENTITY, indexList.size());
            int rowIndex = 0;
            for (Integer integer : indexList) {
                int index = integer;
                DynamicObject comAssistDyn = (DynamicObject) comAssistDyns.get(index);
                String comAssistName = comAssistDyn.getString("comassistname");
                model.setValue(COM_ASSIST, comAssistName, rowIndex);
                // 设置栏位不可编辑
                this.getView().setEnable(Boolean.FALSE, rowIndex, COM_ASSIST_MEMBER);
                rowIndex++;
            }
        }
    }

    /**
     * An organisation id of 0 loads nothing. Otherwise the main book type id is looked up, then
     * the organisation's account book of that type, whose account table becomes the form's
     * default.
     */
    private void setAccountTable(Long orgId) {
        if (orgId != 0) {
            List<QFilter> filterList = new ArrayList<>(8);
            filterList.add(new QFilter(ORG, "=", orgId));
            // 主账簿
            DynamicObject bookTypeDyn =
                    QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                            new QFilter[]{new QFilter("accounttype", "=", AccountBooksType.MAIN_BOOK.getValue())});
            if (bookTypeDyn != null) {
                filterList.add(new QFilter("bookstype", "=", bookTypeDyn.getLong("id")));
                DynamicObject accountBookDyn = QueryServiceHelper.queryOne("gl_accountbook",
                        ACCOUNT_TABLE, filterList.toArray(new QFilter[0]));
                if (accountBookDyn != null) {
                    // 设置科目表默认值
                    this.getModel().setValue(ACCOUNT_TABLE, accountBookDyn.get(ACCOUNT_TABLE));
                    DynamicObjectCollection comAssistDyns = QueryServiceHelper.query("bd_accounttable",
                            "comassistentry.seq seq, comassistentry.comassistname comassistname",
                            new QFilter[]{new QFilter("id", "=", accountBookDyn.getLong(ACCOUNT_TABLE))}, "comassistentry" + ".seq");
                    // An empty query result leaves the grid built by propertyChanged in place.
                    if (CollectionUtils.isNotEmpty(comAssistDyns)) {
                        this.getModel().deleteEntryData(COM_ASSIST_ENTITY);
                        setComAssistEntry(comAssistDyns);
                    }
                }
            }
        }
    }

}
