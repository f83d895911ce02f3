// Stand-in for the host platform: IListColumn, written from its callers.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();
    java.util.Map<String, Object> getUserConfigColumnSettings();
    void setVisible(int visible);
    void setCaption(kd.bos.dataentity.entity.ILocaleString caption);
}
