/*
 * Converts common-assist value ids into master ids for one account table. The constructor loads
 * the table's ordered assist definitions, and buildData must then run before any call to
 * convertMid. buildData queries each assist's value entity for the ids given at that assist's
 * position. convertMid then maps ids by 1-based assist position.
 */
package kd.fi.gl.comassist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.CommonAssistUtil;

public class ComassistMidTransterModel {

    private Map<Integer, Map<Long, Long>> map = new HashMap<>(10);

    private List<CommonAssist> list;

    public ComassistMidTransterModel(Long tableId) {
        ComAssistTable table = ComAssistTable.get(tableId);
        list = table.getCommonAssists();
    }

    public void buildData(Map<Integer, Set<Long>> data) {
        for (int i = 0; i < list.size(); i++) {
            // Positions are 1-based: list index 0 reads data key 1 and is stored under key 1.
            Map<Long, Long> idsMap = queryId2Mid(list.get(i).valueSource, data.get(i + 1));
            map.put(i + 1, idsMap);
        }
    }

    public long convertMid(int i, long id) {
        if (id == 0) {
            return 0L;
        }
        // Ids absent from the map pass through unchanged, and an id of 0 always returns 0.
        return map.get(i).get(id) == null ? id : map.get(i).get(id);
    }

    private static Map<Long, Long> queryId2Mid(String entity, Set<Long> ids) {
        Objects.requireNonNull(entity);
        Map<Long, Long> idMap = new HashMap<>(100);
        boolean hasMasteridProp = CommonAssistUtil.hasMasteridProp(entity);
        // Entities without a masterid property get an empty map, so convertMid hands their ids
        // back as given.
        if (!hasMasteridProp) return idMap;
        DataSet ds = QueryServiceHelper.queryDataSet("comAssistId2Mid", entity, "id,masterid", new QFilter[]{new QFilter("id", "in", ids)}, null);
        ds.forEach(row -> {
            Long l = idMap.put(row.getLong("id"), row.getLong("masterid"));
        });
        return idMap;
    }

}
