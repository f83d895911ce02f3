/*
 * Holds the operations the dispatcher can call by name, each taking one parameter map. One builds
 * the import column template for a bill entity from its name and title rows; the other indexes the
 * properties of a flex type by their localized name.
 */
package kd.fi.gl.formplugin.excel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.form.plugin.impt.ImportEntityMapping;

public class ExcelSerivce {

    public Object getImportEntity(Map<String,Object> params){

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(params.get("billKey").toString());
        // The row maps arrive with string keys and are converted to integer keys, so {"0":
        // "number"} becomes {0: "number"}; a key that is not a number makes parseInt throw, and
        // that error reaches the caller through the reflective invoke.
        Map<Integer, String> nameRow = mapKeyStringToInterger((Map<String, String>) params.get("nameRow"));
        Map<Integer, String> titleRow = mapKeyStringToInterger((Map<String, String>) params.get("titleRow"));
        ImportEntityMapping entityMapping = ImportEntityMapping.create(mainEntityType,nameRow ,titleRow);
        ImportExcelModel model = ImportExcelModel.creatExcelModel(entityMapping);
        return model;
    }

    public Object getFlexProperties(Map<String,Object> params) {
        int flextypeid = Integer.parseInt(params.get("flextypeid").toString());
        Map<String, FlexProperty> tempFlexPropertyMap = new HashMap<>(16);
        FlexEntityMetaUtils.getFlexProperties(flextypeid).forEach(item -> {
            if (StringUtils.isNotBlank(item.getName()) && StringUtils.isNotEmpty(item.getName().getLocaleValue())) {
                // Properties without a name or with an empty localized name are skipped, and when
                // two share the same localized name the later one replaces the earlier.
                tempFlexPropertyMap.put(item.getName().getLocaleValue(), item);
            }
        });
        return tempFlexPropertyMap;
    }

    private Map<Integer,String> mapKeyStringToInterger(Map<String,String> mapping){
        Map<Integer,String> mappingNew = new HashMap<>(mapping.size());
        for (Map.Entry<String,String> entry : mapping.entrySet()){
            mappingNew.put(Integer.parseInt(entry.getKey()),entry.getValue());
        }
        return mappingNew;
    }
}
