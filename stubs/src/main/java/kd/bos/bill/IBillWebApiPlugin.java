// Stand-in for the host platform: IBillWebApiPlugin, written from its callers.
package kd.bos.bill;

public interface IBillWebApiPlugin {
}
