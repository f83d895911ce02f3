/*
 * Voucher property-change handler that runs when an entry's currency changes to a new value. It
 * rewrites every dimension in the row's assgrp whose entity is bd_currency to the new currency id.
 * It then saves the changed combination and puts the returned id back into assgrp.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.gl.util.FlexUtils;

/**
 * 分录币别变更后，把分录核算维度中取值为币别的维度同步为新币别
 */
public class CurrencyChangedServiceImpl implements IVoucherPropertyChangeService {

    @Override
    public void propertyChanged(PropertyChangedArgs evt, IFormView view, IDataModel model, IPageCache pageCache) {
        this.propertyChanged(evt, view, model, pageCache, "entries");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt, IFormView view, IDataModel model, IPageCache pageCache, String entryName) {
        // Only the first change is used, and its row index is taken rather than the entry's
        // current row.
        ChangeData changeData = evt.getChangeSet()[0];
        // A cleared currency, or any value that is not an object, stops here, so the dimensions
        // keep their old currency.
        if (!(changeData.getNewValue() instanceof DynamicObject)) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        DynamicObject assgrpDO = (DynamicObject) model.getValue("assgrp", rowIndex);
        if (assgrpDO == null || StringUtils.isBlank(assgrpDO.getString("value"))) {
            return;
        }
        Object currencyId = ((DynamicObject) changeData.getNewValue()).getPkValue();
        Map<String, Object> value = SerializationUtils.fromJsonString(assgrpDO.getString("value"), Map.class);
        boolean changed = false;
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            // Ids are compared as strings, so a Long 7 and a stored "7" count as equal and need no
            // change.
            if ("bd_currency".equals(FlexUtils.getEntity(entry.getKey())) && !String.valueOf(currencyId).equals(String.valueOf(entry.getValue()))) {
                entry.setValue(currencyId);
                changed = true;
            }
        }
        // Saving happens only when some dimension changed, so an unchanged group keeps its id; a
        // save that returns 0 leaves assgrp as it was.
        if (changed) {
            long assgrpId = FlexUtils.saveFlexData(value);
            if (assgrpId != 0L) {
                model.setValue("assgrp", assgrpId, rowIndex);
            }
        }
    }
}
