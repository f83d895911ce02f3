// Stand-in for the host platform: ConfirmCallBackListener, written from its callers.
package kd.bos.form;

public class ConfirmCallBackListener {
    private String callBackId;
    private Object plugin;
    public ConfirmCallBackListener(String callBackId) { this.callBackId = callBackId; }
    public ConfirmCallBackListener(String callBackId, Object plugin) { this.callBackId = callBackId; this.plugin = plugin; }
    public String getCallBackId() { return callBackId; }
    public Object getPlugin() { return plugin; }
}
