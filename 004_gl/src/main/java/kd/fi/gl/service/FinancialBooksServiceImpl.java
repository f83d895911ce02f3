/*
 * Looks up account-book or initialization records for a list of orgs in one application, chosen by
 * appNum: ap, ar, gl, fa, cal or cas. Each application's query aliases its own columns to the
 * common names org, bookstypeid, curperiodid, startperiodid, periodtypeid and isfinishinit, so a
 * single loop can map every row into an AccountBookRes. An optional book-type filter uses the
 * per-application field from getBookTypeField. General-ledger books are also limited to the book
 * types the current user may access. Any error is rethrown as a KDBizException whose message
 * carries the trace id and the stack trace.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.ContextUtil;
import kd.fi.gl.vo.AccountBookRes;

/**
 * <p>Description: 处理财务系统账簿信息查询相关操作。</p>
 */
public class FinancialBooksServiceImpl implements FinancialBooksService {
    /**
     * 日志。
     */
    private static final Log LOG = LogFactory.getLog(FinancialBooksServiceImpl.class);

    /**
     * 生效状态。
     */
    private static final String ENABLED = "C";
    /**
     * true 状态
     */
    private static final String TRUE_FlAG = "1";
    /**
     * false 状态
     */
    private static final String FALSE_FlAG = "0";
    /**
     * 基础查询字段。
     */
    private static final String BASE_FIELDS = "org,curperiod.id curperiodid,periodtype.id periodtypeid,startperiod.id startperiodid";
    /**
     * Columns kept after the cas join; periodtypeid and bookstypeid exist only as the null fields
     * added in getDataSetCAS.
     */
    private static final String[] CAS_FIELDS = {"org", "curperiodid", "periodtypeid", "bookstypeid", "startperiodid", "isfinishinit"};
    /**
     * 存货核算查询字段。
     */
    public static final String CAL_FIELD = "org,entry.currentperiod.id curperiodid,entry.calpolicy.periodtype.id periodtypeid,entry.startperiod.id startperiodid,entry.costaccount.booktype.id bookstypeid,entry.isenabled isfinishinit";

