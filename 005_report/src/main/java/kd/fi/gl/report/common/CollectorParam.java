/*
 * Carries what a data fetch function needs from the report collector: the output row meta, two
 * account maps, a summary scheme and the query parameter, all set through the constructor.
 */
package kd.fi.gl.report.common;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.DailyRptQueryParam;
import kd.fi.gl.report.MulOrgQPRpt;

public class CollectorParam {

    // 汇总方案
    private SumSchema sumSchema;

    // 输出字段类型
    private RowMeta rowMeta;

    // 科目节点
    private Map<Object, TreeNode> accMasterIdMap;

    // 科目缓存
    private Map<Object, TreeNode> accIdMap;

    // 查询参数
    private MulOrgQPRpt param;

    /**
     * @param rowMeta        输出字段类型
     * @param accIdMap       科目缓存
     * @param accMasterIdMap 科目节点
     * @param sumSchema      汇总方案
     * @param param          查询参数
     */
    public CollectorParam(RowMeta rowMeta, Map<Object, TreeNode> accIdMap, Map<Object, TreeNode> accMasterIdMap, SumSchema sumSchema, MulOrgQPRpt param) {
        this.rowMeta = rowMeta;
        this.sumSchema = sumSchema;
        this.accIdMap = accIdMap;
        this.accMasterIdMap = accMasterIdMap;
        this.param = param;
    }

    public SumSchema getSumSchema() {
        return sumSchema;
    }

    public void setSumSchema(SumSchema sumSchema) {
        this.sumSchema = sumSchema;
    }

    /**
     * Output layout: the fetch functions size their arrays from its field count and resolve output
     * column positions from it.
     */
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Map<Object, TreeNode> getAccMasterIdMap() {
        return accMasterIdMap;
    }

    public Map<Object, TreeNode> getAccIdMap() {
        return accIdMap;
    }

    /**
     * The fetch functions cast this to DailyRptQueryParam, so the value must be of that type when
     * they use it. setParam ensures this, but a value passed only through the constructor must
     * already be one.
     */
    public MulOrgQPRpt getParam() {
        return param;
    }

    public void setParam(DailyRptQueryParam param) {
        this.param = param;
    }

}
