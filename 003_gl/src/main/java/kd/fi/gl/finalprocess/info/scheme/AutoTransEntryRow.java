/*
 * For each requested property, runs the init task mapped to it on the entry row and task context,
 * and registers the value through initDynamicEntryProperty under AutoTransConstant.Entry_QTY.
 */
package kd.fi.gl.finalprocess.info.scheme;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;

public class AutoTransEntryRow extends DynamicEntryRow {

    public AutoTransEntryRow(Set<PropertyKey> propToInit, DynamicObject entryDyo, Map<String, Object> taskContext) {
        propToInit.forEach(prop -> super.initDynamicEntryProperty(AutoTransConstant.Entry_QTY, getInitTaskWithPropKey(prop).init(entryDyo, taskContext)));
    }
}
