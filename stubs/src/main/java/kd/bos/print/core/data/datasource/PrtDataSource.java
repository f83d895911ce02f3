// Stand-in for the host platform: PrtDataSource, written from its callers.
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

/** A data source of a print template: its name, the fields it queries, and the page, form and bill it prints. */
public abstract class PrtDataSource {
    private String dsName, pageId, formId;
    private Object pkId;
    private final List<String> queryField = new ArrayList<>();
    public String getDsName() { return dsName; }
    public void setDsName(String dsName) { this.dsName = dsName; }
    public List<String> getQueryField() { return queryField; }
    public void addField(String field) { if (!queryField.contains(field)) queryField.add(field); }
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
}
