/*
 * Shared helpers for period-end closing and reverse closing in the ledger: they look up books and
 * periods, compare period ids, run the configured close-period check items, record each outcome as
 * a row in a caller-supplied entry collection, and open forms or lists from a closing detail page.
 * closeCheck drives the check path: checkPeriod picks the period to check and adds the first row,
 * balanceEqual runs the calculators, then each check item result becomes a row through
 * setCheckInfo and setSuccessInfo. A failed item row carries a serialized filter and a form
 * number, which createJumpInterfaceOnCloseDetail later turns back into a list of linked records.
 * doReverseClosing reads the close settings from the page cache, validates each selected org
 * through antiCloseValidateOnGlClosePeriodHome and submits one anticloseperiod operation for all
 * orgs that pass.
 */
package kd.fi.gl.closeperiod;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.ExecuteStatus;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balcal.CalculatorCFs;
import kd.fi.gl.closeperiod.breakpoint.OrgBooktypePeriod;
import kd.fi.gl.closing.ClosingErrorCode;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

public class ClosePeriodUtils {

    /**
     * Throwing here makes even reflective instantiation fail, so the class is used only through
     * its static methods.
     */
    private ClosePeriodUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * App number used both to resolve the ledger app id for check-item execution and to decide
     * whether doReverseClosing passes the multi-period selection to the operation.
     */
    private static final String APP_GL = "gl";

    private static final Log LOGGER = LogFactory.getLog(ClosePeriodUtils.class);
    // 自动期末结账单据标识
    private static final String GL_AUTOCLOSEPERIOD = "gl_autocloseperiod";

    // 凭证列表自定义参数 filter
    private static final String VOUCHER_LIST_CUSTOM_PARAM_KEY_FILTER = "filter";
    // 凭证列表自定义参数 source
    private static final String VOUCHER_LIST_CUSTOM_PARAM_KEY_SOURCE = "source";
    // 列表表单标识
    private static final String BOS_LIST = "bos_list";

    /**
     * 通过组织,核算体系,加载出相应的账簿
     *
     * @param orgId
     * @param bookTypesId
     * @param selectProperties
     * @return DynamicObject
     */
    public static DynamicObject getAccountBook(Long orgId, Long bookTypesId, String selectProperties) {
        // Both filters are combined, so the book must match the org and the book type at once;
        // selectProperties decides which fields are loaded.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypesFilter = new QFilter("bookstype", "=", bookTypesId);
        return BusinessDataServiceHelper.loadSingle("gl_accountbook", selectProperties,
                new QFilter[] {orgFilter, bookTypesFilter});
    }

    /**
     * 根据id获取会计期间动态实体
     *
     * @param periodId
     * @param selectProperties
     * @return
     */
    public static DynamicObject getPeriod(Long periodId, String selectProperties) {
        // Looks the period up by primary key only; the caller's selectProperties decide which
        // fields are filled.
        QFilter realPeriodQf = new QFilter("id", "=", periodId);
        return BusinessDataServiceHelper.loadSingle("bd_period", selectProperties, realPeriodQf.toArray());
    }

