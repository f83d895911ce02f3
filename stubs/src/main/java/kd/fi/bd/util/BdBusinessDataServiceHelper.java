// Stand-in for the host platform (its other module, fi.bd): BdBusinessDataServiceHelper, written from its callers.
package kd.fi.bd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BdBusinessDataServiceHelper {
    /** Loads the objects of the entity with the given ids, with the selected fields. */
    public static DynamicObject[] load(Long[] ids, String selectFields, String entity) {
        return BusinessDataServiceHelper.load(entity, selectFields, new QFilter[] { new QFilter("id", "in", ids) });
    }
}
