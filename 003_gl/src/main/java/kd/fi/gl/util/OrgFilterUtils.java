/*
 * Restricts F7 basedata selection lists to organizations. It queries bos_org_structure for the
 * orgs in the default view of a given tree type, optionally only leaf nodes, and appends an "id
 * in" filter on those ids to the list's filter parameter. Entity ids bos_org and bos_adminorg map
 * to view types "15" and "01". Every other entity gets the always-true filter "1=1", so its list
 * is not narrowed.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgFilterUtils {

    public static void addOrgFilterToF7ByEntityId(BeforeF7SelectEvent e, String entityId, boolean onlyLeaf) {
        addFilterToF7(e, getOrgFilterByEntityId(entityId, onlyLeaf));
    }

    public static void addOrgFilterToF7ByViewType(BeforeF7SelectEvent e, String orgViewType, boolean onlyLeaf) {
        addFilterToF7(e, getOrgFilterByViewType(orgViewType, onlyLeaf));
    }

    public static QFilter getOrgFilterByEntityId(String entityId, boolean onlyLeaf) {
        if("bos_org".equals(entityId))
            return getOrgFilterByViewType("15", onlyLeaf);
        else if("bos_adminorg".equals(entityId))
            return getOrgFilterByViewType("01", onlyLeaf);
        else
            return QFilter.of("1=1");
    }

    /**
     * All matching org ids are loaded into memory. If none match, the filter is "id in" an empty
     * list.
     */
    public static QFilter getOrgFilterByViewType(String orgViewType, boolean onlyLeaf) {
        List<Long> orgIds = new ArrayList<>(64);
        QFBuilder qfBuilder = new QFBuilder().add("view.treetype", "=", orgViewType).add("view.isdefault","=", true);
        if(onlyLeaf)
            qfBuilder.add("isLeaf","=", true);

        // The DataSet is closed by try-with-resources once the ids are copied out.
        try(DataSet ds = QueryServiceHelper.queryDataSet(OrgFilterUtils.class.getName(),
                "bos_org_structure","org", qfBuilder.toArray(),null)){
            ds.forEachRemaining(row -> orgIds.add(row.getLong("org")));
        }
        return new QFilter("id", "in", orgIds);
    }

    private static void addFilterToF7(BeforeF7SelectEvent e, QFilter filter) {
        // The cast requires the F7 to be shown through a ListShowParameter. The filter is appended
        // to that list's existing QFilters rather than replacing them.
        ListShowParameter list = (ListShowParameter)e.getFormShowParameter();
        List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
        qFilters.add(filter);
    }
}