    /**
     * 比较两个期间大小
     *
     * @param periodId
     * @param otherPeriodId
     * @return
     */
    public static int comparePeriod(Long periodId, Long otherPeriodId) {
        // Ids are compared only when above 100000000, and then the part below that threshold
        // decides. Example: 300000007 against 200000010 gives remainders 7 and 10, so the result
        // is negative even though the first id is larger. An id that is null or not above the
        // threshold ranks below any id above it, and two such ids count as equal (0).
        if (periodId != null && periodId > 100000000) {
            if (otherPeriodId != null && otherPeriodId > 100000000) {
                // Equal ids return 0 before the remainders are compared.
                if (periodId.equals(otherPeriodId)) {
                    return 0;
                }
                Long periodNumber = periodId % 100000000;
                Long otherPeriodNumber = otherPeriodId % 100000000;
                return periodNumber.compareTo(otherPeriodNumber);
            } else {
                return 1;
            }
        } else {
            if (otherPeriodId != null && otherPeriodId > 100000000) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * 是否为历史打开期间
     *
     * @param orgId
     * @param bookTypesId
     * @param periodId
     * @return
     */
    public static boolean isHistoryOpenedPeriod(Long orgId, Long bookTypesId, Long periodId) {
        // Existence of a gl_openedperiod record for this exact org, book type and period is all
        // that marks it as a history opened period; checkPeriod uses this to allow checking a
        // period other than the current one.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("booktype", "=", bookTypesId);
        qfBuilder.add("period", "=", periodId);
        return QueryServiceHelper.exists("gl_openedperiod", qfBuilder.toArray());
    }

    /**
     * 根据记账期间获取账簿自身期间类型下的同一期间
     *
     * @param periodId
     * @param bookTypeId
     * @param orgId
     * @return
     */
    public static long getSelfPeriodIdByPeriodId(long periodId, long bookTypeId, long orgId) {
        // The key joins org, book type and period, so each combination is computed once per
        // thread; a 0 result is cached too, so later calls in the same thread do not retry.
        String key = String.join("_", "ClosePeriodUtils.getSelfPeriodIdByPeriodId", Long.toString(orgId),
                Long.toString(bookTypeId), Long.toString(periodId));
        return (long) ThreadCache.get(key, () -> {
            // 0 is returned when the accounting system has no book for this org and book type.
            AccountBookInfo info = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (info == null) {
                return 0L;
            }

            QFBuilder f7CurPeriodFilter = new QFBuilder();
            f7CurPeriodFilter.add("id", "=", periodId);

            // The source period is read from cache to get its year, number and adjustment flag,
            // which are then matched within the book's own period type.
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("bd_period", f7CurPeriodFilter.toArray());
            if (dy == null) {
                return 0L;
            }

            int year = dy.getInt("periodyear");
            int number = dy.getInt("periodnumber");
            boolean isadjust = dy.getBoolean("isadjustperiod");
            long periodTypeId = info.getPeriodTypeId();

            QFBuilder f7SelfPeriod = new QFBuilder();
            f7SelfPeriod.add("periodyear", "=", year);
            f7SelfPeriod.add("periodnumber", "=", number);
            f7SelfPeriod.add("isadjustperiod", "=", isadjust);
            f7SelfPeriod.add("periodtype", "=", periodTypeId);

            // Limit 1 with no ordering: if several periods share year, number, adjust flag and
            // period type, any one of them may come back. Example: period number 5 of year Y in
            // another period type maps to number 5 of year Y in the book's type.
            List<Object> periods = QueryServiceHelper.queryPrimaryKeys("bd_period", f7SelfPeriod.toArray(), null, 1);
            if (periods.size() > 0) {
                return Long.parseLong(periods.get(0).toString());
            }
            return 0L;
        });
    }

    /**
     * 根据记账期间获取账簿自身期间类型下的上一期间
     *
     * @param periodId
     * @param bookTypeId
     * @param orgId
     * @return
     */
    public static long getSelfPreviousPeriodIdByPeriodId(long periodId, long bookTypeId, long orgId) {

        // Resolves the book's own current period first, then picks the latest period of the same
        // period type whose id is below it.
        AccountBookInfo info = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (info == null) {
            return 0L;
        }

        long selfCurPeriod = getSelfPeriodIdByPeriodId(periodId, bookTypeId, orgId);
        long pTypeId = info.getPeriodTypeId();

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("periodtype", "=", pTypeId);
        // Candidates are chosen by an id smaller than the current period's id, then ordered by
        // year, number and id descending so the first row is the latest; when
        // getSelfPeriodIdByPeriodId returned 0 the condition becomes id < 0.
        qfBuilder.add("id", "<", selfCurPeriod);
        List<Object> periods = QueryServiceHelper.queryPrimaryKeys("bd_period", qfBuilder.toArray(),
                "periodyear desc, periodnumber desc, id desc", 1);
        if (periods.size() > 0) {
            return Long.parseLong(periods.get(0).toString());
        }
        // 0 means no earlier period was found.
        return 0L;
    }

    /**
     * 期末结账期间集合反关账前置校验
     *
     * @param bizAppId
     * @param bookEntityName
     * @param orgId
     * @param orgName        组织名称
     * @param bookTypeField
     * @param bookTypeVal
     * @param periodId
     * @return
     */
    public static String antiCloseValidateOnGlClosePeriodHome(String bizAppId, String bookEntityName,
                                                              Long orgId, String orgName,
                                                              String bookTypeField, Object bookTypeVal, Long periodId) {
        // Messages from every org-level failure accumulate here; an empty string means the reverse
        // close may go on.
        StringBuilder errorMsg = new StringBuilder();
        //验证
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        // The book-type condition is added only when the business app names a book-type field;
        // bookTypeVal is then parsed from its string form into a Long.
        if (StringUtils.isNotBlank(bookTypeField)) {
            qfBuilder.add(bookTypeField, "=", Long.valueOf(bookTypeVal.toString()));
        }
        DynamicObjectCollection books = QueryServiceHelper.query(bookEntityName, "curperiod", qfBuilder.toArray());
        // No book for the org yields one message and no checker runs.
        if (books.isEmpty()) {
            errorMsg.append(String.format(ResManager.loadKDString("组织%s对应的账簿不存在", "ClosePeriodUtils_0", "fi-gl-common"), orgName));
        } else {
            //检查项
            List<IAntiCloseChecker> antiCheckers = BizAntiCloseCheckerConfig.getCheckers(bizAppId);
            for (IAntiCloseChecker antiChecker : antiCheckers) {
                // Each checker decides for itself whether it applies to this app, book type and
                // org.
                if (antiChecker.enable(bizAppId, bookTypeVal.toString(), orgId)) {
                    // Only the first book row's current period is used; the range runs from the
                    // selected period inclusive up to that current period exclusive, by id.
                    // Example: selected id 5 and current id 8 check ids 5, 6 and 7 where they
                    // exist.
                    long curPeriod = books.get(0).getLong("curperiod");
                    QFilter beginF = new QFilter("id", ">=", periodId);
                    QFilter endF = new QFilter("id", "<", curPeriod);
                    List<Object> periods = QueryServiceHelper.queryPrimaryKeys("bd_period",
                            new QFilter[]{beginF, endF}, null, -1);
                    // anyMatch stops at the first failing period, so each checker adds at most one
                    // message per org; the boolean result itself is not used.
                    periods.stream().anyMatch(periodToCheck -> {
                        AnitCloseCheckResult checkResult = antiChecker.check(bookEntityName, bizAppId, bookTypeField,
                                orgId, bookTypeVal.toString(), (Long) periodToCheck);
                        if (!checkResult.isSuccess()) {
                            errorMsg.append(String.format(ResManager.loadKDString("组织%1$s：%2$s\n", "ClosePeriodUtils_1", "fi-gl-common"),
                                    orgName, checkResult.getResultMessage()));
                        }
                        return !checkResult.isSuccess();
                    });
                }
            }
        }
        return errorMsg.toString();
    }

    public static boolean getCheckItemEnable(String bizAppCode, String subBizAppCode, Long orgId,
                                             String checkItemNumber) {
        // A blank item number can never match, so false is returned without querying.
        if (StringUtils.isBlank(checkItemNumber)) {
            return false;
        }
        List<CheckItemDetail> checkItemDetails = ClosePeriodCheckExecutor.queryCheckItemList(
                BizAppServiceHelp.getAppIdByAppNumber(bizAppCode), subBizAppCode, orgId, null);
        // True only when an item with exactly this number is listed for the app, sub app and org
        // and is marked effective.
        return checkItemDetails.stream()
                .anyMatch(x -> checkItemNumber.equals(x.getNumber()) && x.getIsEffective());
    }

    /**
     * 创建凭证断号列表
     *
     * @param bookId
     * @param orgId
     * @param period
     * @param view
     */
    public static void createVoucherBreakPoingOnCloseDetail(Long bookId, Long orgId, Long period, IFormView view) {
        // Each early return leaves the view unchanged: no view, no book with this id, or no book
        // in the accounting system for the org and its book type.
        if (null == view) {
            return;
        }
        DynamicObject bookDyn = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "bookstype",
                new QFBuilder("id", "=", bookId).toArray());
        if (null == bookDyn) {
            return;
        }
        // The book type comes from the book row, not from the caller, so only the book id and org
        // are needed.
        Long bookTypeId = bookDyn.getLong(GLField.id_("bookstype"));
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (null == bookInfo) {
            return;
        }
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("gl_vouchernoadjust_layout");
        list.setFormId("gl_vouchernolist");
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("booktype", bookInfo.getBookTypeId());
        // One org, book type and period entry, marked checked, is serialized to JSON for the
        // voucher-number list to read from its custom parameters.
        OrgBooktypePeriod orgBooktypePeriod = new OrgBooktypePeriod(bookInfo.getOrgId(), bookInfo.getBookTypeId(), period);
        orgBooktypePeriod.setChecked(true);
        List<OrgBooktypePeriod> orgBookTypePeriodList = Collections.singletonList(orgBooktypePeriod);
        customParams.put("orgBookTypePeriodList", JSON.toJSONString(orgBookTypePeriodList));
        list.setCustomParams(customParams);
        view.showForm(list);
    }

    /**
     * 创建凭证列表
     *
     * @param qFilter
     * @param period
     * @param view
     */
    public static void createVoucherListOnCloseDetail(QFilter qFilter, Long period, IFormView view) {
        if (null == view) {
            return;
        }
        ListShowParameter list = new ListShowParameter();
        // The given filter and each nested filter are scanned so that org and book type
        // conditions, wherever they sit, are passed to the list as custom parameters; a later
        // match overwrites an earlier one for the same key.
        if (qFilter != null) {
            Stream.concat(
                    Stream.of(qFilter),
                    qFilter.getNests(true).stream().map(QFilter.QFilterNest::getFilter)
            ).forEach(f -> {
                switch (f.getProperty()) {
                    case "booktype":
                    case "booktype.id":
                        list.setCustomParam("booktype", f.getValue().toString());
                        break;
                    case "org":
                        list.setCustomParam("org", f.getValue().toString());
                        break;
                }
            });

            // 凭证列表根据传入的filter ID取查询对象集合
            List<Object> pkIds = queryPrimaryKeys("gl_voucher", qFilter);
            // Each matching voucher id is added as a linked-query primary key of the list.
            pkIds.forEach(x -> list.addLinkQueryPkId(x));
        }

        // 按期间起止日期过滤记账日期
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "begindate,enddate",
                new QFBuilder("id", "=", period).toArray());
        // When the period exists, its begin and end dates go as a two-element array under
        // bookeddate; a missing period just leaves the date range out.
        if (null != periodDyn) {
            JSONArray bookdate = new JSONArray();
            bookdate.add(periodDyn.getDate("begindate"));
            bookdate.add(periodDyn.getDate("enddate"));
            list.setCustomParam("bookeddate", bookdate);
        }
        // Marks the list's source as the period-close detail.
        list.setCustomParam("source", "PeriodCloseDetail");
        list.setBillFormId("gl_voucher");
        list.setFormId(BOS_LIST);
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(list);
    }

