// Stand-in for the host platform: SplitContainer, written from its callers.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) { properties.put("hide:" + direction, hide); }
    public void setCollapse(String panelKey, boolean collapse) { properties.put("collapse:" + panelKey, collapse); }
}
