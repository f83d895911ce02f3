// Stand-in for the host platform: FlexService, written from its callers.
package kd.bos.flex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stores flex data combinations as gl_assist rows ("value" and "assvals" hold the combination's JSON, each
 * dimension key its value too): an equal combination already stored keeps its id, a new one gets a new row.
 */
public class FlexService {
    private static final String ENTITY = "gl_assist";

    public static synchronized Long saveFlexData(MainEntityType flexEntityType, FlexEntireData data) {
        String value = data.concatFlexData();
        DynamicObject[] found = BusinessDataServiceHelper.load(ENTITY, "id,value",
            new QFilter[] {new QFilter("value", "=", value)});
        if (found.length > 0) {
            data.setId(found[0].getLong("id"));
            return data.getId();
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("value", value);
        row.set("assvals", value);
        for (FlexEntireData.FlexData d : data.getFlexDatas()) {
            if (d.getPropId() != null) {
                row.set(d.getPropId(), d.getValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        data.setId(row.getLong("id"));
        return data.getId();
    }

    public static void batchSaveFlexData(MainEntityType flexEntityType, List<FlexEntireData> datas) {
        for (FlexEntireData d : datas) {
            saveFlexData(flexEntityType, d);
        }
    }

    public static void batchSaveFlexData(int flexTypeId, List<FlexEntireData> datas) {
        batchSaveFlexData((MainEntityType) null, datas);
    }
}