    /**
     * 创建表单
     *
     * @param formId
     * @param customParams
     * @param view
     */
    public static void createFormOnCloseDetail(String formId, Map<String, Object> customParams, IFormView view) {
        // The caller's map is handed on as the form's custom parameters, and the form opens in a
        // new main tab.
        if (null == view) {
            return;
        }
        FormShowParameter form = new FormShowParameter();
        form.setFormId(formId);
        form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.setCustomParams(customParams);
        view.showForm(form);
    }

    /**
     * 创建跳转界面
     *
     * @param formNumber
     * @param queryContitions
     * @param view
     */
    public static void createJumpInterfaceOnCloseDetail(String formNumber, String queryContitions, IFormView view) {
        if (null == view) {
            return;
        }
        // A blank target opens nothing.
        if (StringUtils.isBlank(formNumber)) {
            return;
        }
        if (formNumber.startsWith("https://") || formNumber.startsWith("http://")) {
            view.openUrl(formNumber);
        } else {
            QFilter qFilter = null;
            // The conditions are the serialized filter that setCheckInfo stored in formquery; a
            // string that cannot be deserialized is logged with its stack and rethrown as a
            // business exception, so no list opens.
            try {
                qFilter = QFilter.fromSerializedString(queryContitions);
            } catch (Exception e) {
                LOGGER.error(ResManager.loadKDString("期末结账跳转处理页面转化过滤条件失败\n", "ClosePeriodUtils_2", "fi-gl-common")
                        + GLUtil.printError(e));
                throw new KDBizException(ResManager.loadKDString("期末结账跳转处理页面转化过滤条件失败\n", "ClosePeriodUtils_2", "fi-gl-common"));
            }
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(formNumber);
            list.setFormId(BOS_LIST);
            list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // When deserialization yields null, the list opens without linked ids.
            if (null != qFilter) {
                // 根据传入的filter ID取查询对象集合
                List<Object> pkIds = queryPrimaryKeys(formNumber, qFilter);
                for (Object pk : pkIds) {
                    list.addLinkQueryPkId(pk);
                }
            }
            view.showForm(list);
        }
    }

