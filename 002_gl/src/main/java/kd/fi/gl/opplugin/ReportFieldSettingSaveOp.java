/*
 * Saves a report's custom display and filter field settings for one form id into
 * t_gl_report_field_seting. A validator checks each entity's two grids for blank and repeated
 * fields. beginOperationTransaction turns the first entity's display rows (type "1") and filter
 * rows (type "2") into value objects kept in dataList. endOperationTransaction then deletes every
 * stored row for that form id and inserts the collected rows in one new transaction. Because the
 * rows pass through the instance field, begin has to run before end on the same plugin instance.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.gl.vo.ReportFieldSettingVo;

/**
 * @Description 报表自定义字段设置保存插件
 */
public class ReportFieldSettingSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(ReportFieldSettingSaveOp.class);
    /**
     * Table name used both for id generation and for the delete and insert SQL, so ids come from
     * the same table they are written to.
     */
    private static final String FIELD_SETING_TABLE = "t_gl_report_field_seting";

    /**
     * Filled by beginOperationTransaction and read by endOperationTransaction; while it is null,
     * endOperationTransaction writes nothing.
     */
    private List<ReportFieldSettingVo> dataList;

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entry : this.dataEntities) {
                    DynamicObjectCollection displayEntryEntity = entry.getDataEntity().getDynamicObjectCollection("displayentryentity");
                    DynamicObjectCollection filterEntryEntity = entry.getDataEntity().getDynamicObjectCollection("filterentryentity");

                    // Tracks fields already seen in this entity's display grid: every occurrence
                    // after the first adds a duplicate error, so a field listed three times yields
                    // two errors.
                    Map<String, String> displayMap = new HashMap<>();
                    for (DynamicObject displayEntry : displayEntryEntity) {
                        // A null field is mapped to "" so a blank row reaches the empty check
                        // below instead of failing on toString.
                        String displayComboField = displayEntry.get("displaycombofield") == null ? "" : displayEntry.get("displaycombofield").toString();
                        if (StringUtils.isEmpty(displayComboField)){
                            addErrorMessage(entry, String.format(ResManager.loadKDString("显示字段：第%s行字段未填写。","ReportFieldSettingSaveOp_2",
                                    "fi-gl-opplugin", new Object[0]), displayEntry.get("seq")));
                            // Blank rows are never put in the map, so two blank rows give two "not
                            // filled" errors rather than a duplicate error.
                            continue;
                        }
                        if (!displayMap.containsKey(displayComboField)){
                            displayMap.put(displayComboField, displayComboField);
                        }else {
                            addErrorMessage(entry, String.format(ResManager.loadKDString("显示字段：%s字段重复。","ReportFieldSettingSaveOp_0",
                                    "fi-gl-opplugin", new Object[0]), getFieldName(displayComboField)));
                        }
                    }

                    // A separate map is used for the filter grid, so the same field may appear
                    // once in display and once in filter without an error.
                    Map<String, String> filterMap = new HashMap<>();
                    for (DynamicObject filterEntry : filterEntryEntity) {
                        String filterComboField = filterEntry.get("filtercombofield") == null ? "" : filterEntry.get("filtercombofield").toString();
                        if (StringUtils.isEmpty(filterComboField)){
                            addErrorMessage(entry, String.format(ResManager.loadKDString("过滤字段：第%s行字段未填写。","ReportFieldSettingSaveOp_3",
                                    "fi-gl-opplugin", new Object[0]), filterEntry.get("seq")));
                            continue;
                        }
                        if (!filterMap.containsKey(filterComboField)){
                            filterMap.put(filterComboField, filterComboField);
                        }else {
                            addErrorMessage(entry, String.format(ResManager.loadKDString("过滤字段：%s字段重复。","ReportFieldSettingSaveOp_1",
                                    "fi-gl-opplugin", new Object[0]), getFieldName(filterComboField)));
                        }
                    }

                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Only the first data entity is read; its form id is stamped on every collected row.
        DynamicObjectCollection displayEntryEntity = args.getDataEntities()[0].getDynamicObjectCollection("displayentryentity");
        DynamicObjectCollection filterEntryEntity = args.getDataEntities()[0].getDynamicObjectCollection("filterentryentity");
        String formId = args.getDataEntities()[0].get("formid").toString();

        dataList = new ArrayList<>();
        for (DynamicObject displayEntry : displayEntryEntity) {
            ReportFieldSettingVo fieldSettingVo = new ReportFieldSettingVo();
            // Each row gets a new id before anything is written, since the old rows are deleted
            // rather than updated.
            fieldSettingVo.setId(DB.genLongId(FIELD_SETING_TABLE));
            fieldSettingVo.setFormId(formId);
            fieldSettingVo.setType("1");
            fieldSettingVo.setField(displayEntry.get("displaycombofield").toString());
            fieldSettingVo.setFieldMark(displayEntry.get("displaytextfield").toString());
            fieldSettingVo.setIsSys(displayEntry.get("displayissys").toString());
            dataList.add(fieldSettingVo);
        }
        for (DynamicObject filterEntry : filterEntryEntity) {
            ReportFieldSettingVo fieldSettingVo = new ReportFieldSettingVo();
            fieldSettingVo.setId(DB.genLongId(FIELD_SETING_TABLE));
            fieldSettingVo.setFormId(formId);
            fieldSettingVo.setType("2");
            fieldSettingVo.setField(filterEntry.get("filtercombofield").toString());
            fieldSettingVo.setFieldMark(filterEntry.get("filtertextfield").toString());
            fieldSettingVo.setIsSys(filterEntry.get("filterissys").toString());
            dataList.add(fieldSettingVo);
        }
        // The collected list is logged only when debug tracing is on.
        if (DebugTrace.enable()) {
            log.info("dataList:{}", DebugTraceHelper.toString(dataList));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        if (dataList != null) {
            List<Object[]> delParams = new ArrayList<>(1);
            // Every value object carries the same formId set in beginOperationTransaction, so the
            // first one gives the form whose rows are replaced.
            delParams.add(new Object[]{dataList.get(0).getFormId()});
            // TX.requiresNew opens a transaction of its own, so the delete and the insert commit
            // or roll back together.
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    // Delete-then-insert replaces the form's whole setting set, so rows removed
                    // from the grids also vanish from the table.
                    DB.executeBatch(DBRoute.of("gl"), "delete from " + FIELD_SETING_TABLE + " where fformid = ?", delParams);
                    String insertSql = "insert into " + FIELD_SETING_TABLE + "(fid,fformid,ftype,ffield,ffieldmark,fissys) " +
                            "values(?,?,?,?,?,?)";
                    List<Object[]> insertParams = new ArrayList<>(dataList.size());
                    for (ReportFieldSettingVo param : dataList) {
                        insertParams.add(new Object[]{param.getId(), param.getFormId(), param.getType(), param.getField(), param.getFieldMark(), param.getIsSys()});
                    }
                    DB.executeBatch(DBRoute.of("gl"), insertSql, insertParams);
                } catch (Exception ex) {
                    // The rollback also undoes the delete, leaving the previous settings in place;
                    // the error is then rethrown as a systemError KDBizException so the operation
                    // fails.
                    handler.markRollback();
                    log.error(ex.getMessage(), ex);
                    throw new KDBizException(ex, BosErrorCode.systemError);
                }
            }
        }
    }

    /**
     * Scans every field of the gl_voucher entity for one whose name equals property and returns
     * its display name in the current locale. It returns "" when nothing matches, and the last
     * match when several do. A one-element array holds the result because the lambda cannot assign
     * a local variable.
     */
    private String getFieldName(String property){
        MainEntityType voucherEntity = EntityMetadataCache.getDataEntityType("gl_voucher");
        String[] fieldName =  {""};
        voucherEntity.getAllFields().entrySet().forEach(stringEntityTypeEntry -> {
            if (property.equals(((IDataEntityProperty) stringEntityTypeEntry.getValue()).getName())){
                fieldName[0] = ((IDataEntityProperty) stringEntityTypeEntry.getValue()).getDisplayName().getLocaleValue();
            }
        });
        return fieldName[0];
    }

}
