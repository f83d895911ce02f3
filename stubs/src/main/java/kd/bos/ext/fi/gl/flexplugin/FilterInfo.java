// Stand-in for the host platform: FilterInfo, written from its callers.
package kd.bos.ext.fi.gl.flexplugin;

public class FilterInfo {
}