    /**
     * Queries every primary key of the entity matching the filter, unsorted and with no row limit
     * (-1).
     */
    private static List<Object> queryPrimaryKeys(String formNumber, QFilter qFilter) {
        // 根据传入的filter ID取查询对象集合
        return QueryServiceHelper.queryPrimaryKeys(formNumber, qFilter.toArray(), null, -1);
    }

    /**
     * 账务系统记录日志
     *
     * @param Opdesc       操作描述
     * @param opName       操作名称
     * @param orgId        业务组织id
     */
    public static void addBatchLog(String Opdesc, String opName, long orgId) {
        // 单据所属应用标识
        String appId = EntityMetadataCache.getDataEntityType(GL_AUTOCLOSEPERIOD).getAppId();
        // 业务应用id
        String id = AppMetadataCache.getAppInfo(appId).getId();
        // Builds one operation-log entry tied to the gl_autocloseperiod bill and its app, stamped
        // with the server time and the current request's user, IP and client type, and writes it
        // through the batch log service.
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(id);
        appLogInfo.setBizObjID(GL_AUTOCLOSEPERIOD);
        appLogInfo.setOpDescription(Opdesc);
        appLogInfo.setOpName(opName);
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setOrgID(orgId);
        appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setClientType(RequestContext.get().getClient());
        List<AppLogInfo> list = new ArrayList<>();
        list.add(appLogInfo);
        LogServiceHelper.addBatchLog(list);

    }

