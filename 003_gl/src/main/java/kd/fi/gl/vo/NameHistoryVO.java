/*
 * Collects the inputs for loading assist names for one entity under one org: the fields to select,
 * a name control date, and an id-to-name map that starts with ids and can later be filled with
 * names. Callers register ids with addAssId or addAssIdMap, read them back through getAssIdSet or
 * getAssIdNameMap, and may attach their own values under keys of their choosing through addProp
 * and getProp.
 */
package kd.fi.gl.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 辅助核算名称历史处理VO
 */
public class NameHistoryVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 辅助核算实体ID
     */
    private String entityId;

    /**
     * 主营业务组织
     */
    private Long orgId;

    /**
     * 辅助核算ID与名称
     */
    private Map<Long, String> assIdNameMap = new HashMap<>(32);

    /**
     * 待加载名称的实体查询字段
     */
    private String selectFields;

    /**
     * 名称控制日期
     */
    private Date nameCtrlDate;

    /**
     * 其他扩展属性
     * <p>
     * 调用方自定义KEY
     */
    private Map<String, Object> otherProps = new HashMap<>(32);

    public NameHistoryVO() {
        super();
    }

    /**
     * Chains to this() first. Both maps are already built by their field initialisers, so they are
     * never null, even when every argument here is null.
     */
    public NameHistoryVO(String entityId, Long orgId, String selectFields, Date nameCtrlDate) {
        this();
        this.entityId = entityId;
        this.orgId = orgId;
        this.selectFields = selectFields;
        this.nameCtrlDate = nameCtrlDate;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Returns the map's live key view, not a snapshot, so ids added later show up in it and
     * removing from it drops those entries from the map.
     */
    public Set<Long> getAssIdSet() {
        return assIdNameMap.keySet();
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public Date getNameCtrlDate() {
        return nameCtrlDate;
    }

    public void setNameCtrlDate(Date nameCtrlDate) {
        this.nameCtrlDate = nameCtrlDate;
    }

    /**
     * Stores the empty string as a placeholder name; if the id is already present, its existing
     * name is overwritten with that empty string.
     */
    public void addAssId(Long assId) {
        addAssIdMap(assId, "");
    }

    /**
     * Hands out the internal map itself, so changes the caller makes are seen by this object.
     */
    public Map<Long, String> getAssIdNameMap() {
        return assIdNameMap;
    }

    /**
     * A repeated id replaces the earlier name; a null id or name is stored as given, since HashMap
     * allows both.
     */
    public void addAssIdMap(Long assId, String name) {
        assIdNameMap.put(assId, name);
    }

    public void addProp(String key, Object val) {
        otherProps.put(key, val);
    }

    /**
     * Returns null both for a key that was never added and for a key stored with a null value.
     */
    public Object getProp(String key) {
        return otherProps.get(key);
    }

    @Override
    public String toString() {
        return "NameHistoryVO{" +
                "entityId='" + entityId + '\'' +
                ", orgId=" + orgId +
                ", assIdNameMap=" + assIdNameMap +
                ", selectFields='" + selectFields + '\'' +
                ", nameCtrlDate=" + nameCtrlDate +
                ", otherProps=" + otherProps +
                '}';
    }
}
