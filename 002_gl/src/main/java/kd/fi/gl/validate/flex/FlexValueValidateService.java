/*
 * Validates the dimension values of voucher entries for accounts and cash-flow items. The
 * required-input check compares the dimension JSON against the account's required dimensions. The
 * availability check parses the JSON and looks up each field's FlexProperty in a cache loaded at
 * construction. It then picks a validator by value type and source, and runs the disable check
 * before the detail check. Every availability path returns the first error found. The validators
 * and the single FlexValueDataGetter are created lazily and reused by this instance. The same
 * getter is passed to every validator call.
 */
package kd.fi.gl.validate.flex;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.bd.util.FlexUtils;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.ItemWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;

/**
 * 对核算维度值是否可用做校验
 *
 */
public class FlexValueValidateService {

    /**
     * Keyed by dimension field name, taken from the keys of FlexUtils.getAllFlexFieldIdMap. Fields
     * missing here are never validated.
     */
    private Map<String, FlexProperty> flexPropertyCache;

    private FlexValueDataGetter flexValueDataGetter;

    private IFlexValueValidator orgFlexValueValidator;
    private IFlexValueValidator baseDataFlexValueValidator;
    private IFlexValueValidator assistFlexValueValidator;

    public FlexValueValidateService() {
        init();
    }

    /**
     * Called only from the constructor; the null guard keeps the property lookup to one batch call
     * per instance.
     */
    private void init() {
        if (flexPropertyCache == null) {
            Map<String, Long> allFlexFieldIdMap = FlexUtils.getAllFlexFieldIdMap();
            flexPropertyCache = FlexUtils.batchGetFlexProperty(allFlexFieldIdMap.keySet().toArray(new String[0]));
        }
    }

    private FlexValueDataGetter getFlexValueDataGetter() {
        if (flexValueDataGetter == null) {
            flexValueDataGetter = new FlexValueDataGetter();
        }
        return flexValueDataGetter;
    }

    private IFlexValueValidator getOrgFlexValueValidator() {
        if (orgFlexValueValidator == null) {
            orgFlexValueValidator = new OrgFlexValueValidator();
        }
        return orgFlexValueValidator;
    }

    private IFlexValueValidator getBaseDataFlexValueValidator() {
        if (baseDataFlexValueValidator == null) {
            baseDataFlexValueValidator = new BaseDataFlexValueValidator();
        }
        return baseDataFlexValueValidator;
    }

    private IFlexValueValidator getAssistFlexValueValidator() {
        if (assistFlexValueValidator == null) {
            assistFlexValueValidator = new AssistFlexValueValidator();
        }
        return assistFlexValueValidator;
    }
    /**
     * 根据会计科目本身的核算维度必录校验
     */
    public Optional<String> validateMustInput(AccountWrapper account, VchEntryWrapper entryDyn) {
        // An account with no required dimensions passes even when the entry has no dimension
        // object.
        if (account.getRequiredFlexs().isEmpty()) {
            return Optional.empty();
        }
        // The entry's assgrp object carries its dimension values as a JSON string in its value
        // field.
        DynamicObject flexValueDyn = entryDyn.getDynamicObject("assgrp");
        if (flexValueDyn == null) {
            return Optional.of(ResManager.loadKDString("未录核算维度", "FlexValueValidateService_0", GLApp.instance.oppluginModule()));
        }
        String valueJson = flexValueDyn.getString("value");
        return validateMustInput(account, valueJson);
    }

