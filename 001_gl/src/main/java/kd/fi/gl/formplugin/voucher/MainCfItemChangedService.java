/*
 * When the main cash-flow item of a voucher entry changes to an item with assistant accounting,
 * rebuilds that row's dimension values against the item's own dimension types. It then saves the
 * result and writes it to the header field and to the entry's flex field. The work runs through a
 * chain of early returns: the organisation's autosetcfassgrp parameter, a new value that is an
 * assisted DynamicObject, a non-blank dimension on the current row, and at least one assist type
 * on the item. The shorter overload delegates with the entry name "entries".
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.FlexEdit;
import kd.fi.gl.assistitem.AccountItemValueMappingHelper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 分录主体为科目，变更现金流量为辅助科目，给分录辅助项目赋值
 */
public class MainCfItemChangedService implements IVoucherPropertyChangeService {

    @Override
    public void propertyChanged(PropertyChangedArgs evt, IFormView view, IDataModel model, IPageCache pageCache) {
        // 分录
        this.propertyChanged(evt, view, model, pageCache, "entries");
    }

    /**
     * entryName only selects which entry's current row is used; the field keys assgrp and
     * maincfassgrp stay fixed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt, IFormView view, IDataModel model, IPageCache pageCache, String entryName) {
        // 组织
        long orgId = (Long) model.getValue(GLField.id_("org"));
        // 是否自动重置辅助核算
        if (!SystemParamHelper.getBooleanParam("autosetcfassgrp", orgId, Boolean.TRUE)) {
            // 不重置
            return;
        }

        // Only the first change in the set is examined; the row comes from the entry's current row
        // index, not from the change data.
        ChangeData changeData = evt.getChangeSet()[0];
        // 变更后现金流量项目
        Object newValue = changeData.getNewValue();
        if (!(newValue instanceof DynamicObject)) {
            return;
        }
        DynamicObject mainCFItem = (DynamicObject) newValue;
        if (!mainCFItem.getBoolean("isassist")) {
            // 不是辅助核算，那就不需要给分录辅助核算赋值了
            return;
        }

        // 变更行
        int rowIndex = model.getEntryCurrentRowIndex(entryName);
        // 当前行的核算维度
        DynamicObject assgrpDO = (DynamicObject) model.getValue("assgrp", rowIndex);
        if (Objects.isNull(assgrpDO)) {
            return;
        }

        // 核算维度数据
        String jsonValue = assgrpDO.getString("value");
        if (StringUtils.isBlank(jsonValue)) {
            return;
        }

        // 获取现金流项目中辅助核算维度相关信息
        DynamicObjectCollection assistEntry = mainCFItem.getDynamicObjectCollection("assistentry");
        // One type id per assistentry row, so two rows give two ids; their flex field names go
        // into a set, so repeated names collapse.
        List<Long> assistTypeIds = assistEntry.stream().map(x -> x.getLong(GLField.id_("asstypeid"))).collect(Collectors.toList());
        if (assistTypeIds.isEmpty()) {
            return;
        }

        Set<String> mainCfItemFlexFields = new HashSet<>(FlexUtils.batchGetFlexFields(assistTypeIds).values());
        // 科目的核算维度数据
        Map<String, Object> accountAssgrpValueMap = (Map<String, Object>) SerializationUtils.fromJsonString(jsonValue, Map.class);
        // 转换为以现金流量项目核算维度为准的新核算维度
        Map<String, Object> mappingValue = AccountItemValueMappingHelper.getMappingValue(accountAssgrpValueMap, mainCfItemFlexFields);

        // 核算维度保存
        Long rebuildAssgrpId = FlexUtils.saveFlexData(mappingValue);
        // A zero id stops the method before anything is written, so the header and the entry stay
        // unchanged.
        if (rebuildAssgrpId.longValue() == 0) {
            // 平台错误，保存核算维度数据失败
            return;
        }
        // 更新表头和分录维度字段
        model.setValue("mcfassgrp", rebuildAssgrpId);
        FlexEdit flexEdit = (FlexEdit) view.getControl("mcfassgrp");
        flexEdit.setFlexModelValue(rebuildAssgrpId, 0);
        model.setValue("maincfassgrp", rebuildAssgrpId, rowIndex);
        FlexEdit entryFlexEdit = (FlexEdit) view.getControl("maincfassgrp");
        entryFlexEdit.setFlexModelValue(rebuildAssgrpId, rowIndex);
    }
}
