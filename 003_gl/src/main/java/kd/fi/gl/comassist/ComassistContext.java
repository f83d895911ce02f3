/*
 * Holds one id-to-master-id conversion model per account table, built together by init and then
 * looked up by table id.
 */
package kd.fi.gl.comassist;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ComassistContext {
    private Map<Long, ComassistMidTransterModel> map = new HashMap<>(2);

    /**
     * Each entry builds a model and queries its data at once; an id repeated in a later call
     * replaces the earlier model.
     */
    public void init(Map<Long, Map<Integer, Set<Long>>> data) {
        for (Map.Entry<Long, Map<Integer, Set<Long>>> entry : data.entrySet()) {
            Long key = entry.getKey();
            Map<Integer, Set<Long>> value = entry.getValue();
            ComassistMidTransterModel table = new ComassistMidTransterModel(key);
            table.buildData(value);
            map.put(key, table);
        }
    }

    public ComassistMidTransterModel getComassistTable(long accttableid) {
        // Returns null for a table id that init never received.
        return map.get(accttableid);
    }

}
