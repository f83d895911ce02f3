/*
 * Adapts a report form to the accounting dimension table of the selected chart of accounts. The
 * account table ID comes from the page cache, which the account table edit listener writes, or
 * else from the "accounttable" show parameter. getEntityType uses that ID to reshape the model's
 * entity type, registerListener attaches F7 filtering to each dimension control, and
 * afterSetModelValue copies saved dimension values from a scheme. Changing the organization or
 * account table clears every comassist field, and the keys of those fields are listed once in the
 * page cache. afterCreateColumn hides comassist columns unless the showcomassist filter is on.
 */
package kd.fi.gl.formplugin.comassist;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.exception.GLErrorCode;

public class ComAssistReportFormPlugin extends AbstractReportFormPlugin {

    /**
     * Page cache key that holds the chosen account table ID as a string.
     */
    private static final String ACCOUNT_TABLE_CACHE_KEY = "cache_accounttableid";
    /**
     * Entity type built on the first getEntityType call and injected into the model; later calls
     * start from it.
     */
    private MainEntityType newType;

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // 需要重新修改实体类型
        super.getEntityType(e);
        if (newType == null) {
            try {
                // A type already set on the event is reused. Otherwise the original type is
                // cloned, so the changes land on a copy.
                newType = (e.getNewEntityType() == null ? (MainEntityType) e.getOriginalEntityType().clone() : e.getNewEntityType());
                // 通过反射把模型的实体类型替换为新实体类型
                Field mainEntityType = AbstractFormDataModel.class.getDeclaredField("mainEntityType");
                // The model's mainEntityType field is set through reflection. A missing field or
                // denied access is rethrown as a KDException.
                mainEntityType.setAccessible(true);
                mainEntityType.set(getModel(), newType);
            } catch (CloneNotSupportedException ex) {
                throw new KDException(ex, BosErrorCode.systemError);
            } catch (NoSuchFieldException | IllegalAccessException ex) {
                throw new KDException(GLErrorCode.SYS_ERR, ex);
            }
            newType.clearRefEntityTypeVer();
            newType.clearSubEntityTypecache();
        }
        Optional<ComAssistTable> comAssistTableOptional = getCommonAssistTable();
        if (comAssistTableOptional.isPresent()) {
            // Each call rebuilds the dimension fields on top of newType for the current account
            // table. Without a table, newType is used as is.
            MainEntityType newEntityType = (MainEntityType) ComAssistTableService.simpleModifyEntityType(comAssistTableOptional.get(), newType);
            setUseOrgProp(newEntityType, comAssistTableOptional.get());
            e.setNewEntityType(newEntityType);
        } else {
            e.setNewEntityType(newType);
        }
    }

    /**
     * Points dimension fields at the useorg property for their organization filtering. The method
     * returns without changes when the type has no useorg field.
     */
    public void setUseOrgProp(MainEntityType newEntityType, ComAssistTable comAssistTable) {
        Map<String, IDataEntityProperty> allFields = newEntityType.getAllFields();

        if (!allFields.containsKey("useorg")) {
            return;
        }

        // Matching is by key prefix, so every field whose key starts with a dimension's key is
        // updated, not only the exact key.
        comAssistTable.getCommonAssists()
                .forEach(commonAssist -> allFields.keySet().stream()
                        .filter(k -> k.startsWith(commonAssist.key))
                        .forEach(comAssistKey ->
                                Optional.ofNullable(newEntityType.findProperty(comAssistKey))
                                .ifPresent(prop -> {
                                    // Single base data properties get useorg directly.
                                    // Multi-select ones also need it on the item type's
                                    // fbasedataid property, which holds each selected value. Other
                                    // property kinds are left untouched.
                                    if (prop instanceof BasedataProp) {
                                        ((BasedataProp) prop).setOrgProp("useorg");
                                    }
                                    else if (prop instanceof MulBasedataProp) {
                                        ((MulBasedataProp) prop).setOrgProp("useorg");
                                        // 多选基础资料fbasedataid属性设置orgprop
                                        ((BasedataProp) ((MulBasedataProp) prop).getItemType().getProperties().get("fbasedataid")).setOrgProp("useorg");
                                    }
                                }))

                );
    }

    /**
     * 从页面缓存或显示参数中取科目表，获取对应的核算维度表
     */
    private Optional<ComAssistTable> getCommonAssistTable() {
        // The page cache, written when the user picks an account table, takes precedence over the
        // show parameter passed when the form opened.
        String accttableId = (getPageCache().get(ACCOUNT_TABLE_CACHE_KEY) == null
                ?
                (String) getView().getFormShowParameter().getCustomParam("accounttable")
                :
                getPageCache().get(ACCOUNT_TABLE_CACHE_KEY));

        // If neither place has an ID, the result is an empty Optional. Otherwise the string is
        // parsed as a long and mapped to its table.
        return Optional.ofNullable(accttableId)
                .map(Long::parseLong)
                .map(ComAssistTable::get);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Applies the initial account table value: comassist fields are cleared, and a null table
        // also resets the dimension fields.
        propertyAccounttableChange(getModel().getValue("accounttable"));
        addAccountTableChangeListener();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addAccountTableChangeListener();
        // F7 listeners are added only when an account table is already known at registration time.
        getCommonAssistTable().ifPresent(comAssistTable -> registerF7Listener(comAssistTable, this.getView()));
    }

    /**
     * 增加核算维度F7过滤
     */
    public void registerF7Listener(ComAssistTable comAssistTable, IFormView view) {
        // Each dimension key must name a BasedataEdit control on the view for the cast to succeed.
        // Every such control gets the shared ComAssistService.F7Listener.
        comAssistTable.getCommonAssists().stream()
                .map(commonAssist -> view.getControl(commonAssist.key))
                .map(BasedataEdit.class::cast)
                .forEach(comAssistEdit -> comAssistEdit.addBeforeF7SelectListener(ComAssistService.F7Listener));
    }

    /**
     * 监听科目表基础资料编辑事件
     */
    private void addAccountTableChangeListener() {
        ((BasedataEdit) this.getView().getControl("accounttable")).addBasedataEditListener((evt) -> {
            // The selected table's primary key is cached first, so the getCommonAssistTable call
            // below reads the new selection.
            getView().getPageCache().put(ACCOUNT_TABLE_CACHE_KEY, ((DynamicObject) evt.getDataEntity()).getPkValue().toString());
            getCommonAssistTable().ifPresent(comAssistTable -> {
                ComAssistTableService.modifyCommonAssistFields(comAssistTable, getView());
                // When the table has no dimensions, showcomassist is set to false before it is
                // hidden, so a hidden flag cannot stay on.
                if (!comAssistTable.existCommonAssists()) {
                    getModel().setValue("showcomassist", false);
                }
                getView().setVisible(comAssistTable.existCommonAssists(), "showcomassist");
            });
        });
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        // 赋值核算维度
        long acctTableID = scheme.getLong("accounttable.id");
        ComAssistTable comAssistTable = ComAssistTable.get(acctTableID);
        // Built only to check which dimension fields exist on the adapted type; the model's entity
        // type is not replaced here.
        MainEntityType mainEntityType = (MainEntityType) ComAssistTableService.simpleModifyEntityType(comAssistTable, getModel().getDataEntityType());
        comAssistTable.getCommonAssists().forEach(commonAssist -> {
            DynamicObjectCollection comAssistDyos = scheme.getDynamicObjectCollection(commonAssist.key);
            if (CollectionUtils.isNotEmpty(comAssistDyos)) {
                // Each dimension is a multi-select collection. The fbasedataid entry of each row
                // gives one selected primary key, and the keys are set together as an array.
                Object[] comAssistIDs = comAssistDyos.stream().map(dyo -> ((DynamicObject) dyo.get("fbasedataid")).getPkValue()).toArray();
                // 核算维度字段有相应的资料类型才赋值
                if (mainEntityType.getProperty(commonAssist.key) != null) {
                    getModel().setValue(commonAssist.key, comAssistIDs);
                }
            }
        });
        // showcomassist is copied only when the table has dimensions, in line with the listener
        // that forces it to false otherwise.
        if (!comAssistTable.getCommonAssists().isEmpty()) {
            getModel().setValue("showcomassist", scheme.get("showcomassist"));
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        boolean showComAssist = getQueryParam().getFilter().getBoolean("showcomassist");
        // Columns whose field key starts with comassist are hidden when the flag is false and
        // shown when it is true; other columns are untouched.
        event.getColumns().stream()
                .filter(c -> c instanceof ReportColumn && (((ReportColumn) c).getFieldKey().startsWith("comassist")))
                .forEach(c -> ((ReportColumn) c).setHide(!showComAssist));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is examined.
        ChangeData data = e.getChangeSet()[0];
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();

        // Compares references, so it returns early only for the same object or for two nulls.
        // Equal but distinct values still go on to the switch.
        if (newValue == oldValue) {
            return;
        }

        switch (propertyName) {
            // 组织变更
            case "orgs":
                propertyOrgsChange();
                break;
            case "accounttable":
                propertyAccounttableChange(newValue);
                break;
            default:
                break;
        }
    }

    private void propertyOrgsChange() {
        List<String> comassistList = getComassistFieldByPageCache();

        clearComAssist(comassistList);
    }

    /**
    * 科目表变更
    */
    private void propertyAccounttableChange(Object newValue) {
        List<String> comassistList = this.getComassistFieldByPageCache();

        this.clearComAssist(comassistList);
        // 科目表清空时重置核算维度字段
        if (newValue == null) {
            ComAssistTableService.modifyCommonAssistFields(null, getView());
            getView().getPageCache().put(ACCOUNT_TABLE_CACHE_KEY, null);
            return;
        }
    }

    /**
     * Returns the dimension field keys, read from the page cache or found by probing comassist1,
     * comassist2 and so on until the first missing index. For example, controls comassist1 to
     * comassist3 give three keys, and the absent comassist4 ends the probe. A non-empty result is
     * cached as JSON; an empty one is not, so the probe runs again next time.
     */
    private List<String> getComassistFieldByPageCache() {
        List<String> comassistList = new ArrayList<>(8);
        String comassistStr = getPageCache().get("comassist");
        if (!StringUtils.isBlank(comassistStr)) {
            comassistList = SerializationUtils.fromJsonString(comassistStr, List.class);
        } else {
            for (int index = 1; getControl("comassist" + index) != null; index++) {
                comassistList.add("comassist" + index);
            }
            if (!comassistList.isEmpty()) {
                getPageCache().put("comassist", SerializationUtils.toJsonString(comassistList));
            }
        }
        return comassistList;
    }

    private void clearComAssist(List<String> comassistList) {
        for (String comassistField : comassistList) {
            this.getModel().setValue(comassistField, null);
        }
    }

}
