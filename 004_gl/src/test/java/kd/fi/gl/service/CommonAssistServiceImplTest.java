/*
 * Checks that CommonAssistServiceImpl.getCommonAssist returns one map for each common assist entry
 * of each account table, holding the table number, a filter key and the assist number.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import org.junit.jupiter.api.Test;

/** Job 44: the micro-service listing the common assist dimensions of every account table. */
class CommonAssistServiceImplTest {

    @Test
    void eachCommonAssistOfATableComesWithItsFilterKey() {
        DataStore.reset();
        DynamicObject table = Fixture.save("bd_accounttable", "number", "T1", "name", "Table one");
        // Entries are added to the already saved table, which is then saved again so that the
        // second save stores them.
        DynamicObjectCollection entries = table.getDynamicObjectCollection("comassistentry");
        for (String number : new String[] {"CA1", "CA2"}) {
            DynamicObject entry = entries.addNew();
            entry.set("comassistnumber", number);
            entry.set("comassistname", number + " name");
        }
        SaveServiceHelper.save(new DynamicObject[] {table});
        // T2 has no entries and must contribute no rows.
        Fixture.save("bd_accounttable", "number", "T2", "name", "No common assist");
        List<String> got = new ArrayList<>();
        for (Map<String, Object> row : new CommonAssistServiceImpl().getCommonAssist()) {
            got.add(row.get("accountTableNumber") + ":" + row.get("commonAssistKey") + ":" + row.get("commonAssistNumber"));
        }
        // Sorted so the assertion does not depend on the order in which the service returns rows.
        got.sort(null);
        // T1's first and second entries get the keys comassist1 and comassist2, and T2 adds
        // nothing.
        assertEquals(java.util.Arrays.asList("T1:comassist1:CA1", "T1:comassist2:CA2"), got);
    }
}