    /**
     * 根据会计科目本身的核算维度必录校验
     * @param account 会计科目
     * @param valueJson 具体值
     * @return 出错讯息
     */
    public Optional<String> validateMustInput(AccountWrapper account, String valueJson) {
        if (account.getRequiredFlexs().isEmpty()) {
            return Optional.empty();
        }
        if (StringUtils.isBlank(valueJson)) {
            return Optional.of(ResManager.loadKDString("未录核算维度", "FlexValueValidateService_0", GLApp.instance.oppluginModule()));
        }
        // Parsed once so each required key's value can be inspected in the loop below.
        Map<String, Object> map = SerializationUtils.fromJsonString(valueJson, Map.class);
        for (Map.Entry<String, String> requiredFlex : account.getRequiredFlexs().entrySet()) {
            // Fails if the key text does not occur anywhere in the raw JSON. It also fails if the
            // key's value is not a String and prints as "0". So {"f1":0} fails for required key
            // f1, but {"f1":"0"} passes.
            if (!valueJson.contains(requiredFlex.getKey()) || (!(map.get(requiredFlex.getKey()) instanceof String) && "0".equals(map.get(requiredFlex.getKey()).toString()))) {
                return Optional.of(String.format(ResManager.loadKDString("未录具体核算维度：%s", "FlexValueValidateService_1", GLApp.instance.oppluginModule()), requiredFlex.getValue()));
            }
        }
        return Optional.empty();
    }
    /**
     * 根据会计科目+校验核算维度值是否可用
     */
    public Optional<String> validateAvailable(ItemWrapper account, VchEntryWrapper entryDyn, String assgrp, boolean isAccount) {
        // The caller names the dimension field, so the same logic serves account and cash-flow
        // items. A missing dimension object counts as passing.
        if (account.getFlexFieldList().isEmpty() || entryDyn.getDynamicObject(assgrp) == null) {
            return Optional.empty();
        }
        return validateAvailable(account, entryDyn.getDynamicObject(assgrp).getString("value"), isAccount);
    }

    /**
     * 根据会计科目+校验核算维度值是否可用
     */
    public Optional<String> validateAvailable(AccountWrapper account, DynamicObject entryDyn) {
        if (account.getFlexFieldList().isEmpty() || entryDyn.getDynamicObject("assgrp") == null) {
            return Optional.empty();
        }
        // This overload always validates as an account.
        return validateAvailable(account, entryDyn.getDynamicObject("assgrp").getString("value"), Boolean.TRUE);
    }

    /**
     * 根据会计科目+校验核算维度值是否可用
     */
    public Optional<String> validateAvailable(ItemWrapper account, String valueJson, boolean isAccount) {
        if (account.getFlexFieldList().isEmpty() || StringUtils.isBlank(valueJson)) {
            return Optional.empty();
        }
        // Errors are reported in the iteration order of the parsed value map; only the first
        // failing field is returned.
        FlexValueJson flexValueJson = new FlexValueJson(valueJson);
        Map<String, Object> valueMap = flexValueJson.getValueMap();
        for (Map.Entry<String, Object> valueMapEntry : valueMap.entrySet()) {
            Optional<String> error = singleValidate(valueMapEntry.getKey(), valueMapEntry.getValue(), account, isAccount);
            if (error.isPresent()) {
                return error;
            }
        }
        return Optional.empty();
    }

    /**
     * 单个维度校验（被禁用+非明细）
     */
    private Optional<String> singleValidate(String flexField, Object value, ItemWrapper account, boolean isAccount) {
        // A field without a cached property produces no error.
        FlexProperty flexProperty = flexPropertyCache.get(flexField);
        if (null == flexProperty) {
            return Optional.empty();
        }
        // A null validator (value type 3) skips both checks for this field.
        IFlexValueValidator validator = getValidator(flexProperty);
        if (validator != null) {
            Optional<String> error = validator.validateDisable(getFlexValueDataGetter(), flexProperty, value, isAccount);
            if (error.isPresent()) {
                return error;
            }
            // The disable check runs for every field, but the non-detail check runs only for
            // fields in the account's detail-dimension map.
            if (account.getDetailFlexs().containsKey(flexProperty.getFlexField())) {
                error = validator.validateDetail(getFlexValueDataGetter(), flexProperty, value, isAccount);
                if (error.isPresent()) {
                    return error;
                }
            }
        }
        return Optional.empty();
    }

    private IFlexValueValidator getValidator(FlexProperty flexProperty) {
        // Value type is checked before value source. So a type-2 dimension goes to the assist
        // validator even when its source is bos_org.
        if ("3".equals(flexProperty.getValueType())) {
            // 值类型为3时不做校验
            return null;
        }
        if ("2".equals(flexProperty.getValueType())) {
            return getAssistFlexValueValidator();
        }
        // Only the bos_org and bos_adminorg sources use the org validator; every other source
        // falls through to the base-data validator.
        if ("bos_org".equals(flexProperty.getValueSource()) || "bos_adminorg".equals(flexProperty.getValueSource())) {
            return getOrgFlexValueValidator();
        }
        return getBaseDataFlexValueValidator();
    }

}