    /**
     * 加载的账簿类型 进行期未结账校验
     *
     * @param bookDy
     * @param entitys
     * @param orgId
     * @param curperiod   查询期间
     * @param closePeriod 关账期间
     * @param bookTypeId
     * @return 检查通过-true
     */
    public static boolean closeCheck(DynamicObject bookDy, DynamicObjectCollection entitys, long orgId,
                                     long curperiod, long closePeriod, long bookTypeId) {
        // result stays true unless the period range check fails; period is the one actually
        // checked and starts as the book's current period.
        boolean result = true;
        long period = curperiod;
        //检查关账期间是否为历史打开期间 或者 是否为当前期间
        int checkPeriod = ClosePeriodUtils.checkPeriod(curperiod, closePeriod, orgId, bookTypeId, entitys);
        // checkPeriod returns 1 for a history opened close period, so the checks run on that
        // period; -1 marks a bad range, which forces a false return while the checks below still
        // run; 0 keeps the current period.
        if (checkPeriod > 0) {
            //历史打开期间检查
            period = closePeriod;
        } else if (checkPeriod < 0) {
            //期间范围不对
            result = false;
        }

        StringBuilder logSb = new StringBuilder();
        String bookenable = bookDy.getString("enable");
        // A book whose enable value is "0" gets one failed row and returns false before any
        // calculation or check item runs.
        if ("0".equals(bookenable)) {
            //禁用的账簿跳过后续校验
            ClosePeriodUtils.setCheckInfo(entitys, ResManager.loadKDString("账簿已禁用", "ClosePeriodUtils_3", "fi-gl-common"), "0", null, null,
                    ResManager.loadKDString("该公司在此账簿类型下的账簿已被禁用", "ClosePeriodUtils_4", "fi-gl-common"), "");
            return false;
        }

        //结账检查前先进行汇兑计算
        ClosePeriodUtils.balanceEqual(orgId, period, bookTypeId);
        // Check items run for the ledger app id, with the book type id as a string, the org and
        // the chosen period.
        CheckItemExecutionParam checkItemExecutionParam = new CheckItemExecutionParam(
                BizAppServiceHelp.getAppIdByAppNumber(APP_GL),
                String.valueOf(bookTypeId),
                orgId,
                period,
                null, "");
        CheckExecutionResult executeResult = ClosePeriodCheckExecutor.instance.execute(checkItemExecutionParam);
        List<CheckExecutionResult.CheckResultWrapper> itemCheckResultList = executeResult
                .getItemCheckResultList();
        LOGGER.info("ClosePeriodOpLog-size" + itemCheckResultList.size());
        // Each item adds one row to entitys and one name-status pair to the log line.
        for (CheckExecutionResult.CheckResultWrapper checkResultWrapper : itemCheckResultList) {
            logSb.append(checkResultWrapper.getCheckItem().getName());
            logSb.append("-");
            logSb.append(checkResultWrapper.getExecuteStatus().getCode());
            logSb.append(";");
            ClosePeriodUtils.setCheckInfo(entitys, checkResultWrapper);
        }
        LOGGER.info("ClosePeriodOpLog-checkResult" + logSb);
        // With a valid period range the outcome is the executor's final approval flag; otherwise
        // it is false.
        return result ? executeResult.isFinalApproval() : result;
    }

    /**
     * Runs CalculatorCFs for the balance log and then the cash flow log entity of the same org,
     * book type and period; closeCheck calls it before executing the check items.
     */
    private static void balanceEqual(long orgId, long period, long bookTypeId) {
        //账表汇兑
        CalculatorCFs.calculator(orgId, bookTypeId, period, "gl_balance_log", true);
        //现流汇兑
        CalculatorCFs.calculator(orgId, bookTypeId, period, "gl_cashflow_log", true);
    }

