/*
 * Parses a JSON parameter string into typed reclassification settings. The constructor reads
 * organisation, fiscal year, period, scope periods and the reclass option from the "commParam"
 * object, and keeps the "param" object as a raw map. It derives the common dimension string from
 * the whole parsed map. Getters and setters then expose these values, and formulaName is set only
 * through its setter.
 */
package kd.fi.gl.acct.param;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.util.JSONUtils;
import kd.fi.gl.acct.AcctUtil;

public class ReClassParam {
    // 核算组织编码
    private String orgNumber;
    // 会计年度
    private int fy;
    // 会计期间
    private int period;
    // 调整期间（期间参数为字符串时）
    private String adjustPeriod = "";
    // 区间期间
    private List<String> scopePeriods;
    // 公共核算维度
    private String comAssistStr;
    // 科目重分类
    private int acctReClass;
    // 科目重分类规则编码
    private String formulaName;
    // 公用参数
    private Map<String, Object> commParamMap;
    // 科目重分类特有参数
    private Map<String, Object> acctFormulaMap;
    public ReClassParam(String acctParamStr) throws IOException {
        // The input must be a JSON object that holds a "commParam" object; without it, the lookups
        // below fail with a NullPointerException.
        Map<String, Object> acctMap = (Map<String, Object>)JSONUtils.cast(acctParamStr, Map.class);
        commParamMap = (Map<String, Object>) acctMap.get("commParam");
        // The cast unboxes an Integer, so a missing "fy" throws a NullPointerException and a
        // number of another boxed type throws a ClassCastException.
        fy = (int) commParamMap.get("fy");
        orgNumber = (String) commParamMap.get("org");
        // A string period names adjustment periods and leaves period at 0.
        if (commParamMap.get("period") instanceof String) {
            adjustPeriod = AcctUtil.getPeriodParam((String) commParamMap.get("period"));
        } else {
            period = (int) commParamMap.get("period");
        }
        scopePeriods = (List<String>) commParamMap.get("scopePeriod");
        comAssistStr = AcctUtil.getComAssistFromBCM(acctMap);
        // The default of 6 applies only when the key is absent; a key mapped to null still fails
        // on unboxing.
        acctReClass = (int)commParamMap.getOrDefault("accountreclass",6);
        // Kept without validation, and null when the JSON has no "param" key.
        acctFormulaMap = (Map<String, Object>) acctMap.get("param");
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public int getFy() {
        return fy;
    }

    public void setFy(int fy) {
        this.fy = fy;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getAdjustPeriod() {
        return adjustPeriod;
    }

    public List<String> getScopePeriods() {
        return scopePeriods;
    }

    public void setScopePeriods(List<String> scopePeriods) {
        this.scopePeriods = scopePeriods;
    }

    public String getComAssistStr() {
        return comAssistStr;
    }

    public int getAcctReClass() {
        return acctReClass;
    }

    public void setAcctReClass(int acctReClass) {
        this.acctReClass = acctReClass;
    }

    public String getFormulaName() {
        return formulaName;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    public Map<String, Object> getCommParamMap() {
        return commParamMap;
    }

    public void setCommParamMap(Map<String, Object> commParamMap) {
        this.commParamMap = commParamMap;
    }

    public Map<String, Object> getAcctFormulaMap() {
        return acctFormulaMap;
    }

    public void setAcctFormulaMap(Map<String, Object> acctFormulaMap) {
        this.acctFormulaMap = acctFormulaMap;
    }
}
