// Stand-in for the host platform: QingLinkageInfo, written from its callers.
package kd.bos.entity.qing;

public class QingLinkageInfo {
    private String formKey, formDisplayName, formPrimaryKey;
    public String getFormKey() { return formKey; }
    public void setFormKey(String formKey) { this.formKey = formKey; }
    public String getFormDisplayName() { return formDisplayName; }
    public void setFormDisplayName(String formDisplayName) { this.formDisplayName = formDisplayName; }
    public String getFormPrimaryKey() { return formPrimaryKey; }
    public void setFormPrimaryKey(String formPrimaryKey) { this.formPrimaryKey = formPrimaryKey; }
}
