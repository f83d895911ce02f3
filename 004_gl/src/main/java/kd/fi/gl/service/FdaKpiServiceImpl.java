/*
 * Computes general-ledger KPI values and passes report-item queries through to
 * TaxReportFormHelper. getKpi loads the enabled, audited KPI definitions and pulls every
 * seven-digit item code out of their formulas. It looks up which report units those items belong
 * to and runs one FdaKpiWorkTask per matching report unit through the shared FdaWorkTaskManager,
 * merging the returned item values. It then substitutes those values into each formula, evaluates
 * it with FormulaEngine and returns the results as JSON keyed by KPI number. geteChildOrgs
 * supplies the child-organization set that every query path passes on.
 */
package kd.fi.gl.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.kpi.thread.FdaKpiWorkTask;
import kd.fi.gl.kpi.thread.FdaWorkTaskManager;
import kd.fi.gl.report.GLReportQueryParams;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.TaxReportFormHelper;

/**
 * Description: 总账指标取数接口类
 */
public class FdaKpiServiceImpl implements FdaKpiService {
    private Log log = LogFactory.getLog(getClass().getName());
    /**
     * Entity of the report items; getItemfromKpiDesp queries it by number to learn each item's
     * rptunit.
     */
    private static final String GL_MANAGE_RPTITEM = "gl_manage_rptitem";

    /**
     * Builds the query parameters with the child-org set from geteChildOrgs, which is null when
     * orgIds is empty or orgViewId is null, and hands the whole calculation to
     * TaxReportFormHelper.
     */
    public Map<Long, List<List<BigDecimal>>> getReportItemCalcValues(String reportTypeCode, Collection<Long> orgIds, Long orgViewId, Long acctBookTypeId, Long acctTableId,
                                                                     Long periodTypeId, Collection<Long> periodIds, int amtPrecision) {
        return TaxReportFormHelper.getReportItemCalcValues(new GLReportQueryParams(reportTypeCode, orgIds, geteChildOrgs(orgIds, orgViewId), orgViewId, acctBookTypeId,
                acctTableId, periodTypeId, periodIds, amtPrecision));
    }

    /**
     * Description:取得report项目数据价值
     *
     * @param reportTypeCode
     * @param orgIds
     * @param orgViewId
     * @param acctBookTypeId
     * @param acctTableId
     * @param periodTypeId
     * @param periodIds
     * @param amtPrecision
     * @return Map<Long, Map < String, BigDecimal [ ]>>
     */
    @Override
    public Map<Long, Map<String, BigDecimal[]>> getReportItemValues(String reportTypeCode, Collection<Long> orgIds, Long orgViewId, Long acctBookTypeId,
                                                                    Long acctTableId, Long periodTypeId, Collection<Long> periodIds, int amtPrecision) {
        // Same parameter building as getReportItemCalcValues, but returns per-item value arrays
        // instead of calculated lists.
        return TaxReportFormHelper.getReportItemValues(new GLReportQueryParams(reportTypeCode, orgIds, geteChildOrgs(orgIds, orgViewId), orgViewId, acctBookTypeId, acctTableId,
                periodTypeId, periodIds, amtPrecision));
    }

    /**
     * 验证必传项
     *
     * @param orgIds
     * @param childOrgSet
     * @param orgViewId
     * @param bookTypeId
     * @param acctTableId
     * @param periodTypeId
     * @param periodId
     * @return
     */
    private boolean checkNull(Collection<Long> orgIds, Set<Long> childOrgSet, Long orgViewId, Long bookTypeId, Long acctTableId,
                              Long periodTypeId, Long periodId) {
        // Both collections must be non-null and non-empty and every id non-null; a child set
        // emptied by retainAll in geteChildOrgs also fails this check.
        return (orgIds != null && !orgIds.isEmpty()) && (childOrgSet != null && !childOrgSet.isEmpty()) && orgViewId != null && bookTypeId != null && acctTableId != null && periodTypeId != null && periodId != null;
    }

