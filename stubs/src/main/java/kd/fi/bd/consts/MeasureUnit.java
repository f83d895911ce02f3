// Stand-in for the host platform (its other module, fi.bd): MeasureUnit, written from its callers.
package kd.fi.bd.consts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MeasureUnit {
    /** Whether the measure unit belongs to the group (any unit matches when no group is set). */
    public static boolean matchGroup(long unitId, long groupId) {
        if (groupId == 0) {
            return true;
        }
        DynamicObject unit = QueryServiceHelper.queryOne("bd_measureunits", "group",
                new QFilter[] { new QFilter("id", "=", unitId) });
        return unit != null && unit.getLong("group") == groupId;
    }
}
