/*
 * Voucher property-change handler that fills the row's cash-flow assgrp after the entry's assgrp
 * changes. It does so only when the org parameter allows it and the row's main cash-flow item is
 * flagged isassist with at least one assist type. It maps the entry's assgrp values onto the flex
 * fields of those types and saves the result. The returned id is written to the row's maincfassgrp
 * field and to its flex control.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.FlexEdit;
import kd.fi.gl.assistitem.AccountItemValueMappingHelper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 分录科目的核算维度变更后，按主表现金流量项目的辅助核算重新给现金流量核算维度赋值
 */
public class AccountAssgrpChangedService implements IVoucherPropertyChangeService {

    @Override
    public void propertyChanged(PropertyChangedArgs evt, IFormView view, IDataModel model, IPageCache pageCache) {
        // The short form works on the entries entry.
        this.propertyChanged(evt, view, model, pageCache, "entries");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt, IFormView view, IDataModel model, IPageCache pageCache, String entryName) {
        // The org value is cast to Long and unboxed, so an empty org throws here.
        long orgId = (Long) model.getValue(GLField.id_("org"));
        // The handler stops when the org's autosetcfassgrp parameter is off; Boolean.TRUE is
        // passed as the default.
        if (!SystemParamHelper.getBooleanParam("autosetcfassgrp", orgId, Boolean.TRUE)) {
            return;
        }
        // The row is the entry's current row, not a row taken from the event.
        int rowIndex = model.getEntryCurrentRowIndex(entryName);
        DynamicObject mainCFItem = (DynamicObject) model.getValue("maincf", rowIndex);
        DynamicObject assgrpDO = (DynamicObject) model.getValue("assgrp", rowIndex);
        // Nothing happens when there is no item, the item is not flagged isassist, the row has no
        // assgrp, or its stored value is blank.
        if (mainCFItem == null || !mainCFItem.getBoolean("isassist") || assgrpDO == null
                || StringUtils.isBlank(assgrpDO.getString("value"))) {
            return;
        }
        List<Long> assistTypeIds = mainCFItem.getDynamicObjectCollection("assistentry").stream()
                .map(x -> x.getLong(GLField.id_("asstypeid"))).collect(Collectors.toList());
        if (assistTypeIds.isEmpty()) {
            return;
        }
        Map<String, Object> accountValue = SerializationUtils.fromJsonString(assgrpDO.getString("value"), Map.class);
        // The assgrp JSON map is reduced to the flex fields of the item's assist types and saved
        // through FlexUtils, which returns the saved id.
        Long cfAssgrpId = FlexUtils.saveFlexData(AccountItemValueMappingHelper.getMappingValue(accountValue,
                new java.util.HashSet<>(FlexUtils.batchGetFlexFields(assistTypeIds).values())));
        // A returned id of 0 leaves the row untouched.
        if (cfAssgrpId == 0L) {
            return;
        }
        // Both the model value and the flex control are set for the row, so the edit shows the new
        // combination.
        model.setValue("maincfassgrp", cfAssgrpId, rowIndex);
        ((FlexEdit) view.getControl("maincfassgrp")).setFlexModelValue(cfAssgrpId, rowIndex);
    }
}
