/*
 * Turns a parsed ACCTAGE request into a context that groups its formulas, and returns the
 * context's compiled result map. parseParam logs the request and builds a
 * BCMAcccurrentFloatContext. The context's defaults come from the request's org, year, period and
 * common currency, plus a main book type queried from bd_accountbookstype. It then adds each
 * formula entry to the context, and a failing entry is logged and skipped while the rest continue.
 * The return value is the result of complie, called once after all entries have been added.
 */
package kd.fi.gl.acccurrentfloat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.acccurrentfloat.constant.AcccurrentFloatParam;
import kd.fi.gl.acccurrentfloat.constant.AcccurrentFormula;
import kd.fi.gl.acccurrentfloat.constant.BCMAcccurrentFloatContext;
import kd.fi.gl.acct.action.AcctBalParseAction;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReClassUtils;

public class AcccurrentFloatParseAction {

    private static final String BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";
    private final static Log log = LogFactory.getLog(AcctBalParseAction.class);

    public Map<String, Map<String, Object>> parseParam(AcccurrentFloatParam floatParam){
        try {
            // Logging runs before validation, so a request that getContext rejects still has its
            // formulas in the log.
            printLog(floatParam);

            BCMAcccurrentFloatContext context = getContext(floatParam);
            Map<String, Object> paramMap = floatParam.getAcctFormulaMap();
            //每个公式经过整理，都产生合并后的公式，可以直接返回结果
            for (Entry<String, Object> entry : paramMap.entrySet()) {
                // A bad cast or a non-numeric aging day costs only this formula. Date parse errors
                // never reach this catch because addFormulaToContext records them in the context.
                try{
                    addFormulaToContext(entry, context);
                }catch (Exception e){
                    log.info("重分类取数公式异常信息："+GLUtil.printError(e));
                }
            }
            return context.complie();
        } catch (Exception e) {
            log.info("重分类取数异常信息："+GLUtil.printError(e));
            // Everything outside the per-formula loop, including getContext's KDBizException, is
            // rethrown wrapped in BOSException.
            throw new BOSException(e);
        }
    }

