/*
 * Chooses between date-based and period-based report querying from a filter or a raw string.
 */
package kd.fi.gl.enums.report;

import kd.bos.entity.report.FilterInfo;

/**
 * 报表查询方式
 */
public enum RptSearchType{
    /**
     * 按日期
     */
    byDate,
    /**
     * 按期间
     */
    byPeriod;

    public static RptSearchType of(FilterInfo filterInfo){
        // Only "2" selects byDate; a missing searchtype property or any other value gives
        // byPeriod.
        return (filterInfo.containProp("searchtype") && "2".equals(filterInfo.getString("searchtype")))
                ? byDate : byPeriod;
    }
    public static RptSearchType of(String searchType){
        return "2".equals(searchType) ? byDate : byPeriod;
    }
}
