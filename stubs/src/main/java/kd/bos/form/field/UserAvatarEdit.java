// Stand-in for the host platform: UserAvatarEdit, written from its callers.
package kd.bos.form.field;

public class UserAvatarEdit extends FieldEdit {
    private String refBasedataProp;
    public void setRefBasedataProp(String refBasedataProp) { this.refBasedataProp = refBasedataProp; }
}