    /**
     * 根据cube和基础资料整理的参数
     * @param floatParam 整理后的参数
     * @return 将公式按照一定维度进行合并后的context
     */
    private BCMAcccurrentFloatContext getContext(AcccurrentFloatParam floatParam) {
        String defaultOrgNumber = floatParam.getComOrgNumber();
        //主账簿类型
        Map<String, Long> mainBookTypeMap = getMainBookType();
        // With several accounttype 1 book types, the pick depends on HashMap iteration order. When
        // there are none, the blank string is kept and triggers the exception below.
        String mainBookTypeNumber = "";
        if(!mainBookTypeMap.isEmpty()) {
            mainBookTypeNumber = mainBookTypeMap.keySet().iterator().next();
        }
        if(StringUtils.isBlank(mainBookTypeNumber)){
            throw new KDBizException(ResManager.loadKDString("取数参数的组织取不到主账簿类型", "AcccurrentParseAction_1", "fi-gl-mservice"));
        }
        // The book-type check comes first, so its message wins even when commParam is also empty.
        Map<String, Object> commMap = floatParam.getCommParamMap();
        if(commMap == null || commMap.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("取数参数为空", "AcccurrentParseAction_0", "fi-gl-mservice"));
        }
        String defaultCurNumber = (String)commMap.get("currency");
        BCMAcccurrentFloatContext context = new BCMAcccurrentFloatContext();
        context.setDefaultOrgNumber(defaultOrgNumber);
        context.setDefaultBookTypeNumber(mainBookTypeNumber);
        context.setDefaultCurNumber(defaultCurNumber);
        context.setDefaultFy(floatParam.getComYear());
        context.setDefaultPeriod(floatParam.getComPeriod());
        context.setRefParamMap(floatParam.getRefParamMap());
        return context;
    }

    /**
     * Takes org (index 0), book type (index 1) and booked date (index 8) from the parameter list,
     * fills a blank org or book type from the context defaults, and adds a new AcccurrentFormula
     * under that triple. A yyyy-MM-dd parse failure is stored as an error result under the entry
     * key instead of being thrown. The failure can come from the booked date here or from the
     * expire date in the AcccurrentFormula constructor.
     */
    private void addFormulaToContext(Entry<String, Object> entry, BCMAcccurrentFloatContext context) {
        @SuppressWarnings("unchecked")
        List<Object> paramFields = (List)entry.getValue();
        String tmpOrgNumber = (String)paramFields.get(0);
        if(StringUtils.isEmpty(tmpOrgNumber)) {
            tmpOrgNumber = context.getDefaultOrgNumber();
        }
        String tmpBookTypeNumber = (String)paramFields.get(1);
        if(StringUtils.isEmpty(tmpBookTypeNumber)) {
            tmpBookTypeNumber = context.getDefaultBookTypeNumber();
        }
        Date bookedDate = null;
        try {
            Object strDate = paramFields.get(8);
            if(!StringUtils.isBlank(strDate)) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                bookedDate = simpleDateFormat.parse((String)strDate);
            }
            AcccurrentFormula formula = new AcccurrentFormula(entry);
            context.addFormula(tmpOrgNumber,tmpBookTypeNumber,bookedDate,formula);
        } catch (ParseException e) {
            context.addErrorRst(entry.getKey(), GLUtil.printError(e));
        }
    }

    /**
     * 获取主账簿
     * @return 主账簿的number、id的map
     */
    private Map<String, Long> getMainBookType(){
        // Maps number to id for bd_accountbookstype rows with accounttype "1"; a repeated number
        // keeps the last id read.
        Map<String, Long> numberToIdMap = new HashMap<>();
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>();
        filters.add(ftype);
        DataSet bookTypeSet = ReClassUtils.queryDataSet(BD_ACCOUNTBOOKSTYPE, "id,number", filters);
        for(Row row : bookTypeSet) {
            long bookTypeId = row.getLong("id");
            String bookTypeNumber = row.getString("number");
            numberToIdMap.put(bookTypeNumber,bookTypeId);
        }
        return numberToIdMap;
    }

    /**
     * Logs the report header, then the formula map: as one line when it has over 1000 entries,
     * otherwise in numbered chunks. Tracing the counters, the first chunk holds 101 entries and
     * later chunks hold 102. With 150 entries, for example, the log shows "1：" with 101 entries,
     * then "2：" with the other 49. When no chunk was flushed early, the single chunk is logged
     * without a number.
     */
    private void printLog(AcccurrentFloatParam floatParam) {
        logInfo(String.format("%1$s%2$s%3$s%4$s%5$s%6$s", ResManager.loadKDString("报表参数：", "AcccurrentParseAction_2", "fi-gl-mservice"), floatParam.getComAcctReClass(), ResManager.loadKDString(",组织编码：", "AcccurrentParseAction_3", "fi-gl-mservice"), floatParam.getComOrgNumber(), ResManager.loadKDString(",期间：", "AcccurrentParseAction_4", "fi-gl-mservice"), floatParam.getComPeriod()));
        Map<String, Object> paramMap = floatParam.getAcctFormulaMap();
        int logIndex = 1;
        int logCount = 1;
        StringBuilder logBuilder = new StringBuilder();
        if(paramMap.size() > 1000) {
            logInfo(paramMap.toString());
        }else {
            for (Entry<String, Object> entry : paramMap.entrySet()) {
                if (logCount > 100) {
                    logBuilder.append(entry);
                    logInfo(logIndex +"："+ logBuilder);
                    logBuilder = new StringBuilder();
                    logIndex++;
                    logCount = 0;
                } else {
                    logBuilder.append(entry);
                    logCount++;
                }
            }
            if(logIndex == 1) {
                logInfo(logBuilder.toString());
            }else {
                logInfo(logIndex +"："+ logBuilder);
            }
        }
    }

    private void logInfo(String msg) {
        log.info("ACCTAGE浮动公式："+msg);
    }

}
