// Stand-in for the host platform: CloseCallBack, written from its callers.
package kd.bos.form;

public class CloseCallBack {
    private Object plugin;
    private String className;
    private String actionId;
    public CloseCallBack() { }
    public CloseCallBack(Object plugin, String actionId) { this.plugin = plugin; this.className = plugin == null ? null : plugin.getClass().getName(); this.actionId = actionId; }
    public CloseCallBack(String className, String actionId) { this.className = className; this.actionId = actionId; }
    public Object getPlugin() { return plugin; }
    public String getClassName() { return className; }
    public String getActionId() { return actionId; }
}
