package kd.fi.gl.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 工具类
 */
public class MetaUtils {
    /**
     * 创建文本字段Ap
     *
     * @param key         关键字
     * @param displayName 字段名
     * @param isFireUpdEvt 是否执行更新事件
     * @param isMustInput 是否必填
     * @return 返回字段Ap
     */
    public static FieldAp buildTextFieldAp(String key, LocaleString displayName, boolean isFireUpdEvt, boolean isMustInput) {
        FieldAp fieldAp = buildFieldAp(key, displayName, isFireUpdEvt);
        TextField textField = new TextField();
        textField.setMustInput(isMustInput);
        textField.setId(key);
        textField.setKey(key);
        fieldAp.setField(textField);
        return fieldAp;
    }

    /**
     * 创建基础资料字段Ap
     *
     * @param key         关键字
     * @param displayName 字段名
     * @param entityId    实体ID
     * @param bizOrgField 实体业务组织字段
     * @param isFireUpdEvt 是否执行更新事件
     * @param isMustInput 是否必填
     * @return 返回字段Ap
     */
    public static FieldAp buildBaseDateFieldAp(String key, LocaleString displayName, String entityId, String bizOrgField, boolean isFireUpdEvt, boolean isMustInput) {
        FieldAp fieldAp = buildFieldAp(key, displayName, isFireUpdEvt);
        BasedataField basedataField = new BasedataField();
        basedataField.setMustInput(isMustInput);
        basedataField.setId(key);
        basedataField.setKey(key);
        basedataField.setBaseEntityId(entityId);
        basedataField.setOrgFieldId(bizOrgField);
        fieldAp.setField(basedataField);
        return fieldAp;
    }

    /**
     * 注册基础资料属性及其引用ID属性
     *
     * @param entityType  动态实体类型
     * @param key       字段名
     * @param entityId    实体ID
     * @param bizOrgField 业务组织字段
     */
    public static void registerBaseDataProp(MainEntityType entityType, String key, String entityId, String bizOrgField) {
        // 创建一个新的基础资料属性
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setOrgProp(bizOrgField); // 设置业务组织字段
        // This second call overwrites the org prop set from bizOrgField, so the org prop always
        // ends up as "org".
        basedataProp.setOrgProp("org");
        // Both the basedata prop and its ID prop are marked db-ignored, so they exist only at
        // runtime and are never persisted.
        basedataProp.setDbIgnore(true);
        basedataProp.setName(key); // 设置字段名称
        basedataProp.setBaseEntityId(entityId); // 设置基础实体ID
        // 获取基础资料实体
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        // Throws if entityId has no metadata, since the metadata lookup result is used without a
        // check.
        basedataProp.setComplexType(dataEntityType); // 设置复杂类型
        // 创建一个新的引用ID属性
        String refKey = key + "_id";
        DynamicSimpleProperty refIDProp = basedataProp.createRefIDProp();
        refIDProp.setName(refKey); // 设置引用ID字段名称
        refIDProp.setDbIgnore(true);
        basedataProp.setRefIdProp(refIDProp); // 设置引用ID属性
        basedataProp.setRefIdPropName(refKey); // 设置引用ID属性名称
        // 注册复杂属性及其引用ID属性
        entityType.registerComplexProperty(basedataProp);
        entityType.addProperty(refIDProp);
    }

    /**
     * 注册文本字段属性
     *
     * @param entityType  实体类型
     * @param key       字段名
     */
    public static void registerTextProp(MainEntityType entityType, String key) {
        // 创建一个新的文本字段属性
        TextProp textProp = new TextProp();
        textProp.setName(key); // 设置字段名称
        textProp.setDbIgnore(true);
        entityType.registerSimpleProperty(textProp); // 注册简单属性
    }

    /**
     * 创建控件
     *
     * @param controlType 控件类型
     * @param key      控件标识
     * @param view       表单视图
     * @return 返回控件实例
     */
    public static Control createControl(Class<? extends Control> controlType, String key, IFormView view) {
        try {
            // 创建控件实例
            Control control = controlType.newInstance();
            control.setKey(key); // 设置控件标识
            control.setView(view); // 设置表单视图
            return control;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e); // 抛出运行时异常
        }
    }

    /**
     * 构建字段Ap
     *
     * @param key         关键字
     * @param displayName 字段名
     * @param isFireUpdEvt 是否执行更新事件
     * @return 返回字段Ap
     */
    private static FieldAp buildFieldAp(String key, LocaleString displayName, boolean isFireUpdEvt) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(displayName);
        fieldAp.setFireUpdEvt(isFireUpdEvt);
        return fieldAp;
    }
}
