// Stand-in for the host platform: FilterArgs, written from its callers.
package kd.bos.ext.fi.gl.flexplugin;

public class FilterArgs {
}
