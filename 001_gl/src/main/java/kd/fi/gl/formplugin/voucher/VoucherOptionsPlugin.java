/*
 * Loads one organisation's and the current user's voucher settings into a form and writes them
 * back on save. One tab is an entry grid with one row per configurable field and an auto-fill
 * flag, built from the auto-fill setting record. The other tab has single fields copied from the
 * voucher argument record. afterCreateNewData caches the orgId and userId as JSON, and both save
 * methods read those ids back from the page cache. Ticking certain rows also ticks a dependent
 * row, and the save button stores both records and then closes the form.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.constant.FieldAutoFill;
import kd.fi.gl.util.ContextUtil;

/**
 * 凭证选项相关设置
 *
 */
public class VoucherOptionsPlugin extends AbstractFormPlugin {

    /**
     * Used only to record a missing orgId when the form opens.
     */
    private static final Log log = LogFactory.getLog(VoucherOptionsPlugin.class);

    /**
     * AutoFillConfig表单标识
     */
    private static final String AUTO_FILL_ENTRY = "autofillentry";
    /**
     * Each grid row keeps the display name, the flag, and in fieldmark the property key on the
     * setting record that the flag is written back to.
     */
    private static final String ENTRY_FIELD = "field";
    private static final String ENTRY_IS_AUTO_FILL = "isautofill";
    private static final String ENTRY_FIELD_MARK = "fieldmark";

    /**
     * VoucherArgSetting表单标识
     */
    private static final String IS_USE_SYS_TIME = "isusesystime";
    private static final String IS_AUTO_BALANCE = "isautobalance";
    private static final String QTY_PRICE_RE_CAL_RULE = "qtypricerecalrule";
    private static final String ORI_RATE_RE_CAL_RULE = "oriraterecalrule";

    /**
     * These page-cache keys hold the ids as JSON, and the save methods read the ids back from here
     * instead of the show parameter.
     */
    private static final String CACHE_ORG_ID = "cache_org_id";
    private static final String CACHE_USER_ID = "cache_user_id";

    private static final String BTN_SAVE = "btn_save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would not be called for the save button.
        this.addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter param = this.getView().getFormShowParameter();
        // The parameter is cast to Number rather than Long, so any numeric boxed type is accepted,
        // and longValue() is taken later.
        Number orgId = (Number) (param.getCustomParam("orgId"));
        long userId = ContextUtil.getUserId();