    /**
     * 根据orgIds去获取总账指标
     *
     * @param isSys,true为查询预置数据，false为查询组织所创建总账指标
     * @param orgIds
     * @return
     */
    private Map<Object, DynamicObject> getAllKpiDynamicObjects(boolean isSys, Collection<Long> orgIds) {
        // Only the first element in the collection's iteration order is used for the permission
        // filter; any other orgs are ignored here.
        Long orgId = orgIds != null && !orgIds.isEmpty() ? (Long) orgIds.toArray()[0] : null;
        // Base condition for every branch: enabled, status C, and a reporttype containing income,
        // cashflow or balancesheet.
        QFilter filter = QFilter.of("enable = ? and status = ? ", '1', 'C')  //启用且状态为已审核
                .and(QFilter.of("reporttype like ? or reporttype like ? or reporttype like ? ", "%income%", "%cashflow%", "%balancesheet%"));
        QFilter preDataFilter = new QFilter("kpitype", "=", "1"); //预置数据kpitype为1
        if (isSys) {
            //查询预置数据
            filter.and(preDataFilter);
        } else {
            //查询组织所创建数据
            if (orgId != null) {
                // Base-data permission filter of the current context for the KPI entity, scoped to
                // the chosen org; null means no restriction, and preset KPIs are then just OR-ed
                // in.
                QFilter permissionFilter = BaseDataServiceHelper.getBaseDataFilter("gl_business_analskpi", orgId);
                if (permissionFilter != null) {
                    String permissionFilterStr = permissionFilter.toString();
                    if (permissionFilterStr.indexOf("join") > -1) //拼接为join语句时，该过滤条件不可以直接用于filter.
                    { //需转成joinSQL
                        QFilter joinFilter = QFilter.joinSQL("gl_business_analskpi", permissionFilterStr);
                        // Preset KPIs (kpitype 1) are added with or, so they are loaded alongside
                        // the org's own KPIs.
                        filter.and(joinFilter).or(preDataFilter);
                    } else {
                        filter.and(permissionFilter).or(preDataFilter);
                    }
                } else {
                    filter.or(preDataFilter);
                }
            } else {
                filter.and("status", "=", "A");
            }
        }

        // Result is keyed by each KPI's primary key; only number, desp, name, reporttype and org
        // are loaded, and later steps read only number, desp and name.
        return BusinessDataServiceHelper.loadFromCache("gl_business_analskpi", "number,desp,name, reporttype, org", filter.toArray());
    }

    /**
     * 根据orgIds返回指标数据 重载方法
     *
     * @param orgIds
     * @param orgViewId
     * @param bookTypeId
     * @param accTableId   科目表
     * @param periodTypeId
     * @param periodId
     * @param amtprecision
     * @return
     */
    @Override
    public String getKpi(Collection<Long> orgIds, Long orgViewId, Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, int amtprecision) {
        // Derives the child-org set from the view and delegates to the full getKpi overload.
        return getKpi(orgIds, geteChildOrgs(orgIds, orgViewId), orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtprecision);
    }

    /**
     * 根据orgIds获取组织下的指标集符合条件的指标 并运算该指标并返回
     *
     * @param orgIds       归属组织
     * @param childOrgSet  子级组织orgIds
     * @param orgViewId    组织视图id
     * @param bookTypeId   账簿类型id
     * @param accTableId   科目表id
     * @param periodTypeId 期间类型id
     * @param periodId     期间id
     * @param amtPrecision 金额精度
     * @return 返回指标和值
     */
    @Override
    public String getKpi(Collection<Long> orgIds, Set<Long> childOrgSet, Long orgViewId, Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, int amtPrecision) {
        log.info("总账指标返回入参数据：orgIds-" + orgIds + "，childOrgSet-" + childOrgSet + "，orgViewId-" + orgViewId + "，bookTypeId-" + bookTypeId +
                "，accTableId-" + accTableId + "，periodTypeId-" + periodTypeId + "，periodId-" + periodId + "，amtPrecision-" + amtPrecision);

        // Missing or empty input yields null instead of an exception, so callers must handle a
        // null result.
        if (!checkNull(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId)) {
            return null;
        }
        try {
            //指标数据
            Map<Object, DynamicObject> kpis = getAllKpiDynamicObjects(false, orgIds);
            log.info("组织：" + orgIds + "总账指标返回财务指标数据：" + JSONUtils.toString(kpis));
            Map<String, BigDecimal> itemValue = getItemfromKpiDesp(kpis, orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtPrecision);
            log.info("组织：" + orgIds + "总账指标返回报表值数据：" + JSONUtils.toString(itemValue));
            // One result entry per KPI; the item values feed every formula.
            Map<String, Map<String, Object>> resultMap = getKpiResultByItemValue(itemValue, kpis.values());
            String data = JSONUtils.toString(resultMap);
            log.info("总账指标计算结果数据：" + data);
            return data;
        } catch (Exception e) {
            log.info("总账指标取数接口异常信息：" + GLUtil.printError(e));
            // Any failure along the chain is logged and rethrown as a system-error KDBizException,
            // so callers never get a partial result.
            throw new KDBizException(e, BosErrorCode.systemError);
        }

    }