    /**
     * 设置检查项
     *
     * @param entitys
     * @param checkResultWrapper
     */
    private static void setCheckInfo(DynamicObjectCollection entitys,
                                     CheckExecutionResult.CheckResultWrapper checkResultWrapper) {
        // Maps one item result to a row: PASS gives a state-1 row without message, FAIL a state-0
        // row with a drill-down link, and any other status a state-0 row with only the message.
        CheckItemDetail checkItem = checkResultWrapper.getCheckItem();
        ExecuteStatus executeStatus = checkResultWrapper.getExecuteStatus();
        String errMsg = checkResultWrapper.getErrMsg();
        if (ExecuteStatus.PASS.equals(executeStatus)) {
            ClosePeriodUtils.setSuccessInfo(entitys, checkItem.getName(), "1", checkItem.getCustomizeIcon());
        } else if (ExecuteStatus.FAIL.equals(executeStatus)) {
            // A failing item with no message falls back to its own name as the message.
            if (StringUtils.isBlank(errMsg)) {
                errMsg = checkItem.getName();
            }
            String onlineViewId = checkItem.getOnlineViewId();
            //有联查页面时（总账余额除外）不显示错误信息
            if (StringUtils.isNotBlank(onlineViewId) && !"gl_balance".equals(onlineViewId)) {
                errMsg = null;
            }
            String filterStr = "";
            QFilter[] billFilters = checkResultWrapper.getBillFilters();
            // All bill filters are ANDed into one. Example: filters A, B and C become
            // A.and(B).and(C), serialized into formquery so createJumpInterfaceOnCloseDetail can
            // rebuild it; no filters leave formquery empty.
            if (!Objects.isNull(billFilters) && billFilters.length > 0) {
                QFilter filter = null;
                for (QFilter qFilter : billFilters) {
                    if (null == filter) {
                        filter = qFilter;
                    } else {
                        filter = filter.and(qFilter);
                    }
                }
                if (null != filter) {
                    filterStr = filter.toSerializedString();
                }
            }
            //设置联查路径及过滤范围
            ClosePeriodUtils.setCheckInfo(entitys, checkItem.getName(), "0", filterStr, onlineViewId, errMsg, checkItem.getCustomizeIcon());
        } else {
            ClosePeriodUtils.setCheckInfo(entitys, checkItem.getName(), "0", null, null, errMsg, checkItem.getCustomizeIcon());
        }
    }

    /**
     * 添加一行期末结账校验
     *
     * @param entitys
     * @param checkitem
     * @param checkstate
     * @param formquery
     * @param formnumber
     * @param message
     * @param menuid
     * @return
     */
    private static DynamicObject setCheckInfo(DynamicObjectCollection entitys, String checkitem, String checkstate, String formquery, String formnumber, String message, String menuid) {
        // Reuses setSuccessInfo to create and append the row, then fills the link and message
        // fields, so the row is already in entitys when they are set.
        DynamicObject entity = ClosePeriodUtils.setSuccessInfo(entitys, checkitem, checkstate, menuid);
        entity.set("formquery", formquery);
        entity.set("formnumber", formnumber);
        entity.set("message", message);
        return entity;
    }

    /**
     * 成功通过添加一行期末结账校验
     *
     * @param entitys
     * @param checkitem
     * @param checkstate
     * @param menuid
     * @return
     */
    private static DynamicObject setSuccessInfo(DynamicObjectCollection entitys, String checkitem, String checkstate, String menuid) {
        // The new row uses the collection's own entry type, so it matches the entries already held
        // there.
        DynamicObject entity = new DynamicObject(entitys.getDynamicObjectType());
        entity.set("checkitem", checkitem);
        entity.set("checkstate", checkstate);
        // A blank icon falls back to the default closing icon path.
        if (StringUtils.isBlank(menuid)) {
            menuid = "icons/pc/entrance/zz_qmjz_48_48.png";
        }
        entity.set("menuid", menuid);
        // Rows are appended, so their order in entitys follows the order of the checks.
        entitys.add(entity);
        return entity;
    }

    public static int checkPeriod(Long curPeriodId, Long closePeriodId, Long orgId, Long bookTypeId,
                                  DynamicObjectCollection entitys) {
        // Always appends exactly one row and returns 1 for a history opened close period, -1 when
        // the close period ranks before the current one, or 0 otherwise.
        int reslut = 0;
        String icon = "/icons/pc/entrance/cn_dianzihuidan_48_48.png";
        //是否为历史打开期间
        if (ClosePeriodUtils.isHistoryOpenedPeriod(orgId, bookTypeId, closePeriodId)) {
            ClosePeriodUtils.setSuccessInfo(entitys, ResManager.loadKDString("是历史打开期间", "ClosePeriodUtils_5", "fi-gl-common"), "1", icon);
            reslut = 1;
        } else {
            //不为历史打开期间检查期间范围
            int compareToCurPeriod = ClosePeriodUtils.comparePeriod(closePeriodId, curPeriodId);
            // A negative comparison means the close period is earlier. Example: close 300000004
            // and current 300000006 compare 4 with 6 and give -1, so the range row fails.
            if (compareToCurPeriod < 0) {
                ClosePeriodUtils.setCheckInfo(entitys, ResManager.loadKDString("期间范围不符", "ClosePeriodUtils_6", "fi-gl-common"), "0", null, null, ResManager.loadKDString("当前期间大于或等于待结账期间", "ClosePeriodUtils_7", "fi-gl-common"), icon);
                reslut = -1;
            } else {
                // Equal or later close periods, and any pair that comparePeriod treats as equal,
                // count as the current period.
                ClosePeriodUtils.setSuccessInfo(entitys, ResManager.loadKDString("是当前期间", "ClosePeriodUtils_8", "fi-gl-common"), "1", icon);
            }
        }
        return reslut;
    }

