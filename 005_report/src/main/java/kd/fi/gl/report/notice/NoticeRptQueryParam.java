/*
 * Reads and checks the filter of a notice report query once, at construction, and exposes the
 * results through getters. The constructor throws a GLException with a localized message when the
 * query parameter, its filter, the organization or the currency is missing. The operating
 * organization falls back to 0 and the check type to "0" when absent. Table head filters are
 * copied and trimmed by notice type, so only the filters for the received or the sent side remain.
 */
package kd.fi.gl.report.notice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;

public class NoticeRptQueryParam {
    /**
     * Used as the check type when the filter has no checktype property.
     */
    private final static String DEFAULT_CHECK_TYPE = "0";
    private final static String FILTER_KEY_CHECKTYPE = "checktype";
    private final static String FILTER_KEY_INCLUDECHECKOUT = "includecheckout";
    private final static String FILTER_KEY_STATUS = "status";
    private final static String FILTER_KEY_ORG = "org";
    private final static String FILTER_KEY_OP_ORG = "oporg";
    private final static String FILTER_KEY_CURRENCY = "currencyfield";
    private final static String START_DATE ="startdate";
    private final static String END_DATE = "enddate";

    /**
     * Entity form id of the notices, such as gl_acnotice or gl_cfnotice as passed in by the report
     * plugins.
     */
    private String formId;

    private ReportQueryParam param;
    private FilterInfo filterInfo;
    private Long orgId;

    private Long opOrgId;
    private Long currencyId;
    private String checkStatus;
    private Boolean includeCheckOutNotices;
    private String noticeCheckType;

    private Date startDate;
    private Date endDate;

    /**
     * Copy of the filter's table head items without the other side's items, filled in by
     * setTableHeadFiltersByType.
     */
    private List<FilterItemInfo> tableHeadFilters;

    /**
     * Never null: a missing sort info is stored as an empty string.
     */
    private String sortInfo;

    public String getFormId() {
        return formId;
    }

    // "0": received notices, "1": sent notices
    private String type;

    /**
     * The order of steps matters: type and filterInfo must be assigned before
     * setTableHeadFiltersByType runs, because it reads both.
     */
    protected NoticeRptQueryParam(ReportQueryParam param, String formId, String type) {
        if (null == param) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("\u901a\u77e5\u5355\u67e5\u8be2\u8fc7\u6ee4\u6761\u4ef6\u4e0d\u5b58\u5728", "NoticeRptQueryParam_0", "fi-gl-report"));
        }
        this.type = type;
        this.formId = formId;
        this.sortInfo = param.getSortInfo() == null ? "" : param.getSortInfo();
        this.param = param;
        this.filterInfo = param.getFilter();
        if (null == filterInfo) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("\u901a\u77e5\u5355\u67e5\u8be2\u8fc7\u6ee4\u6761\u4ef6\u4e0d\u5b58\u5728", "NoticeRptQueryParam_0", "fi-gl-report"));
        }
        setTableHeadFiltersByType();
        DynamicObject orgDyn = filterInfo.getDynamicObject(FILTER_KEY_ORG);
        if (null == orgDyn) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("\u901a\u77e5\u5355\u67e5\u8be2\u8fc7\u6ee4\u6761\u4e2d\u6838\u7b97\u7ec4\u7ec7\u4e0d\u5b58\u5728", "NoticeRptQueryParam_1", "fi-gl-report"));
        }
        this.orgId = orgDyn.getLong("id");

        DynamicObject opOrgDyn = filterInfo.getDynamicObject(FILTER_KEY_OP_ORG);
        if (null == opOrgDyn) {
            // A missing operating organization is stored as 0, not null.
            opOrgId = 0L;
        }else {
            opOrgId = opOrgDyn.getLong("id");
        }

        DynamicObject currencyDyn = filterInfo.getDynamicObject(FILTER_KEY_CURRENCY);
        if (null == currencyDyn) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("\u901a\u77e5\u5355\u67e5\u8be2\u8fc7\u6ee4\u6761\u4e2d\u5e01\u522b\u4e0d\u5b58\u5728", "NoticeRptQueryParam_2", "fi-gl-report"));
        }
        this.noticeCheckType = filterInfo.containProp(FILTER_KEY_CHECKTYPE)? filterInfo.getString(FILTER_KEY_CHECKTYPE) : DEFAULT_CHECK_TYPE;
        this.currencyId = currencyDyn.getLong("id");
        // Status, the include-checkout flag and both dates are read without checks, so they hold
        // whatever the filter returns for absent items.
        this.checkStatus = filterInfo.getString(FILTER_KEY_STATUS);
        this.includeCheckOutNotices = filterInfo.getBoolean(FILTER_KEY_INCLUDECHECKOUT);
        this.startDate = filterInfo.getDate(START_DATE);
        this.endDate = filterInfo.getDate(END_DATE);

    }

    /**
     * Keeps only the table head filters that apply to the notice type:
     * received notices drop the "send" filters, sent notices drop the "receive" filters.
     * */
    private void setTableHeadFiltersByType(){
        // Items are removed from this copy only, not from the list returned by the filter.
        this.tableHeadFilters = new ArrayList<>(filterInfo.getTableHeadFilterItems());
        // Any type other than "0" counts as sent; for example, type "1" removes every item whose
        // property name starts with receive.
        if(type.equals("0")){
            tableHeadFilters.removeIf(x -> x.getPropName().startsWith("send"));
        }else{
            tableHeadFilters.removeIf(x -> x.getPropName().startsWith("receive"));
        }
    }


    protected ReportQueryParam getParam() {
        return param;
    }

    protected FilterInfo getFilterInfo() {
        return filterInfo;
    }

    protected Long getOrgId() {
        return orgId;
    }

    protected Long getOpOrgId() {
        return opOrgId;
    }

    protected Long getCurrencyId() {
        return currencyId;
    }

    protected String getCheckStatus() {
        return checkStatus;
    }

    protected Boolean getIncludeCheckOutNotices() {
        return includeCheckOutNotices;
    }

    protected String getNoticeCheckType() {
        return noticeCheckType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Returns the internal list itself, so a caller that changes it also changes the filters held
     * here.
     */
    public List<FilterItemInfo> getTableHeadFilters() {
        return tableHeadFilters;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public String getType() {
        return type;
    }
}