    /**
     * 解析getAllKpiDynamicObjects()获取到的DynamicObject指标
     *
     * @param kpis         DynamicObject
     * @param orgIds       归属组织
     * @param childOrgSet  子级组织orgIds
     * @param orgViewId    组织视图id
     * @param bookTypeId   账簿类型id
     * @param accTableId   科目表id
     * @param periodTypeId 期间类型id
     * @param periodId     期间id
     * @param amtPrecision 金额精度
     * @return
     */
    private Map<String, BigDecimal> getItemfromKpiDesp(Map<Object, DynamicObject> kpis, Collection<Long> orgIds, Set<Long> childOrgSet,
                                                       Long orgViewId, Long bookTypeId, Long accTableId, Long periodTypeId,
                                                       Long periodId, int amtPrecision) {
        // One formula per KPI, in the map's iteration order; the order does not matter because the
        // codes are collected into a set.
        List<String> desps = new ArrayList<>(kpis.size());
        for (DynamicObject kpi : kpis.values()) {
            desps.add(kpi.getString("desp"));
        }
        Set<String> itemSet = getAllItems(desps);                           //对kpis公式解析
        Set<String> items = new HashSet<>(itemSet.size());
        for (String item : itemSet) {
            // Drops the last digit of each seven-digit match, e.g. 1001001 becomes 100100, and
            // that shorter code is what is matched against the report item number.
            items.add(item.substring(0, item.length() - 1));                //去掉末位得到报表项目编码
        }
        // Only rptunit is used from the result; it decides which report types must be computed.
        DynamicObjectCollection dyns = QueryServiceHelper.query(GL_MANAGE_RPTITEM, "id,rptunit", new QFilter("number", "in", items).toArray());
        Set<String> reportTypes = new HashSet<>();
        for (DynamicObject item : dyns) {
            reportTypes.add(item.getString("rptunit"));
        }
        // Values come back keyed by whatever the work tasks return; translateDesc later looks them
        // up by the full seven-digit code.
        Map<String, BigDecimal> itemValue = getReportItemValues(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, reportTypes, amtPrecision);  //根据涉及的报表类型取数
        return itemValue;
    }

    private Set<Long> geteChildOrgs(Collection<Long> orgIds, Long orgViewId) {
        if (orgIds != null && !orgIds.isEmpty() && orgViewId != null) {
            // Expands the selected orgs through the view into their child org ids, passing the
            // literal type "10" and the flag true as shown.
            Set<Long> childOrgSet = AccSysUtil.getChildOrgId("10", orgViewId, new HashSet<>(orgIds), true);
            Map<Long, Map<Long, List<Long>>> viewOrgBTMap = AccSysUtil.getViewOrgBTMap();
            Map<Long, List<Long>> orgBTMap = viewOrgBTMap.get(orgViewId);
            if (orgBTMap != null) {
                // Keeps only orgs that are keys of the view's book-type map; if the view has no
                // map, the unfiltered child set is returned.
                childOrgSet.retainAll(orgBTMap.keySet());  //取总账启用组织与选择组织重合的子级orgIds
            }
            return childOrgSet;
        }
        return null;
    }

    /**
     * 重载方法
     *
     * @param param 查询条件
     * @return
     */
    @Override
    public String getKpi(String param) {
        return null;
    }

    /**
     * @param desp
     * @param itemValue
     * @return
     */
    public String translateDesc(String desp, Map<String, BigDecimal> itemValue) {
        // Example: desp "1001001/1002001" with itemValue {1001001=50} becomes "50/0"; a set is
        // used so each code is replaced once, and String.replace swaps every occurrence of it.
        Set<String> desps = new HashSet<String>();
        // find() takes the first seven digits of any longer digit run, so an eight-digit number
        // yields one seven-digit match.
        Pattern p = Pattern.compile("\\d{7}");                  //判断是否包含7位数字，有则返回
        Matcher m = p.matcher(desp);
        while (m.find()) {
            desps.add(m.group());                               //返回了所有的7位数的项目
        }
        for (String des : desps) {
            if (itemValue.get(des) != null) {
                desp = desp.replace(des, itemValue.get(des) + "");  //7位数替换为实际值
            } else {
                desp = desp.replace(des, "0");                      //若为空则替换为0
            }
        }
        return desp;
    }

