/*
 * Carries the parameters of one period-closing run as a Serializable bean: the app, form and field
 * names to close on, the org ids and book type, the waiting and current period ids, the close item
 * key, page and request ids and a request context held as text. It has no logic beyond getters and
 * setters, and it checks no field for null or consistency.
 */
package kd.fi.gl.constant.closeperiod;

import java.io.Serializable;
import java.util.List;

public class ClosePeriodInfo implements Serializable {
    /**
     * Fixed version id; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private String bizapp;
    private String formId;
    private String typeFieldName;
    private String orgFieldName;
    /**
     * Period ids, book type and close item key are typed Object, so readers must cast back to
     * whatever type the writer stored.
     */
    private Object awaitPeriodId;
    private Object booktype;
    private List<Long> orgs;
    private String pageId;
    private Object closeitemPK;
    private Object curPeriodId;
    private String requestContextStr;
    private String pageFormId;
    private List<String> orgAndBookType;
    private String requestId;

    public String getRequestContextStr() {
        return requestContextStr;
    }

    public void setRequestContextStr(String requestContextStr) {
        this.requestContextStr = requestContextStr;
    }

    public Object getAwaitPeriodId() {
        return awaitPeriodId;
    }

    public void setAwaitPeriodId(Object awaitPeriodId) {
        this.awaitPeriodId = awaitPeriodId;
    }

    public Object getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(Object curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public Object getCloseitemPK() {
        return closeitemPK;
    }

    public void setCloseitemPK(Object closeitemPK) {
        this.closeitemPK = closeitemPK;
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * Trims surrounding blanks, as do setBizapp, setFormId, setTypeFieldName and setOrgFieldName;
     * each of these throws NullPointerException when given null instead of storing it.
     */
    public void setPageId(String pageId) {
        this.pageId = pageId.trim();
    }

    public String getBizapp() {
        return bizapp;
    }

    public void setBizapp(String bizapp) {
        this.bizapp = bizapp.trim();
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId.trim();
    }

    public String getTypeFieldName() {
        return typeFieldName;
    }

    public void setTypeFieldName(String typeFieldName) {
        this.typeFieldName = typeFieldName.trim();
    }

    public String getOrgFieldName() {
        return orgFieldName;
    }

    public void setOrgFieldName(String orgFieldName) {
        this.orgFieldName = orgFieldName.trim();
    }

    public Object getBooktype() {
        return booktype;
    }

    public void setBooktype(Object booktype) {
        this.booktype = booktype;
    }

    public List<Long> getOrgs() {
        return orgs;
    }

    /**
     * The list is stored by reference, so later changes made by the caller show up here.
     */
    public void setOrgs(List<Long> orgs) {
        this.orgs = orgs;
    }

    public String getPageFormId() {
        return pageFormId;
    }

    /**
     * Stored as given, unlike setPageId, so blanks are kept and null is accepted.
     */
    public void setPageFormId(String pageFormId) {
        this.pageFormId = pageFormId;
    }

    public List<String> getOrgAndBookType() {
        return orgAndBookType;
    }

    public void setOrgAndBookType(List<String> orgAndBookType) {
        this.orgAndBookType = orgAndBookType;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
