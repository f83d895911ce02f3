// Stand-in for the host platform: FilterInfo, written from its callers.
package kd.bos.ext.fi.gl.flexplugin;

import kd.bos.orm.query.QFilter;

/** The filter a custom flex filter gives. */
public class FilterInfo {
    private final QFilter filter;

    public FilterInfo(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }
}
