// Stand-in for the host platform: FlexPanelAp, written from its callers.
package kd.bos.metadata.form.container;

public class FlexPanelAp {
}