    /**
     * 反结账并选择下一期间。
     * <p>
     * 成功时将期间字段设置为下一期间；失败时汇总错误信息并提示，
     * 遇到往来未初始化警告时请求用户确认。
     * </p>
     *
     * @param formPlugin     表单插件实例，用于处理界面逻辑和事件。
     * @param view           表单视图接口，提供与界面交互的方法。
     * @param selectedPeriodIds 选定的期间ID列表，表示要反结账的期间集合。
     * @param isConfirm      是否已经确认继续操作。
     * @param isFromNew      操作是否来自新界面。
     * @return 需要用户确认时返回 false，否则返回 true。
     */
    public static boolean doReverseClosing(IFormPlugin formPlugin, IFormView view, List<Long> selectedPeriodIds, boolean isConfirm, boolean isFromNew) {

        // 获取页面缓存和数据模型
        IPageCache pageCache = view.getPageCache();
        // closeInfo must already be in the page cache; it supplies the business app, the book form
        // and the book-type field name.
        IDataModel model = view.getModel();
        // 获取关闭信息和相关参数
        ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString(pageCache.get("closeInfo"), ClosePeriodInfo.class);
        String bizAppId = closeInfo.getBizapp();
        String bizFormId = closeInfo.getFormId();
        // gl_accountbook is mapped to the gl_autocloseperiod bill as the operation target; any
        // other book form is operated on directly.
        String formId = "gl_accountbook".equals(bizFormId) ? "gl_autocloseperiod" : bizFormId;
        StringBuilder sb = new StringBuilder();
        String bookTypeField = closeInfo.getTypeFieldName();
        List<DynamicObject> opDatas = new ArrayList<>();
        // Both branches build one new operation object per selected org that passes validation,
        // using only the first selected period id for the validation and as curperiod.
        if (isFromNew) {
            // 新界面
            ReportList control = (ReportList)view.getControl("reportlistap");
            int[] selectedRows = control.getEntryState().getSelectedRows();
            for (int idx = 0; idx < selectedRows.length; idx++) {
                DynamicObject rowData = control.getReportModel().getRowData(selectedRows[idx]);
                long pid = rowData.getLong("pid");
                // A report row is used only when it is a group node or has no positive parent id;
                // other selected rows are skipped.
                if(rowData.getInt("isgroupnode")!=0||pid<=0){
                    // 获取选中的组织和账套信息
                    DynamicObject org = rowData.getDynamicObject("org");
                    Long bookTypeId = rowData.getLong("bookstype.id");
                    String validateErrorMsg = antiCloseValidateOnGlClosePeriodHome(bizAppId, bizFormId, org.getLong("id"),
                            org.getString("name"), bookTypeField, bookTypeId, selectedPeriodIds.get(0));
                    if (StringUtils.isNotBlank(validateErrorMsg)) {
                        sb.append(validateErrorMsg);
                    } else {
                        // 创建反结账操作的数据对象
                        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(formId);
                        dy.set("org", org);
                        dy.set("curperiod",  selectedPeriodIds.get(0));
                        if (StringUtils.isNotBlank(bookTypeField)) {
                            dy.set(bookTypeField, bookTypeId);
                        }
                        opDatas.add(dy);
                    }
                }

            }
        } else {
            // 老界面
            DynamicObjectCollection selectOrgs = (DynamicObjectCollection)model.getValue("periodcloseorg");

            for (DynamicObject selectOrg : selectOrgs) {
                // 获取选中的组织和账套信息
                DynamicObject org = (DynamicObject)selectOrg.get(1);
                Long orgId = Long.valueOf(org.getPkValue().toString());
                // The old UI takes the book type from bookscombo, using 0 when it is blank, and
                // the org from the second field of each periodcloseorg entry.
                String bookscombo = (String)model.getValue("bookscombo");
                Long bookTypeId = StringUtils.isNotBlank(bookscombo) ? Long.parseLong(bookscombo) : 0L;
                String validateErrorMsg = antiCloseValidateOnGlClosePeriodHome(bizAppId, bizFormId, orgId,
                        org.getString("name"), bookTypeField, bookTypeId, selectedPeriodIds.get(0));
                if (StringUtils.isNotBlank(validateErrorMsg)) {
                    sb.append(validateErrorMsg);
                    continue;
                }
                // 创建反结账操作的数据对象
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(formId);
                dy.set("org", org);
                dy.set("curperiod",  selectedPeriodIds.get(0));
                if (StringUtils.isNotBlank(bookTypeField)) {
                    dy.set(bookTypeField, bookTypeId);
                }
                opDatas.add(dy);
            }

        }

        // 创建操作选项
        OperateOption option = OperateOption.create();
        String selectedPeriodIdsJson = SerializationUtils.toJsonString(selectedPeriodIds);
        // The whole selected id list is passed to the operation only for the ledger app.
        if (APP_GL.equals(bizAppId)) {
            option.setVariableValue("mul_select_period", selectedPeriodIdsJson);
        }

        // successSize is the count submitted, not the count that succeeded; it is compared with
        // the success ids further down.
        int successSize = opDatas.size();
        // A confirmed call clears the stored selection and tells the operation to ignore the
        // uninitialized current-account warning; an unconfirmed call stores the selection JSON
        // under that page-cache key.
        if (isConfirm) {
            pageCache.remove("doReverseClosing.selectedPeriodIds");
            option.setVariableValue(ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getCode(), "ignore");
        } else {
            pageCache.put("doReverseClosing.selectedPeriodIds", selectedPeriodIdsJson);
        }

        // 执行反结账操作
        OperationResult result = OperationServiceHelper.executeOperate("anticloseperiod", formId,
                opDatas.toArray(new DynamicObject[0]), option);

        List<String> currentAccountWarnMsgs = new ArrayList<>(successSize);

        // 反结账成功时设置下一期间
        if (result.isSuccess() &&successSize!=0) {
            // 设置下期间
            String appid = getAppId(view);
            long nextPeriodId;
            DynamicObject nextPeriod;
            // The next period is set only when the operation succeeded and at least one object was
            // submitted. Outside the ledger app getNextPeriod is called with false; if no next
            // period exists, the first selected period stays in periodedit.
            if (!"gl".equals(appid)) {
                nextPeriod = GLUtil.getNextPeriod(selectedPeriodIds.get(0), false);
            } else {
                nextPeriod = GLUtil.getNextPeriod(selectedPeriodIds.get(0));
            }
            nextPeriodId = nextPeriod != null ? nextPeriod.getLong("id") : selectedPeriodIds.get(0);
            model.setValue("periodedit", nextPeriodId);
        } else {
            // 如果反结账失败，根据错误信息类型进行相应处理，如根据错误码判断是否需要用户确认继续操作
            List<OperateErrorInfo> errorInfos = result.getAllErrorInfo();
            // Uninitialized current-account warnings are held apart for confirmation; every other
            // error message joins the pre-check messages.
            for (OperateErrorInfo info : errorInfos) {
                if (info.getLevel() == ErrorLevel.Warning
                        && ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getCode().equals(info.getErrorCode())) {
                    currentAccountWarnMsgs.add(info.getMessage());
                } else {
                    sb.append(info.getMessage());
                }
            }

            // Validation messages are used only when neither the pre-check nor the error list
            // produced any text.
            if (sb.length() == 0) {
                List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
                for (IOperateInfo r : allErrorOrValidateInfo) {
                    OperateErrorInfo info = (OperateErrorInfo)r;
                    sb.append(info.getMessage());
                }
            }
        }

        // Any such warning shows a Yes/No confirm tied to the plugin through the warning code and
        // returns false, skipping the result message.
        if (!currentAccountWarnMsgs.isEmpty()) {
            view.showConfirm(ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getMessage(),
                    String.join("\n", currentAccountWarnMsgs), MessageBoxOptions.YesNo, null,
                    new ConfirmCallBackListener(ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getCode(),formPlugin));
            return false;
        }

        // 显示操作结果
        boolean isAllSuccess = successSize == result.getSuccessPkIds().size();
        if (sb.length() == 0 && isAllSuccess) {
            view.showSuccessNotification(ResManager.loadKDString("反结账成功。", "PeriodcloseHomePlugin_10", "fi-gl-formplugin"));
        } else {
            // 根据结果内容展示不同的提示信息
            view.showMessage(String.format(ResManager.loadKDString("本次反结账操作完成，%d家公司反结账成功。", "PeriodcloseHomePlugin_11",
                            "fi-gl-formplugin"), result.getSuccessPkIds().size()),
                    sb.toString(), MessageTypes.Default);
        }

        return true;
    }

    // 获取对应的应用ID以进行后续业务处理的方法
    private static String getAppId(IFormView view) {
        // The closePeriodApp custom parameter wins over the form's app id, and a missing app id
        // becomes an empty string, never null.
        FormShowParameter parameter = view.getFormShowParameter();
        String appId = parameter.getCustomParam("closePeriodApp");
        // 优先获取自定义参数中传递的应用ID，如果不存在则使用表单的应用ID
        if (StringUtils.isBlank(appId)) {
            appId = parameter.getAppId();
        }
        return appId == null ? "" : appId;
    }


}
