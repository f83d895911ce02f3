// Stand-in for the host platform: AbstractCustomFlexFilter, written from its callers.
package kd.bos.ext.fi.gl.flexplugin;

/** A plug-in (registered in gl_flexplugin per base data entity) that gives the filter of a flex value list. */
public abstract class AbstractCustomFlexFilter {
    public abstract FilterInfo getCustomFilter(FilterArgs args);
}
