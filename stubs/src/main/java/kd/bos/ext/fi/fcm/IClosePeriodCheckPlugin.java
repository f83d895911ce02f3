// Stand-in for the host platform: IClosePeriodCheckPlugin, written from its callers.
package kd.bos.ext.fi.fcm;

/** A close-period check item's plug-in: checks one org/book/period and says whether it passes. */
public interface IClosePeriodCheckPlugin {
    CheckResult execute(CheckContext context) throws Throwable;
}
