/*
 * Builds the left-tree data set for the assist-dimension summary by delegating to the inherited
 * subsidiary-ledger query, optionally without tree nodes.
 */
package kd.fi.gl.util;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.subsidiary.SubsidiaryLeftQuery;

/**
 * 核算维度汇总表左树：与核算维度明细账左树相同的取数
 */
public class SubsiDiaryLeftQueryHelper extends SubsidiaryLeftQuery {

    /**
     * @param withTree 按 paramMap 指定的树形维度建树节点
     */
    public DataSet getLeftSet(ReportQueryParam queryParam, Map<String, Object> paramMap, boolean withTree) {
        if (!withTree) {
            // The caller's map is copied before "treename" is removed, so the caller still sees
            // its own map unchanged.
            paramMap = new java.util.HashMap<>(paramMap);
            paramMap.remove("treename");
        }
        return query(queryParam, paramMap);
    }
}
