/*
 * Reads an item's checkitementry rows once in the constructor into three collections keyed by flex
 * field: every flex field in row order, the required ones, and the detail-only ones. The two maps
 * go from flex field to the assist type name, and one row can land in both.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.wrap.DynWrapper;

/**
 * 带核算维度的项目（科目、现金流量项目）：核算维度、必录维度、须录明细的维度（来自 checkitementry）
 */
public class ItemWrapper extends DynWrapper {

    private final List<String> flexFieldList = new ArrayList<>(4);
    private final Map<String, String> requiredFlexs = new LinkedHashMap<>(4);
    private final Map<String, String> detailFlexs = new LinkedHashMap<>(4);

    public ItemWrapper(DynamicObject dyn) {
        super(dyn);
        DynamicObjectCollection checkItems = dyn.getDynamicObjectCollection("checkitementry");
        // With no checkitementry collection, all three stay empty.
        if (checkItems == null) {
            return;
        }
        for (DynamicObject checkItem : checkItems) {
            DynamicObject asstType = checkItem.getDynamicObject("asstactitem");
            // Rows without an assist type are skipped entirely.
            if (asstType == null) {
                continue;
            }
            String flexField = asstType.getString("flexfield");
            String name = asstType.getString("name");
            // The list keeps duplicates, while each map keeps one entry per flex field, holding
            // the last name seen, in first-insertion order.
            flexFieldList.add(flexField);
            if (checkItem.getBoolean("isrequire")) {
                requiredFlexs.put(flexField, name);
            }
            if (checkItem.getBoolean("isdetail")) {
                detailFlexs.put(flexField, name);
            }
        }
    }

    /**
     * Returns the internal list itself, so callers that change it change the wrapper.
     */
    public List<String> getFlexFieldList() {
        return flexFieldList;
    }

    /**
     * Flex field to assist name, for the dimensions that must be entered.
     */
    public Map<String, String> getRequiredFlexs() {
        return requiredFlexs;
    }

    /**
     * Flex field to assist name, for the dimensions that take detail values only.
     */
    public Map<String, String> getDetailFlexs() {
        return detailFlexs;
    }
}
