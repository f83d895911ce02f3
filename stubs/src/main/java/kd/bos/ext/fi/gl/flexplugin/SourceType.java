// Stand-in for the host platform: SourceType, written from its callers.
package kd.bos.ext.fi.gl.flexplugin;

/** Where a flex value list is shown: on a bill or on a report. */
public enum SourceType {
    bill, report
}