        // On a missing orgId nothing is cached and neither tab is filled; the user only sees a
        // tip.
        if (orgId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("页面参数有误，请刷新后重试或联系管理员查看日志", "VoucherOptionsPlugin_0", "fi-gl-formplugin", new Object[0]));
            log.error(String.format("打开凭证选项页面出现异常！页面传递的参数存在空值：[orgId = %s], [userId = %s]", orgId, userId));
            return;
        }

        // 缓存数据
        this.getPageCache().put(CACHE_ORG_ID, SerializationUtils.toJsonString(orgId));
        this.getPageCache().put(CACHE_USER_ID, SerializationUtils.toJsonString(userId));

        // tab1
        createData4AutoFillTab(orgId.longValue(), userId);
        // tab2
        createData4ArgsConfigTab(orgId.longValue(), userId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_SAVE.equals(key)) {
            // The auto-fill record is saved before the argument record, and each save loads and
            // stores its own record. The form closes only after both calls return.
            saveAutoFillConfig();
            saveVoucherArgsConfig();

            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only changes to the isautofill checkbox start the linkage, and all other property
        // changes are ignored.
        if (ENTRY_IS_AUTO_FILL.equals(propName)) {
            processingRelatedData(e);
        }
    }

    private void createData4AutoFillTab(long orgId, long userId) {

        DynamicObject autoFill = VoucherEditArgHelper.getAutoFillSetting(orgId, userId);
        // The record's property metadata provides the localized display name shown in each row.
        DataEntityPropertyCollection properties = autoFill.getDataEntityType().getProperties();

        List<String> configFields = FieldAutoFill.getConfigFields();

        // Existing rows are cleared first so that filling the grid again does not add duplicate
        // rows.
        this.getModel().deleteEntryData(AUTO_FILL_ENTRY);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // 使用TableValueSetter批量创建分录行
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(ENTRY_FIELD);
        vs.addField(ENTRY_IS_AUTO_FILL);
        vs.addField(ENTRY_FIELD_MARK);
        for (String field : configFields) {
            // For a config field "quantity", the row is the display name of that property, the
            // stored autoFill.get("quantity") flag and the key "quantity".
            vs.addRow(new Object[] {((IDataEntityProperty) properties.get(field)).getDisplayName().getLocaleValue(),
                autoFill.get(field), field});
        }

        model.batchCreateNewEntryRow(AUTO_FILL_ENTRY, vs);
        // The rows are created between beginInit and endInit, so the grid is refreshed explicitly
        // on the next step.
        model.endInit();

        this.getView().updateView(AUTO_FILL_ENTRY);
    }

    private void createData4ArgsConfigTab(long orgId, long userId) {

        DynamicObject voucherArgs = VoucherEditArgHelper.getArgSettingDyn(orgId, userId);
        // Each form field is filled from the property of the same name on the argument record, and
        // saveVoucherArgsConfig reads back the same nine keys.
        this.getModel().setValue(IS_USE_SYS_TIME, voucherArgs.getBoolean(IS_USE_SYS_TIME));
        this.getModel().setValue(IS_AUTO_BALANCE, voucherArgs.getBoolean(IS_AUTO_BALANCE));
        this.getModel().setValue(QTY_PRICE_RE_CAL_RULE, voucherArgs.getString(QTY_PRICE_RE_CAL_RULE));
        this.getModel().setValue(ORI_RATE_RE_CAL_RULE, voucherArgs.getString(ORI_RATE_RE_CAL_RULE));

        this.getModel().setValue("autosave", voucherArgs.getBoolean("autosave"));
        this.getModel().setValue("ratebybizdate", voucherArgs.getBoolean("ratebybizdate"));
        this.getModel().setValue("updaterate", voucherArgs.getBoolean("updaterate"));
        this.getModel().setValue("expiredate", voucherArgs.getString("expiredate"));
        this.getModel().setValue("isautomovedown", voucherArgs.getString("isautomovedown"));
    }

    /**
     * 保存字段自动填充配置
     */
    private void saveAutoFillConfig() {
        String orgIdJson = this.getPageCache().get(CACHE_ORG_ID);
        String userIdJson = this.getPageCache().get(CACHE_USER_ID);
        // The cached JSON is read back as Long and then unboxed into the primitive ids used for
        // the lookup.
        long orgId = (Long) SerializationUtils.fromJsonString(orgIdJson, Long.class);
        long userId = (Long) SerializationUtils.fromJsonString(userIdJson, Long.class);

        DynamicObject autoFill = VoucherEditArgHelper.getAutoFillSetting(orgId, userId);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(AUTO_FILL_ENTRY);
        // Each row writes its flag onto the property named by its fieldmark. Record properties
        // with no matching row keep their stored values.
        for (DynamicObject dyn : entryEntity) {
            String fieldMark = dyn.getString(ENTRY_FIELD_MARK);
            boolean isAutoFill = dyn.getBoolean(ENTRY_IS_AUTO_FILL);
            autoFill.set(fieldMark, isAutoFill);
        }
        SaveServiceHelper.save(new DynamicObject[] {autoFill});
    }

    /**
     * 保存凭证的参数配置
     */
    private void saveVoucherArgsConfig() {

        String orgIdJson = this.getPageCache().get(CACHE_ORG_ID);
        String userIdJson = this.getPageCache().get(CACHE_USER_ID);
        Long orgId = (Long) SerializationUtils.fromJsonString(orgIdJson, Long.class);
        Long userId = (Long) SerializationUtils.fromJsonString(userIdJson, Long.class);

        DynamicObject voucherArgs = VoucherEditArgHelper.getArgSettingDyn(orgId, userId);

        // Form values are copied back unchanged onto the freshly loaded record, with the same nine
        // keys that were filled on load.
        voucherArgs.set(IS_USE_SYS_TIME, this.getModel().getValue(IS_USE_SYS_TIME));
        voucherArgs.set(IS_AUTO_BALANCE, this.getModel().getValue(IS_AUTO_BALANCE));
        voucherArgs.set(QTY_PRICE_RE_CAL_RULE, this.getModel().getValue(QTY_PRICE_RE_CAL_RULE));
        voucherArgs.set(ORI_RATE_RE_CAL_RULE, this.getModel().getValue(ORI_RATE_RE_CAL_RULE));
        voucherArgs.set("autosave", this.getModel().getValue("autosave"));
        voucherArgs.set("ratebybizdate", this.getModel().getValue("ratebybizdate"));
        voucherArgs.set("updaterate", this.getModel().getValue("updaterate"));
        voucherArgs.set("expiredate", this.getModel().getValue("expiredate"));
        voucherArgs.set("isautomovedown", this.getModel().getValue("isautomovedown"));

        SaveServiceHelper.save(new DynamicObject[] {voucherArgs});
    }

    /**
     * 联动自动填充的两个字段的勾选问题
     * <p>
     * 1）数量勾选：单位也必选 2）原币金额勾选：币别必选
     * <p>
     */
    private void processingRelatedData(PropertyChangedArgs e) {

        // Only the first change-set entry is read, and the row it belongs to supplies the
        // fieldmark.
        String fieldMark = e.getChangeSet()[0].getDataEntity().getString(ENTRY_FIELD_MARK);
        boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();

        // Only ticking has an effect. Unticking quantity or oriamount leaves the dependent row as
        // it is, and "price" or any other mark changes nothing.
        switch (fieldMark) {
            case "quantity":
                if (newValue) {
                    // With quantity ticked, the measureunit row is looked up and its flag is also
                    // set to true.
                    int index = getFieldMarkIndex("measureunit");
                    this.getModel().setValue(ENTRY_IS_AUTO_FILL, true, index);
                }
                break;
            case "oriamount":
                if (newValue) {
                    // With oriamount ticked, the currency row is found the same way and ticked.
                    int index = getFieldMarkIndex("currency");
                    this.getModel().setValue(ENTRY_IS_AUTO_FILL, true, index);
                }
                break;
            case "price":
                break;
        }
    }

    /**
     * 通过字段标识获得实体的行索引
     *
     * @param fieldMark
     *            字段标识
     * @return 实体的行索引
     */
    private int getFieldMarkIndex(String fieldMark) {
        // An empty mark is treated as not found and gives the same -1 as a missing row.
        if (StringUtils.isEmpty(fieldMark)) {
            return -1;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(AUTO_FILL_ENTRY);
        for (DynamicObject dyn : entryEntity) {
            String mark = dyn.getString(ENTRY_FIELD_MARK);
            if (fieldMark.equals(mark)) {
                // seq is 1-based while setValue takes a 0-based row index, so a row with seq 3
                // gives index 2.
                return dyn.getInt("seq") - 1;
            }
        }
        return -1;
    }

}