    /**
     * 获取每个指标的值。
     *
     * @param itemValue
     * @param collection
     * @return number:{number:number,name:name,value:value}
     */
    private Map<String, Map<String, Object>> getKpiResultByItemValue(Map<String, BigDecimal> itemValue, Collection<DynamicObject> collection) {
        // Sized to the KPI count; two KPIs with the same number overwrite each other, and the last
        // one wins.
        Map<String, Map<String, Object>> resultMap = new HashMap<String, Map<String, Object>>(collection.size());
        for (DynamicObject kpi : collection) {
            Map<String, Object> map = new HashMap<String, Object>();        //指标结果：编码、名称、值
            String desp = kpi.getString("desp");                            //指标公式
            desp = translateDesc(desp, itemValue);                                     //公式中的项目替换为金额
            Double value;
            try {
                // The engine result is turned into text and parsed as a Double, so a non-numeric
                // result throws and is caught below.
                value = Double.parseDouble(FormulaEngine.execExcelFormula(desp) + "");
                if ("Infinity".equals(value + "")) {
                    value = null;
                }
            } catch (Exception e) {                                         // 公式计算失败
                value = null;
            }
            // Catches both infinities, for example from dividing by an item that was replaced with
            // 0; the earlier check covered only positive Infinity.
            if ("Infinity".equals(value + "") || "-Infinity".equals(value + "")) {
                value = null;
            }
            map.put("number", kpi.getString("number"));
            // A failed or infinite value is reported as an empty string instead of null.
            map.put("value", value == null ? "" : value);
            map.put("name", kpi.getString("name"));
            resultMap.put(kpi.getString("number"), map);
        }
        return resultMap;
    }


    /**
     * 多线程查询财务指标费用项目
     *
     * @param orgIds
     * @param childOrgSet
     * @param orgViewId
     * @param bookTypeId
     * @param accTableId
     * @param periodTypeId
     * @param periodId
     * @param reportTypes  对应于费用项目的rptunit
     * @return
     */
    private Map<String, BigDecimal> getReportItemValues(Collection<Long> orgIds, Set<Long> childOrgSet, Long orgViewId, Long bookTypeId, Long accTableId, Long periodTypeId,
                                                        Long periodId, Set<String> reportTypes, int amtprecision) {

        // Shared singleton manager; each submitted task runs independently, and get() below waits
        // for them in submission order.
        FdaWorkTaskManager taskManager = FdaWorkTaskManager.getInstance();
        List<Future<Map>> taskList = new ArrayList<Future<Map>>();
        Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
        // Only these three rptunit codes start a task; any other report unit is ignored, so its
        // items end up as 0 in the formulas.
        if (reportTypes.contains("gl_balancesheet")) {
            FdaKpiWorkTask kpiWorkTask = new FdaKpiWorkTask(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, "gl_balancesheet", amtprecision);
            taskList.add(taskManager.submit(kpiWorkTask));
        }

        if (reportTypes.contains("gl_showincome")) {
            FdaKpiWorkTask kpiWorkTask = new FdaKpiWorkTask(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, "gl_showincome", amtprecision);
            taskList.add(taskManager.submit(kpiWorkTask));
        }

        if (reportTypes.contains("gl_cashflowstat")) {
            FdaKpiWorkTask kpiWorkTask = new FdaKpiWorkTask(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, "gl_cashflowstat", amtprecision);
            taskList.add(taskManager.submit(kpiWorkTask));
        }

        if (!taskList.isEmpty()) {
            for (Future<Map> task : taskList) {
                try {
                    // Maps are merged in the order balance sheet, income, cash flow, so a key
                    // returned by a later task overwrites an earlier one.
                    map.putAll(task.get());
                } catch (Exception ex) {
                    // A failed task is only logged; its items are missing from the map and are
                    // later replaced by 0.
                    log.error(ex.getMessage(), ex);
                }
            }
        }

        return map;
    }

    /**
     * 从所有指标的公式中取出7位数
     *
     * @param desps
     * @return
     */
    private Set<String> getAllItems(List<String> desps) {
        Set<String> itemSet = new HashSet<String>();
        // Same seven-digit pattern as translateDesc, so the codes collected here are exactly the
        // ones replaced later.
        Pattern p = Pattern.compile("\\d{7}");
        Matcher m = null;
        for (String desp : desps) {
            m = p.matcher(desp);
            while (m.find()) {
                itemSet.add(m.group());
            }
        }
        return itemSet;
    }
}
