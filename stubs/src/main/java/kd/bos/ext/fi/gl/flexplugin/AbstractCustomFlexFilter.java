// Stand-in for the host platform: AbstractCustomFlexFilter, written from its callers.
package kd.bos.ext.fi.gl.flexplugin;

public class AbstractCustomFlexFilter {
}
