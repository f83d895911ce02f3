// Stand-in for the host platform: SourceType, written from its callers.
package kd.bos.ext.fi.gl.flexplugin;

public class SourceType {
}
