/*
 * Holds the fields of an ACCTAGE request, parsed from its JSON string in the constructor. It reads
 * the formula map under param, the common settings under commParam, the reference parameters under
 * ref_param, the formula name, and an assist string taken from AcctUtil. When commParam is absent,
 * init stops after reading the formula and common maps and skips the book-type query. Every other
 * field is then left null or zero, and AcccurrentFloatParseAction rejects the request because the
 * common map is empty.
 */
package kd.fi.gl.acccurrentfloat.constant;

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
 * 浮动公式参数
 */
public class AcccurrentFloatParam {

    private String comOrgNumber;
    private String mainBookTypeNumber;
    private int comYear;
    private int comPeriod;
    private String comAdjustPeriod;
    private int comAcctReClass;
    private String formulaName;
    private Map<String, Object> commParamMap;
    private Map<String, Object> refParamMap;
    private Map<String, Object> acctFormulaMap;
    private String comAssistStr;

    public AcccurrentFloatParam(String param) {
        init(param);
    }

    @SuppressWarnings("unchecked")
    private void init(String param) {
        try {
            Map<String, Object> acctMap = (Map)JSONUtils.cast(param, Map.class);
            this.acctFormulaMap = (Map)acctMap.get("param");
            this.commParamMap = (Map)acctMap.get("commParam");
            if(this.commParamMap == null) {
                return;
            }
            // The main book type is queried only once commParam is present;
            // AcccurrentFloatParseAction runs its own query and does not read this field.
            this.mainBookTypeNumber = getMainBookType();
            // fy must arrive as a JSON integer; any other type fails the cast with an exception
            // that is not caught here.
            this.comYear  = (Integer)this.commParamMap.get("fy");
            this.comOrgNumber = (String)this.commParamMap.get("org");
            // A string period is converted by AcctUtil.getPeriodParam into comAdjustPeriod, with
            // comPeriod set to 0. An integer period fills comPeriod and leaves comAdjustPeriod
            // empty.
            if (this.commParamMap.get("period") instanceof String) {
                this.comAdjustPeriod = AcctUtil.getPeriodParam((String) this.commParamMap.get("period"));
                this.comPeriod = 0;
            } else {
                this.comAdjustPeriod = "";
                this.comPeriod = ((Integer) this.commParamMap.get("period")).intValue();
            }
            // accountreclass defaults to 6 when the key is missing from commParam.
            this.comAcctReClass = (Integer)this.commParamMap.getOrDefault("accountreclass",6);
            this.refParamMap = (Map)acctMap.get("ref_param");
            this.formulaName = (String)acctMap.get("formulaName");
            this.comAssistStr=AcctUtil.getComAssistFromBCM(acctMap);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("取数参数转换失败，请检查参数", "AcctFloatQueryParam_0", "fi-gl-mservice"));
        }
    }

    /**
     * 获取主账簿类型
     * @return 主账簿编码
     */
    private String getMainBookType(){
        // Each row overwrites number, so with several accounttype 1 book types the last row read
        // wins; when there are no rows, the empty string is kept.
        String number = "";
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>();
        filters.add(ftype);
        DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype", "number", filters);
        for(Row row : bookTypeSet) {
            number = row.getString("number");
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
