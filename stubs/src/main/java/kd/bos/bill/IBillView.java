// Stand-in for the host platform: IBillView, written from its callers.
package kd.bos.bill;

public class IBillView {
}
