/*
 * Typed read access over a property map supplied by subclasses, with defaults for missing values:
 * null for objects, 0 for numbers, an empty string for text and BigDecimal.ZERO for amounts.
 * Reference properties held as DynamicObject are reduced to their primary key or number where a
 * scalar is asked for, and the inner getters follow a chain of references.
 */
package kd.fi.gl.finalprocess.info.scheme;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.fi.gl.constant.basedata.BaseDataConstant;

public abstract class AbstractPropRepository {

    public abstract Map<PropertyKey,Object> getPropRepository();

    public Object getProperty(PropertyKey property) {
        return getPropRepository().get(property);
    }

    public Object getPropertyPK(PropertyKey prop) {
        Object obj = getProperty(prop);
        return obj == null?null:((DynamicObject) obj).getPkValue();
    }

    public int getInt(PropertyKey prop) {
        Object obj = getProperty(prop);
        return obj == null?0:(int) obj;
    }
    public String getString(PropertyKey prop) {

        Object obj = getProperty(prop);
        if (obj instanceof DynamicObject){
            return (String) (((DynamicObject) obj).get(BaseDataConstant.Entity_Number.toString("")));
        }
        return obj == null?"":(String) obj;
    }

    public String getLocalString(PropertyKey prop) {

        Object obj = getProperty(prop);
        // Casting null succeeds, so a missing property returns an empty string before
        // getLocaleValue is called.
        ILocaleString localeString = (ILocaleString)obj;
        return obj == null?"":localeString.getLocaleValue();
    }

    public BigDecimal getBigDecimal(PropertyKey prop){
        Object obj = getProperty(prop);
        return obj == null? BigDecimal.ZERO:(BigDecimal) obj;
    }
    public Long getLong(PropertyKey prop){
        Object obj = getProperty(prop);
        if (obj instanceof DynamicObject){
            // A reference value must have a Long primary key and a plain value must be a Long, or
            // the casts throw ClassCastException.
            return (Long) ((DynamicObject) obj).getPkValue();
        }
        return obj == null? 0L:(long)obj;
    }
    public DynamicObject getDynamicObject(PropertyKey prop) {
        Object obj = getProperty(prop);
        return obj == null?null:(DynamicObject) obj;
    }

    public DynamicObjectCollection getDynamicObjectCollection(PropertyKey prop) {
        Object obj = getProperty(prop);
        return obj == null?null:(DynamicObjectCollection) obj;
    }

    public Object getInnerProperty(PropertyKey... props) {
        // For props (a, b, c) this takes the DynamicObject stored under a, reads b.key from it,
        // then reads c.key from that result, stopping with null once any step yields null. Every
        // value before the last must be a DynamicObject, and props needs at least one element.
        Object curPropDyo = getDynamicObject(props[0]);
        int i = 1;
        while (i < props.length && curPropDyo != null) {
            curPropDyo = ((DynamicObject) curPropDyo).get(props[i++].key);
        }
        return curPropDyo;
    }

    public int getInnerInt(PropertyKey... props) {
        Object prop = getInnerProperty(props);
        return prop == null?0:(int) prop;
    }

    public Long getInnerLong(PropertyKey... props) {
        Object prop = getInnerProperty(props);
        return prop == null?0L:(long)prop;
    }


    public String getInnerString(PropertyKey... props) {
        Object prop = getInnerProperty(props);
        return prop == null?"":(String)prop;
    }

}
