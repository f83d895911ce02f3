// Stand-in for the host platform: FilterItemInfo, written from its callers.
package kd.bos.entity.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** One filter condition of a report: a property, its value and how it compares. */
public class FilterItemInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String propName;
    private Object value;
    private String compareType = "=";

    public FilterItemInfo() { }
    public FilterItemInfo(String propName, Object value) { this.propName = propName; this.value = value; }
    public FilterItemInfo(String propName, Object value, String compareType) { this(propName, value); this.compareType = compareType; }
    public String getPropName() { return propName; }
    public void setPropName(String propName) { this.propName = propName; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }

    @JSONField(serialize = false) public String getString() { return value == null ? null : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : String.valueOf(value); }
    @JSONField(serialize = false) public boolean getBoolean() {
        if (value instanceof Boolean) return (Boolean) value;
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
    @JSONField(serialize = false) public long getLong() {
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (v instanceof Number) return ((Number) v).longValue();
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }
    @JSONField(serialize = false) public int getInt() { return (int) getLong(); }
    @JSONField(serialize = false) public BigDecimal getBigDecimal() {
        if (value instanceof BigDecimal) return (BigDecimal) value;
        return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }
    @JSONField(serialize = false) public Date getDate() { return value instanceof Date ? (Date) value : null; }
    @JSONField(serialize = false) public DynamicObject getDynamicObject() { return value instanceof DynamicObject ? (DynamicObject) value : null; }
    @JSONField(serialize = false) public DynamicObjectCollection getDynamicObjectCollection() { return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null; }
    @Override public FilterItemInfo clone() {
        try { return (FilterItemInfo) super.clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }
    @Override public String toString() { return propName + " " + compareType + " " + value; }
}
