// Stand-in for the host platform: DBServiceHelper, written from its callers.
package kd.bos.servicehelper;

import kd.bos.standin.DataStore;

public class DBServiceHelper {
    /** count new ids from the store's counter. */
    public static long[] genLongIds(String tableName, int count) {
        long[] r = new long[count];
        for (int i = 0; i < count; i++) {
            r[i] = DataStore.newId();
        }
        return r;
    }
}
