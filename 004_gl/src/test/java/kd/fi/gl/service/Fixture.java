/*
 * Builds a DynamicObject of the named entity from alternating field name and value arguments,
 * saves it with SaveServiceHelper and returns it so callers can read its fields and primary key.
 */
package kd.fi.gl.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Puts rows into the stand-in's store: save("gl_balance", "org", 1L, "endlocal", x ...). */
final class Fixture {
    private Fixture() {
    }

    static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException and
        // a non-String name throws ClassCastException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
