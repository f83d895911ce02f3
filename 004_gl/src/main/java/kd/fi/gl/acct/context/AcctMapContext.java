/*
 * Holds eight maps from AcctMapContextKey to QueryTask, one for each combination of three flags:
 * profit-and-loss fetch type or not, currency id 0 (the CU maps) or not, and reclassification
 * fetch type or not. getAcctKeyObjectObjectMap sorts a fetch type and currency id into one bucket
 * and returns that live map, so callers read and add tasks through it. clear empties every bucket
 * but keeps the map objects.
 */
package kd.fi.gl.acct.context;

import java.util.HashMap;
import java.util.Map;

import kd.fi.gl.acct.action.QueryTask;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;

/**
 * @description 科目过滤，查询数据值过滤
 */
public class AcctMapContext {

    /**
     * 损益类&币别&包含重分类
     */
    private Map<AcctMapContextKey, QueryTask> PL_CU_RC = new HashMap<>(16);

    /**
     * 非损益类&币别&包含重分类
     */
    private Map<AcctMapContextKey, QueryTask> NPL_CU_RC = new HashMap<>(16);

    /**
     * 损益类&非币别&包含重分类
     */
    private Map<AcctMapContextKey, QueryTask> PL_NCU_RC;

    /**
     * 非损益类&非币别&包含重分类
     */
    private Map<AcctMapContextKey, QueryTask> NPL_NCU_RC = new HashMap<>(16);

    /**
     * 损益类&币别&不包含重分类
     */
    private Map<AcctMapContextKey, QueryTask> PL_CU_NRC;

    /**
     * 非损益类&币别&不包含重分类
     */
    private Map<AcctMapContextKey, QueryTask> NPL_CU_NRC;

    /**
     * 损益类&非币别&不包含重分类
     */
    private Map<AcctMapContextKey, QueryTask> PL_NCU_NRC;

    /**
     * 非损益类&非币别&不包含重分类
     */
    private Map<AcctMapContextKey, QueryTask> NPL_NCU_NRC;

    /**
     * Together with the field initialisers, every bucket starts as an empty map. A lookup
     * therefore returns null only if a setter has stored null.
     */
    public AcctMapContext() {
        PL_NCU_RC = new HashMap<>(16);

        PL_CU_NRC = new HashMap<>(16);
        NPL_CU_NRC = new HashMap<>(16);
        PL_NCU_NRC = new HashMap<>(16);
        NPL_NCU_NRC = new HashMap<>(16);
    }

    public Map<AcctMapContextKey, QueryTask> getPL_CU_RC() {
        return PL_CU_RC;
    }

    /**
     * Each setter replaces a bucket outright. A null stored here is returned as-is by the lookup
     * and skipped by clear.
     */
    public void setPL_CU_RC(Map<AcctMapContextKey, QueryTask> PL_CU_RC) {
        this.PL_CU_RC = PL_CU_RC;
    }

    public Map<AcctMapContextKey, QueryTask> getNPL_CU_RC() {
        return NPL_CU_RC;
    }

    public void setNPL_CU_RC(Map<AcctMapContextKey, QueryTask> NPL_CU_RC) {
        this.NPL_CU_RC = NPL_CU_RC;
    }

    public Map<AcctMapContextKey, QueryTask> getPL_NCU_RC() {
        return PL_NCU_RC;
    }

    public void setPL_NCU_RC(Map<AcctMapContextKey, QueryTask> PL_NCU_RC) {
        this.PL_NCU_RC = PL_NCU_RC;
    }

    public Map<AcctMapContextKey, QueryTask> getNPL_NCU_RC() {
        return NPL_NCU_RC;
    }

    public void setNPL_NCU_RC(Map<AcctMapContextKey, QueryTask> NPL_NCU_RC) {
        this.NPL_NCU_RC = NPL_NCU_RC;
    }

    public Map<AcctMapContextKey, QueryTask> getPL_CU_NRC() {
        return PL_CU_NRC;
    }

    public void setPL_CU_NRC(Map<AcctMapContextKey, QueryTask> PL_CU_NRC) {
        this.PL_CU_NRC = PL_CU_NRC;
    }

    public Map<AcctMapContextKey, QueryTask> getNPL_CU_NRC() {
        return NPL_CU_NRC;
    }

    public void setNPL_CU_NRC(Map<AcctMapContextKey, QueryTask> NPL_CU_NRC) {
        this.NPL_CU_NRC = NPL_CU_NRC;
    }

    public Map<AcctMapContextKey, QueryTask> getPL_NCU_NRC() {
        return PL_NCU_NRC;
    }

    public void setPL_NCU_NRC(Map<AcctMapContextKey, QueryTask> PL_NCU_NRC) {
        this.PL_NCU_NRC = PL_NCU_NRC;
    }

    public Map<AcctMapContextKey, QueryTask> getNPL_NCU_NRC() {
        return NPL_NCU_NRC;
    }

    public void setNPL_NCU_NRC(Map<AcctMapContextKey, QueryTask> NPL_NCU_NRC) {
        this.NPL_NCU_NRC = NPL_NCU_NRC;
    }


    /**
     * description 根据科目类型，取值类型，进行划分后，获取相应的map集合
     *
     * @param fetchType 取值类型
     * @param currencyId 币别
     */
    public Map<AcctMapContextKey, QueryTask> getAcctKeyObjectObjectMap(String fetchType, Long currencyId) {
        // The two flags are decided independently. A fetch type found in neither set lands in an
        // NPL NRC bucket.
        boolean pl = BCMBalanceIndexParam.getSubPlFetchType().contains(fetchType);
        boolean rc = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);
        Map<AcctMapContextKey, QueryTask> acctMap = null;
        if (pl) {
            if (rc) {
                // currencyId is unboxed for this comparison, so a null id throws
                // NullPointerException. For example, a profit-and-loss reclass fetch type with
                // currency 7 returns PL_NCU_RC.
                if (0L == currencyId) {
                    acctMap = getPL_CU_RC();
                } else {
                    acctMap = getPL_NCU_RC();
                }
            } else {
                if (0L == currencyId) {
                    acctMap = getPL_CU_NRC();
                } else {
                    acctMap = getPL_NCU_NRC();
                }
            }
        } else {
            if (rc) {
                if (0L == currencyId) {
                    acctMap = getNPL_CU_RC();
                } else {
                    acctMap = getNPL_NCU_RC();
                }
            } else {
                if (0L == currencyId) {
                    acctMap = getNPL_CU_NRC();
                } else {
                    acctMap = getNPL_NCU_NRC();
                }
            }
        }
        return acctMap;
    }

    /**
     * Buckets are emptied in place rather than replaced, so maps handed out earlier by the lookup
     * are emptied as well.
     */
    public void clear() {
        clearMap(this.PL_CU_RC);
        clearMap(this.NPL_CU_RC);
        clearMap(this.NPL_NCU_RC);
        clearMap(this.PL_NCU_RC);
        clearMap(this.PL_CU_NRC);
        clearMap(this.NPL_CU_NRC);
        clearMap(this.PL_NCU_NRC);
        clearMap(this.NPL_NCU_NRC);
    }

    private void clearMap(Map<AcctMapContextKey, QueryTask> map) {
        if (null != map) {
            map.clear();
        }
    }
}
