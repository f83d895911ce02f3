// Stand-in for the host platform: DcJsonSerializer, written from its callers.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

/** DynamicObject to JSON and back, with the type and options of its binder (see DataEntitySerializer). */
public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean localeValueFull;
    private boolean serializeComplexProperty;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean localeValueFull) {
        this.localeValueFull = localeValueFull;
    }

    public void setSerializeComplexProperty(boolean serializeComplexProperty) {
        this.serializeComplexProperty = serializeComplexProperty;
    }

    public String serializeToString(Object dataEntity, Object option) {
        return JSON.toJSONString(DataEntitySerializer.toJson((DynamicObject) dataEntity, binder.isOnlyDbProperty(),
            serializeComplexProperty, localeValueFull));
    }

    public Object deserializeFromString(String json, Object option) {
        return DataEntitySerializer.fromJson(JSON.parseObject(json), binder.getType());
    }
}
