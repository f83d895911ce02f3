/*
 * Sums the value column per formulaid across several data sets and returns, for each formula id, a
 * map holding the total under "v" and a fixed "type" of 1. Every set is read once and closed, so
 * call should run once per runner.
 */
package kd.fi.gl.bcmbussiness;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class BcmTaskRunner implements Callable<Map<String, Map<String, Object>>> {

    private DataSet defset;
    private List<DataSet> unionSets;

    public BcmTaskRunner(DataSet defset, List<DataSet> unionSets) {
        this.defset = defset;
        this.unionSets = unionSets;
    }

    @Override
    public Map<String, Map<String, Object>> call() throws Exception {
        Map<String, Map<String, Object>> resultMap = new HashMap<>();

        if (unionSets == null) {
            unionSets = new ArrayList<>();
        }
        // The default set is appended to the caller's own list, so it is read last.
        unionSets.add(defset);

        for (DataSet dataSet : unionSets) {
            for (Row row : dataSet) {
                String acctKeyId = row.getString("formulaid");

                BigDecimal value = row.getBigDecimal("value");
                // Rows with a null value are skipped, so an id whose values are all null gets no
                // entry.
                if (value != null) {
                    Map<String, Object> acctValMap = resultMap.computeIfAbsent(acctKeyId, e -> new HashMap<>());
                    // The first value starts the entry and later rows add to it, e.g. rows A=5
                    // then A=3 give v=8.
                    if (acctValMap.isEmpty()) {
                        acctValMap.put("v", value);
                        acctValMap.put("type", 1);
                    } else {
                        BigDecimal cur = (BigDecimal) acctValMap.get("v");
                        if (cur != null) {
                            acctValMap.put("v", cur.add(value));
                        }
                    }
                }
            }
            dataSet.close();
        }

        return resultMap;
    }
}
