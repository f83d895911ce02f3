// Stand-in for the host platform: IClosePeriodCheckPlugin, written from its callers.
package kd.bos.ext.fi.fcm;

public interface IClosePeriodCheckPlugin {
}
