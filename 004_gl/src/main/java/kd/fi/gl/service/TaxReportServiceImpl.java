/*
 * Computes per-project amounts for tax reports from general ledger data. getTaxReportAmount serves
 * only the income form: it resolves leaf orgs and the account book through TaxReportFormHelper and
 * AccSysUtil, reads the base currency's amount precision, collects balances and keys them by
 * project. getTaxReportAmountByRule takes a batch of request maps and turns each date into the
 * matching periods of one account book, or of every book of the org. For each period it fetches
 * either cash flow item amounts or balances from TaxReportFormHelper.collectBal, and setInfo wraps
 * each result with book and period details. No state is kept between calls.
 */
package kd.fi.gl.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.TaxReportFormHelper;

public class TaxReportServiceImpl implements TaxReportService {

    /**
     * Only the form id "gl_income" is handled; any other form id returns an empty map rather than
     * an error.
     */
    @Override
    public Map<Long, List<BigDecimal>> getTaxReportAmount(long orgId, long orgViewId, long bookTypeId, long accTableId,
            long periodId, long[] taxProjectIds, String taxTypeFormId) {
        Map<Long, List<BigDecimal>> resultList = new HashMap<>();
        if ("gl_income".equals(taxTypeFormId)) {
            resultList =
                    getIncomeProjectAmount(orgId, orgViewId, bookTypeId, accTableId, periodId, taxProjectIds);
        }
        return resultList;
    }

