// Stand-in for the host platform: CheckItemDetail, written from its callers.
package kd.bos.ext.fi.fcm.mservice;

/** A close-period check item as configured: number, name, its plug-in class, icon and look-into page. */
public class CheckItemDetail {
    private String number;
    private String name;
    private String pluginClass;
    private boolean isEffective = true;
    private String customizeIcon;
    private String onlineViewId;

    public CheckItemDetail() {
    }

    public CheckItemDetail(String number, String name, String pluginClass) {
        this.number = number;
        this.name = name;
        this.pluginClass = pluginClass;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getPluginClass() {
        return pluginClass;
    }

    public boolean getIsEffective() {
        return isEffective;
    }

    public void setIsEffective(boolean isEffective) {
        this.isEffective = isEffective;
    }

    public String getCustomizeIcon() {
        return customizeIcon;
    }

    public void setCustomizeIcon(String customizeIcon) {
        this.customizeIcon = customizeIcon;
    }

    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }
}
