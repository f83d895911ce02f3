/*
 * Serializable carrier for a general ledger report query: report type code, orgs, child orgs, org
 * view, book type, table, period type, periods and amount precision. The shorter constructors
 * chain into the full one with nulls for omitted values, and the setters return this so calls can
 * be chained. isKeyParamNotNull and isAllParamNotNull check completeness at two levels. The report
 * items and their expressions are transient, so they do not survive serialization and must be set
 * again afterwards.
 */
package kd.fi.gl.report;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class GLReportQueryParams implements Serializable {

    private static final long serialVersionUID = 1949040034573754802L;

    /** 不可为空 */
    private String reportTypeCode;
    /** 不可为空 */
    private Collection<Long> orgIds; // 会计主体ID
    /** 可为空 */
    private Set<Long> childOrgSet; // 下级主体集合
    /** 可为空 */
    private Long orgViewId; // 组织结构ID（可为空）
    /** 不可为空 */
    private Long acctBookTypeId; // 账簿类型ID
    /** 不可为空 */
    private Long acctTableId;// 账表方案ID
    /** 可为空 */
    private Long periodTypeId;// 期间类型ID
    /** 可为空 */
    private Collection<Long> periodIds; // 期间ID
    /** 可为空 */
    private Integer amtPrecision;// 金额精度

    /**
     * Transient, like the expressions below, so it is null after deserialization until setRptItems
     * is called.
     */
    private transient DynamicObjectCollection rptItems;
    private transient DynamicObjectCollection rptItemExpressions;

    /**
     * Leaves child orgs, org view, period type, periods and precision null.
     */
    public GLReportQueryParams(String reportTypeCode, Collection<Long> orgIds, Long acctBookTypeId, Long acctTableId) {
        this(reportTypeCode, orgIds, null, null, acctBookTypeId, acctTableId, null, null, null);
    }

    public GLReportQueryParams(String reportTypeCode, Collection<Long> orgIds, Long orgViewId, Long acctBookTypeId, Long acctTableId) {
        this(reportTypeCode, orgIds, null, orgViewId, acctBookTypeId, acctTableId, null, null, null);
    }

    /**
     * Wraps the single period id in an immutable singleton list and boxes the precision; child
     * orgs stay null, so isAllParamNotNull is false for objects built this way.
     */
    public GLReportQueryParams(String reportTypeCode, Collection<Long> orgIds, Long orgViewId, Long acctBookTypeId, Long acctTableId, Long periodTypeId,
        Long periodId, int amtPrecision) {
        this(reportTypeCode, orgIds, null, orgViewId, acctBookTypeId, acctTableId, periodTypeId, Collections.singletonList(periodId),
            Integer.valueOf(amtPrecision));
    }

    public GLReportQueryParams(String reportTypeCode, Collection<Long> orgIds, Collection<Long> childOrgSet, Long orgViewId, Long acctBookTypeId, Long acctTableId,
        Long periodTypeId, Collection<Long> periodIds, Integer amtPrecision) {
        this.reportTypeCode = reportTypeCode;
        this.orgIds = orgIds;
        // Child orgs are copied into a new HashSet, while orgIds and periodIds keep the caller's
        // collections, so later changes to those show through.
        this.childOrgSet = childOrgSet != null ? new HashSet<>(childOrgSet) : null;
        this.orgViewId = orgViewId;
        this.acctBookTypeId = acctBookTypeId;
        this.acctTableId = acctTableId;
        this.periodTypeId = periodTypeId;
        this.periodIds = periodIds;
        this.amtPrecision = amtPrecision;
    }

    public boolean isAllParamNotNull() {
        // Requires non-empty orgIds, childOrgSet and periodIds plus a non-null org view, book
        // type, table and period type; reportTypeCode and amtPrecision are not checked.
        return !(orgIds == null || orgIds.isEmpty()) && !(childOrgSet == null || childOrgSet.isEmpty()) && orgViewId != null && acctBookTypeId != null
            && acctTableId != null && periodTypeId != null && !(periodIds == null || periodIds.isEmpty());
    }

    public boolean isKeyParamNotNull() {
        // Only orgs, book type and table are required, so an object from the four-argument
        // constructor passes whenever orgIds is non-empty.
        return !(orgIds == null || orgIds.isEmpty()) && acctBookTypeId != null && acctTableId != null;
    }

    public GLReportQueryParams setReportTypeCode(String reportTypeCode) {
        this.reportTypeCode = reportTypeCode;
        return this;
    }

    public GLReportQueryParams setOrgIds(Collection<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    public GLReportQueryParams setChildOrgSet(Set<Long> childOrgSet) {
        // Unlike the constructor, this stores the given set without copying it.
        this.childOrgSet = childOrgSet;
        return this;
    }

    public GLReportQueryParams setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
        return this;
    }

    public GLReportQueryParams setAcctBookTypeId(Long acctBookTypeId) {
        this.acctBookTypeId = acctBookTypeId;
        return this;
    }

    public GLReportQueryParams setAcctTableId(Long acctTableId) {
        this.acctTableId = acctTableId;
        return this;
    }

    public GLReportQueryParams setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
        return this;
    }

    public GLReportQueryParams setPeriodIds(Collection<Long> periodIds) {
        this.periodIds = periodIds;
        return this;
    }

    public GLReportQueryParams setAmtPrecision(Integer amtPrecision) {
        this.amtPrecision = amtPrecision;
        return this;
    }

    public Collection<Long> getOrgIds() {
        return orgIds;
    }

    public Set<Long> getChildOrgSet() {
        return childOrgSet;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public Long getAcctBookTypeId() {
        return acctBookTypeId;
    }

    public Long getAcctTableId() {
        return acctTableId;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public Collection<Long> getPeriodIds() {
        return periodIds;
    }

    public Integer getAmtPrecision() {
        return amtPrecision;
    }

    public String getReportTypeCode() {
        return reportTypeCode;
    }

    public DynamicObjectCollection getRptItems() {
        return rptItems;
    }

    public GLReportQueryParams setRptItems(DynamicObjectCollection rptItems) {
        this.rptItems = rptItems;
        return this;
    }

    public DynamicObjectCollection getRptItemExpressions() {
        return rptItemExpressions;
    }

    public GLReportQueryParams setRptItemExpressions(DynamicObjectCollection rptItemExpressions) {
        this.rptItemExpressions = rptItemExpressions;
        return this;
    }

}