    @Override
    public List<Map<String, Object>> getTaxReportAmountByRule(List<Map<String, Object>> taxReportBeans,
                                                               String taxTypeFormId) throws ParseException {
        long orgId = 0;
        List<Map<String, Object>> resultList = new ArrayList<>(taxReportBeans.size());
        // An empty request list yields an empty result list.
        if (!CollectionUtils.isEmpty(taxReportBeans)) {
            String type = "";
            // Maps the form id to the type string used further down. An unrecognized id leaves
            // type empty, and that empty type is still passed to getProjectAmountByType.
            switch (taxTypeFormId) {
                case "gl_balancesheet":
                        type = "balancesheet";
                        break;
                case "gl_showincome":
                    type = "income";
                    break;
                case "gl_cashflowstat":
                    type = "cashflowstat";
                break;
                default:
                    break;
            }
            for (Map<String, Object> bean : taxReportBeans) {
                // A bean that lacks any of org, periodDate or orgView is skipped and adds no entry
                // to the result.
                if (bean.containsKey("org") && bean.containsKey("periodDate") && bean.containsKey("orgView")) {
                    orgId = Long.parseLong(bean.get("org").toString());
                    // periodDate must be a yyyy-MM-dd string. A malformed value throws
                    // ParseException out of the whole batch, so results built for earlier beans
                    // are not returned.
                    Date periodDate = new SimpleDateFormat("yyyy-MM-dd").parse((String) bean.get("periodDate"));
                    long orgView = Long.parseLong(bean.get("orgView").toString());
                    // taxProjects is null when the bean has no such key, and it is passed on to
                    // collectBal as it is.
                    Map<Long, String> taxProjects = (Map<Long, String>)bean.get("taxProjects");
                    // With a bookType, only that book is used and a date outside its periods is an
                    // error. Without one, every book of the org is tried and books with no
                    // matching period are skipped.
                    if (bean.containsKey("bookType")) {
                        long bookTypeId = Long.parseLong(bean.get("bookType").toString());
                        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                        // A date can match more than one period row, and each match produces its
                        // own entry in the result list.
                        DynamicObjectCollection periods = GLUtil.getPeriodByDate(periodDate, "id", accountBook.getPeriodTypeId());
                        if (periods != null) {
                            for (DynamicObject period : periods) {
                                Long periodId = period.getLong("id");
                                Map<Long, List<BigDecimal>> resultMap;
                                // Cash flow amounts are keyed by cash flow item master id; the
                                // other report types are keyed by whatever collectBal returns.
                                if (type.equals("cashflowstat")) {
                                    resultMap = getCashFlowData(orgId, bookTypeId, periodId);
                                } else {
                                    resultMap = getProjectAmountByType(orgId, orgView,
                                            bookTypeId, accountBook.getAccountTableId(),
                                            accountBook.getPeriodTypeId(), periodId, taxTypeFormId, taxProjects, type);
                                }
                                resultList.add(setInfo(orgId, orgView, bookTypeId, accountBook.getBookTypeNum(), periodId,
                                        resultMap));
                            }
                        } else {
                            // Raised when the date falls in no period of the requested book; the
                            // message names the date and the book type number.
                            throw new KDBizException(String.format(ResManager
                                    .loadKDString("传入的期间：%1$s，不在账簿%2$s可用期间内。",
                                            "TaxReportServiceImpl_0", "fi-gl-mservice", new Object[0]),
                                    bean.get("periodDate"), accountBook.getBookTypeNum()));
                        }
                    } else {
                        List<AccountBookInfo> accInfo = AccSysUtil.getAllBookInfoFromAccSys(orgId);
                        for (AccountBookInfo acc : accInfo) {
                            // Each book's own period type decides which periods the date falls in,
                            // so two books can yield different period ids for the same date.
                            DynamicObjectCollection periods = GLUtil.getPeriodByDate(periodDate, "id", acc.getPeriodTypeId());
                            if (periods != null) {
                                for (DynamicObject period : periods) {
                                    Long periodId = period.getLong("id");
                                    long bookTypeId = acc.getBookTypeId();
                                    Map<Long, List<BigDecimal>> resultMap;
                                    if (type.equals("cashflowstat")) {
                                        resultMap = getCashFlowData(orgId, bookTypeId, periodId);
                                    }else {
                                        resultMap = getProjectAmountByType(orgId, orgView,
                                                bookTypeId, acc.getAccountTableId(),
                                                acc.getPeriodTypeId(), periodId, taxTypeFormId, taxProjects, type);
                                    }
                                    resultList.add(setInfo(orgId, orgView, bookTypeId, acc.getBookTypeNum(), periodId,
                                            resultMap));
                                }
                            }
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * 获取现金流量表数据
     * @param org
     * @param bookType
     * @param period
     * @return
     */
    private Map<Long, List<BigDecimal>> getCashFlowData(Long org, Long bookType, Long period) {
        CashflowServiceImpl cashflowService = new CashflowServiceImpl();
        Map<Long, List<BigDecimal>> result = new HashMap<>(16);
        /**
         * 本期金额,本年累计表体内容需要
         */
        CashflowQueryParam param = new CashflowQueryParam();
        param.setOrgId(org);
        param.setBookTypeId(bookType);
        param.setPeriodId(period);
        param.addSelector("org");
        param.addSelector("amount");
        param.addSelector("yearamount");
        param.addGroupBy("cfitem");
        Set<Long> masterIsassist = getCashMasteridToIsassist(org);
        param.setCfitemIds(ArrayUtils.toPrimitive(masterIsassist.toArray(new Long[masterIsassist.size()])));
        Map<Long, List<Map<String, Long>>> cfitemAssgrp = new HashMap<>();
        masterIsassist.forEach(e->cfitemAssgrp.put(e,null));
        List<Map<String, Object>> cashFlowAmountData = cashflowService.getCashFlowAmountData(param);
        if (!CollectionUtils.isEmpty(cashFlowAmountData)) {
            // Each row becomes [amount, yearamount] in that order. If two rows carry the same
            // cfitem, the later row replaces the earlier one.
            for (Map<String, Object> map : cashFlowAmountData) {
                List<BigDecimal> itemAmount = new ArrayList<>(2);
                itemAmount.add((BigDecimal) map.get("amount"));
                itemAmount.add((BigDecimal) map.get("yearamount"));
                Long itemId = (Long) map.get("cfitem");
                result.put(itemId, itemAmount);
            }
        }
        return result;
    }

    /**
     * 获取组织可用的现金流量项目主数据id
     * @param orgId
     * @return
     */
    private Set<Long> getCashMasteridToIsassist(Long orgId){
        // Collects the master ids of the cash flow items that the base data filter makes visible
        // to the org. The set is empty when none are found, and the cash flow query then gets an
        // empty item id array.
        Set<Long> masterIsassist = new HashSet<>(16);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        DynamicObjectCollection cashflowitems =
                QueryServiceHelper.query("gl_cashflowitem", "masterid,isassist", new QFilter[] {baseDataFilter});
        if(cashflowitems != null && cashflowitems.size() != 0){
            for (DynamicObject dyn : cashflowitems) {
                masterIsassist.add(dyn.getLong("masterid"));
            }
            return masterIsassist;
        }
        return masterIsassist;
    }

    /**
     * @param orgId
     * @param bookTypeId
     * @param taxProjectIds
     * @return 项目id到金额的映射
     * @Description 获取所得税报批项目金额
     */
    private Map<Long, List<BigDecimal>> getIncomeProjectAmount(long orgId, long orgViewId, long bookTypeId, long accTableId,
            long periodId,
            long[] taxProjectIds) {
        Map<Long, List<BigDecimal>> resultMap = new HashMap<>();
        // 获取所有用到的公司
        Set<Long> childOrgSet = new HashSet<>();
        Set<Long> bookTypes = new HashSet<>();
        bookTypes.add(bookTypeId);
        // Fills childOrgSet in place with the leaf orgs under orgId in the org view for this book
        // type.
        TaxReportFormHelper.getBookTypeAndChildLeafOrg(orgId, orgViewId, "gl_showincome", bookTypes,
                childOrgSet);
        // 取正确的账簿
        long deafaultOrgId = 0;
        // The book is read from whichever leaf org the set iterates first. With no leaf org, org
        // id 0 is used.
        if (!childOrgSet.isEmpty()) {
            deafaultOrgId = childOrgSet.iterator().next();
        }
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(deafaultOrgId, bookTypeId);
        long basecurrencyId = bookInfo.getBaseCurrencyId();
        long periodTypeId = bookInfo.getPeriodTypeId();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id","=",basecurrencyId));
        // The base currency's amount precision becomes the rounding scale passed to collectBal.
        // The first row is read directly, so the currency record is expected to exist.
        DataSet periodSet = queryDataSet("bd_currency", "amtprecision", filters);
        int amtprecision = periodSet.iterator().next().getInteger("amtprecision");
        // 获取取数金额list
        List<List<BigDecimal>> detailAmountList =
                TaxReportFormHelper.collectBal(Collections.singletonList(orgId), childOrgSet, orgViewId,
                        bookTypeId, accTableId, periodTypeId, periodId, "income",
                        2, amtprecision);
        // No balances means no project amounts, so an empty map is returned before any project
        // rows are read.
        if (detailAmountList == null || detailAmountList.isEmpty()) {
            return resultMap;
        }
        // 获取可编辑区取数项目
        DynamicObjectCollection collection =
                TaxReportFormHelper.getIncomeEdit(childOrgSet, accTableId, "income",
                        new QFilter("booktype", "=", bookTypeId).toArray());
        List<Long> projectList = new ArrayList<>();
        // projectList keeps the order of the editable rows, and a project's position in it is the
        // row index used below.
        if (collection != null && (collection.size() > 0)) {
            for (DynamicObject row : collection) {
                projectList.add(row.getLong("project"));
            }
        }
        List<List<BigDecimal>> allAmountList = new ArrayList<>();
        // 可编辑区取数金额重写
        Map<Integer, List<BigDecimal>> rowToAmountMap = TaxReportFormHelper.getIncomeIndexAmount(detailAmountList);
        List<Integer> indexList = new ArrayList<>(rowToAmountMap.size());
        for (Map.Entry<Integer, List<BigDecimal>> entry : rowToAmountMap.entrySet()) {
            int position = entry.getKey();
            indexList.add(position);
        }
        for (int i = 0; i < detailAmountList.size(); i++) {
            if (indexList.contains(i + 1)) {
                allAmountList.add(rowToAmountMap.get(i + 1));
            } else {
                allAmountList.add(detailAmountList.get(i));
            }
        }

        // When project ids are given, only ids present in projectList are returned, each with the
        // amounts at its row position; unknown ids are dropped. With no ids, every editable
        // project is returned and the k-th project gets the k-th amount list, so allAmountList
        // must hold at least as many rows as projectList.
        if (taxProjectIds != null && taxProjectIds.length > 0) {
            List<Long> taxProjectList = new ArrayList<>(taxProjectIds.length);
            for (long id : taxProjectIds) {
                taxProjectList.add(id);
            }
            for (Long id : taxProjectList) {
                if (projectList.contains(id)) {
                    int rowIndex = projectList.indexOf(id);
                    resultMap.put(id, allAmountList.get(rowIndex));
                }
            }
        } else {
            for (int i = 0; i < projectList.size(); i++) {
                Long id = projectList.get(i);
                resultMap.put(id, allAmountList.get(i));
            }
        }
        return resultMap;
    }

    /**
     * Runs an ORM DataSet query with the given filters and no ordering, tagged with the class
     * name.
     */
    private DataSet queryDataSet(String entityName, String sel, List<QFilter> filters) {
        return QueryServiceHelper.queryDataSet(getClass().getName(), entityName, sel,
                filters.toArray(new QFilter[0]), null);
    }

    /**
     * 按报表类型获取项目金额
     * @param orgId
     * @param bookTypeId
     * @param taxTypeFormId
     * @return
     */
    private Map<Long, List<BigDecimal>> getProjectAmountByType(Long orgId, long orgViewId, long bookTypeId,
            long accTableId, long periodType, long periodId, String taxTypeFormId, Map<Long, String> taxProjects, String type) {
        Set<Long> childOrgSet = new HashSet<>(16);
        Set<Long> bookTypes = new HashSet<>(16);
        bookTypes.add(bookTypeId);

        // Uses the same leaf-org resolution as the income path, but with the caller's form id.
        TaxReportFormHelper.getBookTypeAndChildLeafOrg(orgId, orgViewId, taxTypeFormId, bookTypes, childOrgSet);
        // 取正确的账簿
        long deafaultOrgId = 0;
        if (!childOrgSet.isEmpty()) {
            deafaultOrgId = childOrgSet.iterator().next();
        }
        // Precision defaults to 2 when no book is found for the chosen org; otherwise it comes
        // from the base currency.
        int amtprecision = 2;
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(deafaultOrgId, bookTypeId);
        if (bookInfo != null) {
            long basecurrencyId = bookInfo.getBaseCurrencyId();
            List<QFilter> filters = new ArrayList<>(1);
            filters.add(new QFilter("id","=",basecurrencyId));
            DataSet periodSet = queryDataSet("bd_currency", "amtprecision", filters);
            amtprecision = periodSet.iterator().next().getInteger("amtprecision");
        }
        // Unlike the income path, this collectBal overload receives the taxProjects map and
        // returns the final id-to-amount map itself, without any editable-row override.
        return TaxReportFormHelper.collectBal(Collections.singletonList(orgId), childOrgSet, orgViewId,
                bookTypeId, accTableId, periodType, periodId, type, null,
                amtprecision, true, taxProjects);
    }

    /**
     * Packs one period's amounts with the org, org view, book type id and number, and the period
     * id. bookTypeName is added only when the book type record is found, so readers must allow it
     * to be absent. Each call runs one query.
     */
    private Map<String, Object> setInfo(long orgId, long orgViewId, long bookTypeId, String bookTypeNumber, long period,
            Map<Long, List<BigDecimal>> amountMap) {
        Map<String, Object> map = new HashMap<>(1);
        map.put("org", orgId);
        map.put("bookType", bookTypeId);
        map.put("bookTypeNumber", bookTypeNumber);
        map.put("orgView", orgViewId);
        map.put("period", period);
        map.put("projectAmount", amountMap);
        DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountbookstype", "name",
                new QFilter("id", "=", bookTypeId).toArray());
        if (dyn != null) {
            map.put("bookTypeName", dyn.getString("name"));
        }
        return map;
    }

}
