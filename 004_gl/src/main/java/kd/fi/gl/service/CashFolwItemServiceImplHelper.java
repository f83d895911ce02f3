/*
 * Builds, for each cash flow formula in a JSON request, a report show parameter that opens the
 * cash flow report on the formula's book and period range. getLinkParam reads the common org, year
 * and period once and looks up the main book type once, then walks the formulas. For each formula,
 * isBlank decides when a field falls back to the common value, and queryPeriod turns year and
 * period numbers into period rows. A formula that yields no book or no end period is skipped with
 * a continue, so it adds an error entry instead of a link, never both.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 现金流量公式联查: turns the ACCTCF formulas of a fetch request into links to the cash flow report
 * (gl_rpt_cashflow) of each formula's book and periods ("amount": the formula's period; "yearamount":
 * from the year's first period). Answers {"pageParam": [report parameters], "error": {formula: message}}.
 * Formula fields: 0 org, 1 books type, 2 cash flow items, 3 amount type, 4 year, 5 period, 6 currency.
 */
public class CashFolwItemServiceImplHelper {
    private static final String FORM_ID = "gl_rpt_cashflow";
    /**
     * Compared case-insensitively with field 3. Any other amount type, blank included, makes the
     * start period the same as the end period.
     */
    private static final String YEARAMOUNT = "yearamount";

    /**
     * The unchecked casts assume commParam holds an integer fy, a string org and a period that is
     * either an integer or a string. They also assume param maps each formula key to a list of
     * strings with at least six entries; a seventh entry, the currency, is optional.
     */
    @SuppressWarnings("unchecked")
    public String getLinkParam(String formula) throws java.io.IOException {
        Map<String, Object> acctMap = JSONUtils.cast(formula, Map.class);
        Map<String, Object> comParam = (Map<String, Object>) acctMap.get("commParam");
        // Unboxing the Object with an int cast throws NullPointerException when fy is missing, and
        // ClassCastException when fy is not an Integer.
        int comFy = (int) comParam.get("fy");
        String comOrgNumber = (String) comParam.get("org");
        String comAdjustPeriod = "";
        int comPeriod = 0;
        // A string period goes through AcctUtil.getPeriodParam and is passed on as the
        // adjust-period argument, with comPeriod left at 0. A numeric period is used directly and
        // comAdjustPeriod stays empty.
        if (comParam.get("period") instanceof String) {
            comAdjustPeriod = AcctUtil.getPeriodParam((String) comParam.get("period"));
        } else {
            comPeriod = (int) comParam.get("period");
        }
        // The book type whose accounttype is 1 fills field 1 when a formula leaves it blank. If no
        // such type exists, the blank becomes an empty book type number and the book lookup below
        // decides.
        DynamicObject mainBookType = QueryServiceHelper.queryOne("bd_accountbookstype", "number",
                new QFilter[] { new QFilter("accounttype", "=", "1") });
        List<String> params = new ArrayList<>(8);
        Map<String, String> errors = new HashMap<>(8);
        Map<String, Object> formulas = (Map<String, Object>) acctMap.get("param");
        for (Map.Entry<String, Object> entry : formulas.entrySet()) {
            List<String> fields = (List<String>) entry.getValue();
            String orgNumber = isBlank(fields.get(0)) ? comOrgNumber : fields.get(0);
            String bookTypeNumber = isBlank(fields.get(1)) ? (mainBookType == null ? "" : mainBookType.getString("number")) : fields.get(1);
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgNumber, bookTypeNumber);
            // Errors are keyed by the formula's fields joined with commas, so two formulas with
            // identical fields share one error entry.
            if (book == null) {
                errors.put(String.join(",", fields), String.format(ResManager.loadKDString("找不到组织编码：%1$s，账簿类型编码：%2$s，对应的账簿信息",
                        "AcctFloatQueryServiceImpl_3", "fi-gl-mservice"), orgNumber, bookTypeNumber));
                continue;
            }
            // The combined year and period text is split on '-'. Anything other than exactly two
            // parts counts as no period and lands in the error branch below.
            String[] yearAndPeriod = AcctUtil.dealYearAndPeriod(AcctUtil.getPeriodParam(fields.get(5)), comPeriod, comAdjustPeriod,
                    fields.get(4), comFy, null).split("-");
            DynamicObject endPeriod = yearAndPeriod.length == 2 ? queryPeriod(book.getPeriodTypeId(), yearAndPeriod[0], yearAndPeriod[1]) : null;
            if (endPeriod == null) {
                errors.put(String.join(",", fields), ResManager.loadKDString("取不到期间，请查看公式期间设置是否正确", "DataCollectMsServiceImpl_5", "fi-gl-mservice"));
                continue;
            }
            // For yearamount, the start is period 1 of the end period's year, looked up as a
            // normal period. Example: end 2024 period 5 gives start 2024 period 1. Otherwise the
            // start is the end period itself.
            DynamicObject startPeriod = YEARAMOUNT.equalsIgnoreCase(fields.get(3)) ? queryPeriod(book.getPeriodTypeId(), yearAndPeriod[0], "1") : endPeriod;
            FilterInfo filter = new FilterInfo();
            filter.addFilterItem("org", book.getOrgId());
            filter.addFilterItem("booktype", book.getBookTypeId());
            filter.addFilterItem("periodtype", book.getPeriodTypeId());
            // A null start only happens for yearamount when that year has no period 1. The range
            // then shrinks to the single end period.
            filter.addFilterItem("startperiod", (startPeriod == null ? endPeriod : startPeriod).getLong("id"));
            filter.addFilterItem("endperiod", endPeriod.getLong("id"));
            filter.addFilterItem("isquerybyperiod", true);
            // A blank or unknown currency number falls back to the string basecurrency rather than
            // an id.
            String currency = fields.size() > 6 ? fields.get(6) : null;
            DynamicObject currencyObj = isBlank(currency) ? null
                    : QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[] { new QFilter("number", "=", currency) });
            filter.addFilterItem("currency", currencyObj == null ? "basecurrency" : currencyObj.getLong("id"));
            ReportQueryParam queryParam = new ReportQueryParam();
            queryParam.setFilter(filter);
            // Each link opens in a new main tab. The list ends up with one serialised parameter
            // per successfully resolved formula.
            ReportShowParameter showParameter = new ReportShowParameter();
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            showParameter.setOpenStyle(openStyle);
            showParameter.setQueryParam(queryParam);
            showParameter.setFormId(FORM_ID);
            params.add(ReportShowParameter.toJsonString(showParameter));
        }
        JSONObject result = new JSONObject();
        result.put("pageParam", params);
        result.put("error", errors);
        return result.toJSONString();
    }

    /**
     * Whitespace-only text also counts as blank, so such a field falls back to the common value
     * too.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The period of the type by year and number ("nT": the adjustment period n). */
    private static DynamicObject queryPeriod(long periodTypeId, String year, String number) {
        // A trailing T selects an adjustment period and is stripped before parsing. Example: "12T"
        // queries period 12 with isadjustperiod true, while "3" queries period 3 with false. A
        // non-numeric year or number throws NumberFormatException.
        boolean adjust = number.endsWith("T");
        return QueryServiceHelper.queryOne("bd_period", "id", new QFilter[] { new QFilter("periodtype", "=", periodTypeId),
                new QFilter("periodyear", "=", Integer.parseInt(year)),
                new QFilter("periodnumber", "=", Integer.parseInt(adjust ? number.substring(0, number.length() - 1) : number)),
                new QFilter("isadjustperiod", "=", adjust) });
    }
}
