/*
 * Wraps a dynamic object so its properties can be read by name through an index map built once
 * from the object's type. Each value is cached on its first read.
 */
package kd.fi.gl.wrap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class DynPropertyWrapper{
    private DynamicObject dynamicObject;
    private Map<String ,Integer> propertyNameToIndexMap;
    private Map<String ,Object> propertyNameToValueMap;

    public DynPropertyWrapper(DynamicObject accountDyn){
        this.dynamicObject = accountDyn;
        this.propertyNameToIndexMap = new HashMap<>(8);
        // Indexes every property of the object's type by name, so later lookups skip the type's
        // property list.
        dynamicObject.getDynamicObjectType().getProperties().forEach(property -> propertyNameToIndexMap.put(property.getName(), property.getOrdinal()));
        this.propertyNameToValueMap = new HashMap<>(8);
    }

    public DynamicObject getDynamicObject(){
        return this.dynamicObject;
    }

    /**
     * 获取该属性的下标，不存在时返回-1
     */
    public int getPropertyIndex(String propertyName){
        return propertyNameToIndexMap.getOrDefault(propertyName, -1);
    }

    /**
     * 获得该属性的值
     */
    public Object getValueByPropertyName(String propertyName) {
        // Cached values, including null, are returned without reading the object again. Changes
        // made to the object after the first read are therefore not reflected.
        if(propertyNameToValueMap.containsKey(propertyName)){
            return propertyNameToValueMap.get(propertyName);
        }
        int propertyIndex = getPropertyIndex(propertyName);
        if(propertyIndex != -1){
            Object value = dynamicObject.get(propertyIndex);
            propertyNameToValueMap.put(propertyName,value);
            return value;
        }
        // An unknown name raises KDBizException with the localized message naming the property.
        throw new KDBizException(String.format(ResManager.loadKDString("当前动态对象不存在%s属性","AccountProperty_0","fi-gl-mservice",new Object[0]),propertyName));
    }

}
