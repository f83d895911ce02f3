/*
 * Base class for assist-group handlers. It holds the two lookup caches that subclasses read and
 * fill, and adds range and plain query helpers over QueryServiceHelper.
 */
package kd.fi.gl.util.assistgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractAssistGroup implements IAssistGroup {
    //用来存储对应核算项标准的id 格式(核算项*标准编码，标准id)
    protected Map<String, Long> standardMap = new HashMap<>();

    //用来存储核算项的辅助资料分组 格式(核算项*分组编码，辅助资料集合)
    protected Map<String, DataSet> groupMap = new HashMap<>();

    @Override
    public IAssistGroup initData(Map<String, Long> standardMap, Map<String, DataSet> groupMap) {
        // Replaces the caches with the caller's maps, so several handlers can fill and read the
        // same maps.
        this.standardMap = standardMap;
        this.groupMap = groupMap;
        return this;
    }

    //按编码区间[起始编码, 结束编码]查询，按编码排序
    protected DataSet queryContinueNumber(List<String> acctNumbers, List<QFilter> filters, String sel, String entityName) {
        // Only a list of exactly two codes is used as an inclusive start-to-end range; a list of
        // any other size, or null, returns null.
        if(acctNumbers != null && acctNumbers.size() == 2){
            String acctNumber0 = acctNumbers.get(0);
            String acctNumber1 = acctNumbers.get(1);

            QFilter filterMin = new QFilter("number", ">=", acctNumber0);
            QFilter filterMax = new QFilter("number", "<=", acctNumber1);
            List<QFilter> filterList = new ArrayList<>();
            // The caller's filters are copied, so the bounds are not added to its list.
            filterList.addAll(filters);
            filterList.add(filterMin);
            filterList.add(filterMax);
            DataSet acctSet = QueryServiceHelper.queryDataSet("ReClassUtils.queryDataSet", entityName,sel,
                    filterList.toArray(new QFilter[]{}),"number");

            return acctSet;
        }
        return null;
    }

    protected DataSet queryDataSet(String algoKey, String entityId, String sel, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityId, sel, filters, null);
    }
}