    /**
     * 查询符合条件的财务系统账簿信息。
     *
     * @param map 参数
     * @return 符合条件的账簿列表
     */
    public String queryAccountBooks(Map<String, Object> map) {
        // The required-parameter exceptions below are also caught here and rethrown with the
        // trace-id message wrapped around them.
        try {
            LOG.info("queryAccountBooks param:{}", map);
            // A null map returns null without error, while missing appNum or orgIds throws.
            if (map == null) {
                return null;
            }

            //检查必填参数
            if (ObjectUtils.isEmpty(map.get("appNum"))) {
                LOG.info("appNum is null");
                throw new KDBizException(ResManager.loadKDString("应用编码为空。", "FinancialBooksServiceImpl_0", "fi-fcm-mservice", new Object[0]));
            }
            if (ObjectUtils.isEmpty(map.get("orgIds"))) {
                LOG.info("orgIds is null");
                throw new KDBizException(ResManager.loadKDString("组织为空。", "FinancialBooksServiceImpl_1", "fi-fcm-mservice", new Object[0]));
            }
            String appNum = map.get("appNum").toString();
            // Raw cast: the value must be a List, and its elements are used as org ids in the in
            // filter.
            List<Long> orgIds = (List) map.get("orgIds");

            QFilter orgFilter = new QFilter("org", "in", orgIds);
            // A missing book type becomes 0, which means no book-type filter; a non-Long value
            // fails the cast and ends in the catch block.
            Long bookTypeId = map.get("bookTypeId") == null ? 0L : (Long) map.get("bookTypeId");
            if (bookTypeId != 0L) {
                // ap and cas have no mapped field, so a book-type id is ignored for them.
                String property = getBookTypeField(appNum);
                //当账簿类型属性名不为空时，添加账簿类型过滤条件。
                if (StringUtils.isNotEmpty(property)) {
                    QFilter bookTypeFilter = new QFilter(property, "=", bookTypeId);
                    orgFilter.and(bookTypeFilter);
                }
            }

            QFilter[] filters = new QFilter[]{orgFilter};
            String entityName = null;
            String selectFields = null;
            QFilter qFilter = null;
            // cas has no case here; its entity and fields are set in getDataSetCAS instead.
            switch (appNum) {
                case "ap":
                    selectFields = BASE_FIELDS + ",isfinishinit";
                    entityName = "ap_init";
                    break;
                case "ar":
                    selectFields = BASE_FIELDS + ",policytype.id bookstypeid,isfinishinit";
                    entityName = "ar_init";
                    break;
                case "gl":
                    selectFields = BASE_FIELDS + ",bookstype.id bookstypeid,isendinit isfinishinit";
                    // For gl, only business-unit books that are enabled and whose book type passes
                    // the user's data permission.
                    qFilter = new QFilter("isbizunit", "=", Boolean.TRUE);
                    qFilter.and("enable", "=", TRUE_FlAG);
                    List<Long> bootTypeIds = getBookTypeDataPermission(orgIds);
                    if (bootTypeIds != null) {
                        qFilter.and("bookstype", "in", bootTypeIds);
                    }
                    entityName = "gl_accountbook";
                    break;
                case "fa":
                    selectFields = BASE_FIELDS + ",depreuse.id bookstypeid,status isfinishinit";
                    entityName = "fa_assetbook";
                    break;
                case "cal":
                    selectFields = CAL_FIELD;
                    entityName = "cal_sysctrlentity";
                    break;
                default:
                    break;
            }
            // The extra gl filter is appended as a separate array element, next to the org filter.
            if (qFilter != null) {
                List<QFilter> filterList = Arrays.stream(filters).collect(Collectors.toList());
                filterList.add(qFilter);
                filters = filterList.toArray(new QFilter[0]);
            }
            DataSet dataSet;
            if ("cas".equals(appNum)) {
                dataSet = getDataSetCAS(filters);
            } else {
                dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, selectFields, filters, null);
            }
            // Forcing isfinishinit to a string lets convertIsFinishInit read a boolean flag and an
            // fa status code the same way.
            dataSet.getRowMeta().getField("isfinishinit").setDataType(DataType.StringType);
            if ("ap".equals(appNum)) {
                // ap selects no book-type column, so a null one is added so that reading
                // bookstypeid in the loop below works.
                dataSet = dataSet.addNullField("bookstypeid");
            }
            List<AccountBookRes> resList = new ArrayList<>();
            for (Row row : dataSet) {
                AccountBookRes bookRes = new AccountBookRes();
                bookRes.setOrgId(row.getLong("org"));
                bookRes.setBookTypeId(row.getLong("bookstypeid"));
                bookRes.setCurrentPeriodId(row.getLong("curperiodid"));
                bookRes.setStartPeriodId(row.getLong("startperiodid"));
                bookRes.setPeriodTypeId(row.getLong("periodtypeid"));
                bookRes.setIsEndInit(this.convertIsFinishInit(appNum, row.getString("isfinishinit")));
                resList.add(bookRes);
            }
            return JSONUtils.toString(resList);

        } catch (Exception e) {
            // Message holds the current trace id and the full stack trace of the cause; the
            // original exception is logged but not chained.
            String msg = String.format(
                    ResManager.loadKDString("财务系统账簿查询微服务异常[%1$s]: %2$s", "FinancialBooksServiceImpl_2", "fi-fcm-mservice", new Object[0]),
                    TraceIdUtil.getCurrentTraceIdString(), ExceptionUtils.getExceptionStackTraceMessage(e));
            LOG.error(msg, e);
            throw new KDBizException(msg);
        }
    }

    /**
     * Joins cashier checkout records, excluding checkoutstatus 3, to cashier initialization
     * records on org; the current period comes from the checkout and the start period and init
     * flag come from the initialization. Both queries reuse the caller's org filter.
     */
    private DataSet getDataSetCAS(QFilter[] filters) {
        // 出纳：取结账状态不为3的结账记录，按组织关联出纳初始化的启用期间
        String selectFields = "org,period.id curperiodid";
        QFilter qFilter = new QFilter("checkoutstatus", "!=", "3");
        List<QFilter> filterList = Arrays.stream(filters).collect(Collectors.toList());
        filterList.add(qFilter);
        QFilter[] qFilters = filterList.toArray(new QFilter[0]);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cas_finalcheckout", selectFields, qFilters, null);
        DataSet dataSetInit = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cas_cashmgtinit", "org,startperiod.id startperiodid,isfinishinit", filters, null);
        // Adds the two columns that the cas entities lack so that the join can select every name
        // in CAS_FIELDS.
        dataSet = dataSet.addNullField("periodtypeid", "bookstypeid");
        DataSet joinDataSet = dataSet.join(dataSetInit).on("org", "org")
                .select(CAS_FIELDS)
                .finish();
        return joinDataSet;
    }

    /**
     * 标识转换。
     */
    private String convertIsFinishInit(String appId, String isFinishInitStr) {
        // fa stores a status, where C maps to 1 and anything else to 0; every other app stores a
        // boolean text, where only "true" in any case gives 1, and null or other text gives 0.
        if ("fa".equals(appId)) {
            if (ENABLED.equals(isFinishInitStr)) {
                return TRUE_FlAG;
            }
            return FALSE_FlAG;
        }
        if (Boolean.parseBoolean(isFinishInitStr)) {
            return TRUE_FlAG;
        }
        return FALSE_FlAG;
    }

    /**
     * 取得账簿类型字段名。
     */
    private String getBookTypeField(String appNum) {
        // Returns null for ap, cas and unknown codes, which skips the book-type filter in
        // queryAccountBooks.
        String property = null;
        switch (appNum) {
            case "ar":
                property = "policytype";
                break;
            case "gl":
                property = "bookstype";
                break;
            case "fa":
                property = "depreuse";
                break;
            case "cal":
                property = "entry.costaccount.booktype";
                break;
            default:
                break;
        }
        return property;
    }

    /**
     * 取得总账账簿类型权限
     *
     * @return 有权限的账簿类型id
     */
    private List<Long> getBookTypeDataPermission(List<Long> orgIdList) {
        // Builds the user's data-permission filter on book types, scoped to the given orgs when
        // there are any and unscoped otherwise, and returns the matching primary keys converted to
        // Long.
        QFilter dataPermissionFilter;
        if (orgIdList == null || orgIdList.isEmpty()) {
            dataPermissionFilter = PermissionServiceHelper.getDataPermission(ContextUtil.getUserId(), null, "bd_accountbookstype");
        } else {
            dataPermissionFilter = PermissionServiceHelper.getDataPermission(ContextUtil.getUserId(), null, "bd_accountbookstype", orgIdList);
        }
        return QueryServiceHelper
                .queryPrimaryKeys("bd_accountbookstype", new QFilter[]{dataPermissionFilter}, "accounttype", -1).stream()
                .map(x -> Long.valueOf(x.toString()))
                .collect(Collectors.toList());
    }
}
