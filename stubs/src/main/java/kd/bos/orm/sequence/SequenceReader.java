// Stand-in for the host platform: SequenceReader, written from its callers.
package kd.bos.orm.sequence;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.standin.DataStore;

/** Hands out new ids from the store's counter. */
public class SequenceReader {
    public SequenceReader(DBRoute route) {
    }

    /** count new ids, in an array of the given one's type (Long[] here). */
    @SuppressWarnings("unchecked")
    public <T> T[] getSequences(T[] array, String tableName, int count) {
        Object[] r = Arrays.copyOf(array, count);
        for (int i = 0; i < count; i++) {
            r[i] = DataStore.newId();
        }
        return (T[]) r;
    }

    /** Gives the objects and their entry rows ids where they have none. */
    public void autoSetPrimaryKey(DynamicObject[] objs, DynamicObjectType type) {
        for (DynamicObject o : objs) {
            DataStore.assignIds(o);
        }
    }
}
