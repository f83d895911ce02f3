/*
 * Carries the query settings for the income tax reports in one mutable object, which callers fill
 * through setters and read back through getters. The set field keeps the caller's set reference as
 * is, so later changes to that set show through the getter. The long and int fields default to 0,
 * and the String and Set fields default to null, until a setter is called.
 */
package kd.fi.gl.util;

import java.util.Set;

/**
 * 所得税表格入参
 */
public class TaxReportParam {

    /**
     * 所得税调整表 income
     * 应纳税所得额计算表 taxshow
     */
    private String type;

    /**
     * 查询账簿涉及的核算组织
     */
    private Set<Long> childOrgSet;

    /**
     * 组织视图ID
     */
    private long orgViewId;

    /**
     * 账簿类型
     */
    private long bookTypeId;

    /**
     * 科目表
     */
    private long accTableId;

    /**
     * 期间类型
     */
    private long periodTypeId;

    /**
     * 期间
     */
    private long periodId;

    /**
     * 金额精度
     */
    private int amtprecision;

    /**
     * 上级组织
     */
    private long parentOrg;

    /**
     * Nothing in this class reads or checks this value; it is held as given, and it is null until
     * set.
     */
    private String entityType;

    /**
     * The class holds this text without parsing or checking it; it is null until set.
     */
    private String selectField;

    /**
     * The class holds this text without parsing or checking it; it is null until set.
     */
    private String orderBys;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Set<Long> getChildOrgSet() {
        return childOrgSet;
    }

    /**
     * No copy is made, so the object and the caller share one set.
     */
    public void setChildOrgSet(Set<Long> childOrgSet) {
        this.childOrgSet = childOrgSet;
    }

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getAccTableId() {
        return accTableId;
    }

    public void setAccTableId(long accTableId) {
        this.accTableId = accTableId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public int getAmtprecision() {
        return amtprecision;
    }

    /**
     * This stores the value without a range check, so zero or a negative precision is kept.
     */
    public void setAmtprecision(int amtprecision) {
        this.amtprecision = amtprecision;
    }

    public long getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(long parentOrg) {
        this.parentOrg = parentOrg;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getSelectField() {
        return selectField;
    }

    public void setSelectField(String selectField) {
        this.selectField = selectField;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }
}
