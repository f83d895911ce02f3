/*
 * Turns the JSON request string into the shared defaults that each AcctFloatQueryFormula falls
 * back on when its own formula leaves a slot blank: org number, main book type, reclassification
 * type, the reference map used for @ float values, and the assist string. The constructor runs
 * init once. init reads the "param" and "commParam" objects, queries the main book type, and then
 * splits the period into either an adjust-period string or an integer period. All fields are plain
 * mutable state behind getters and setters, and nothing is recomputed after construction.
 */
package kd.fi.gl.acctfloat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.util.ReClassUtils;

/**
 * AcctFloat query param
 * 取数参数
 */
public class AcctFloatQueryParam {
    /**
     * Common org number, used when the formula gives none
     */
    private String comOrgNumber;

    /**
     * Main book type number, used when the formula gives none
     */
    private String mainBookTypeNumber;

    /**
     * Fiscal year of acctfloat param
     */
    private int comYear;

    /**
     * Period
     */
    private int comPeriod;

    /**
     * Adjust period
     */
    private String comAdjustPeriod;

    /**
     * Scope period
     */
    private List<String> scopePeriods;

    /**
     * Accounts reclassification type, defaults to 6
     */
    private int comAcctReClass;

    /**
     * Formula name
     */
    private String formulaName;

    /**
     * Common parameters, such as
     * accountreclass
     * fy
     * org
     * period
     * scopePeriod
     */
    private Map<String, Object> commParamMap;

    /**
     * Ref data param
     */
    private Map<String, Object> refParamMap;

    /**
     * Formula grid param
     */
    private Map<String, Object> acctFormulaMap;

    /**
     * Current available auxiliary items string
     */
    private String comAssistStr;


    public AcctFloatQueryParam(String param) {
        init(param);
    }

    /**
     * init param
     *
     * @param param
     */
    private void init(String param) {
        try {
            Map<String, Object> acctMap = JSONUtils.cast(param, Map.class);
            this.acctFormulaMap = (Map<String, Object>) acctMap.get("param");
            this.commParamMap = (Map<String, Object>) acctMap.get("commParam");
            // Without commParam the method stops here: acctFormulaMap is set, but every other
            // field stays null or 0, including refParamMap and the main book type, and no book
            // type query runs.
            if (this.commParamMap == null) {
                return;
            }
            // The book type query runs only once commParam is known to exist.
            this.mainBookTypeNumber = getMainBookType();
            // fy must be an Integer in the parsed map; a missing key or another type makes this
            // unboxing cast throw, and the IOException handler below does not catch that.
            this.comYear = (Integer) this.commParamMap.get("fy");
            this.comOrgNumber = (String) this.commParamMap.get("org");
            // A string period goes through AcctUtil.getPeriodParam into comAdjustPeriod and sets
            // comPeriod to 0; a numeric period sets comPeriod and leaves comAdjustPeriod empty, so
            // only one of the two carries the period.
            if (this.commParamMap.get("period") instanceof String) {
                this.comAdjustPeriod = AcctUtil.getPeriodParam((String) this.commParamMap.get("period"));
                this.comPeriod = 0;
            } else {
                this.comAdjustPeriod = "";
                this.comPeriod = (Integer) this.commParamMap.get("period");
            }
            this.scopePeriods = (List<String>) this.commParamMap.get("scopePeriod");
            // 6 is applied only when the key is absent; formulas use this value when their own
            // reclassification slot is blank.
            this.comAcctReClass = (Integer) this.commParamMap.getOrDefault("accountreclass", 6);
            this.refParamMap = (Map<String, Object>) acctMap.get("ref_param");
            this.formulaName = (String)acctMap.get("formulaName");
            // The assist string is taken from the whole request map, not from commParam.
            this.comAssistStr = AcctUtil.getComAssistFromBCM(acctMap);
        } catch (IOException e) {
            // Only a JSON conversion failure is turned into this business exception, with a
            // localized message under the key AcctFloatQueryParam_0.
            throw new KDBizException(ResManager.loadKDString("\u53d6\u6570\u53c2\u6570\u8f6c\u6362\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u53c2\u6570", "AcctFloatQueryParam_0", "fi-gl-mservice", new Object[] {}));
        }
    }

    /**
     * Get main book type
     *
     * @return
     */
    private String getMainBookType() {
        String number = "";
        // Selects book types whose accounttype is "1"; the loop keeps the number of the last row
        // read, so with several matches the result follows row order, and with none it stays the
        // empty string.
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>();
        filters.add(ftype);
        // try-with-resources closes the DataSet even if iteration throws.
        try (DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype", "number", filters)) {
            for (Row row : bookTypeSet) {
                number = row.getString("number");
            }
        }
        return number;
    }

    public String getComOrgNumber() {
        return comOrgNumber;
    }

    public void setComOrgNumber(String comOrgNumber) {
        this.comOrgNumber = comOrgNumber;
    }

    public String getMainBookTypeNumber() {
        return mainBookTypeNumber;
    }

    public void setMainBookTypeNumber(String mainBookTypeNumber) {
        this.mainBookTypeNumber = mainBookTypeNumber;
    }

    public int getComYear() {
        return comYear;
    }

    public void setComYear(int comYear) {
        this.comYear = comYear;
    }

    public int getComPeriod() {
        return comPeriod;
    }

    public void setComPeriod(int comPeriod) {
        this.comPeriod = comPeriod;
    }

    public String getComAdjustPeriod() {
        return comAdjustPeriod;
    }

    public void setComAdjustPeriod(String comAdjustPeriod) {
        this.comAdjustPeriod = comAdjustPeriod;
    }

    public List<String> getScopePeriods() {
        return scopePeriods;
    }

    public void setScopePeriods(List<String> scopePeriods) {
        this.scopePeriods = scopePeriods;
    }

    public int getComAcctReClass() {
        return comAcctReClass;
    }

    public void setComAcctReClass(int comAcctReClass) {
        this.comAcctReClass = comAcctReClass;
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

    public Map<String, Object> getRefParamMap() {
        return refParamMap;
    }

    public void setRefParamMap(Map<String, Object> refParamMap) {
        this.refParamMap = refParamMap;
    }

    public Map<String, Object> getAcctFormulaMap() {
        return acctFormulaMap;
    }

    public void setAcctFormulaMap(Map<String, Object> acctFormulaMap) {
        this.acctFormulaMap = acctFormulaMap;
    }

    public String getComAssistStr() {
        return comAssistStr;
    }

    public void setComAssistStr(String comAssistStr) {
        this.comAssistStr = comAssistStr;
    }
}
