/*
 * Drives the general-ledger voucher list page by handling its filter panel, data provider, toolbar
 * buttons, hyperlinks and bill-opening events. When the filter panel is set up, default org, book
 * type, status and booked-date values are filled in from the custom parameters of the opening
 * page. Later, setFilter adds org, book-type and period conditions for any of these the user's
 * conditions leave open. The page cache carries state between these events: isFirst marks that the
 * filter panel has been set up once, isSetFilter marks that the user has searched or row-filtered,
 * and bookstype and defaultOrg remember defaults. Toolbar actions open reversal, attachment,
 * breakpoint and business-voucher forms, each after checks on the selected rows.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.common.CustomCompare;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.listfilter.FilterContainerValues;
import kd.fi.gl.listfilter.FilterValues;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.TraceBizVoucherUtil;
import kd.fi.gl.util.VoucherNumCheckUtil;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

/**
 * 凭证列表界面插件
 */
public class VoucherList extends AbstractListPlugin {
    private static final Log LOG = LogFactory.getLog(VoucherList.class);
    /**
     * Shared immutable metadata patch pushed to the list control in afterBindData, so every page
     * instance reuses one map.
     */
    private static final Map<String, Object> ENABLE_FLIP_META = ImmutableMap.of("enabledChangePage", true);
    /**
     * These three flags are reset at the start of each setFilter call and record whether the
     * current conditions already touch book type, period or org. setFilter adds its own condition
     * only for a dimension whose flag is still false. They are fields rather than locals because
     * the recursive handlFilter sets them.
     */
    boolean hasBookstype = false;
    boolean hasPeriod = false;
    boolean hasOrg = false;
    /**
     * Page-cache key that stays absent until the first filterContainerInit finishes, which then
     * stores "false". Code only tests whether it is present or non-blank and never reads its
     * value.
     */
    private static final String IS_FIRST = "isFirst";
    /**
     * 过账凭证允许补充附件参数
     */
    private static final String CHECK_PERMISSION = "addattachtovoucher";

    @Override
    public void initialize() {
        super.initialize();
        /**
         * 无附件管理权限时隐藏附件管理按钮
         */
        if (!PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), "10", "gl", "gl_voucher", "47150e89000000ac")) {
            // This check has no org, so the button is hidden for the whole page before any row is
            // selected; itemClick then makes its own per-org check on the first selected row.
            this.getView().setVisible(false, "manageattach");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BillList billList = this.getControl("billlistap");
        // Any row filter on the grid puts isSetFilter into the page cache, so setFilter stops
        // replacing conditions with the filter passed in by the opening page.
        billList.addListRowFilterListeners(listRowFilterEvent ->
                this.getPageCache().put("isSetFilter", "false"));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The show parameters are logged so that the custom params passed by the caller can be
        // traced next to the rows the provider returns.
        LOG.info("VoucherList_ListDataProvider source_form parameter:" + formShowParameter.toString());
        // List rows come from a VoucherListDataProvider bound to this view.
        args.setListDataProvider(new VoucherListDataProvider(this.getView()));
    }

    /*
     * 点高级过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String field = args.getFieldName();

        // In the advanced filter, the org F7 lists only orgs where the user may view vouchers; the
        // list entity id selects the permission set.
        if (field.startsWith("org.")) {
            //高级过滤中组织字段的过滤-过滤到有凭证权限的组织
            String entityId = ((ListView) this.getView()).getListModel().getEntityId();
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList(entityId, false, PermissonType.VIEW);
            args.addCustomQFilter(new QFilter("id", "in", pkSet));
        }

        /**
         * 根据组织过滤科目和期间
         */
        IListView view = (IListView) this.getView();
        ControlFilters cfs = view.getControlFilters();
        Map<String, ControlFilter> map = cfs.getFilters();

        // The rest of the narrowing depends on an org.name condition in the common filter. Without
        // one, only the book-type F7 is narrowed, by the orgs chosen in the custom filter, and
        // account and period F7s are left open.
        if (!map.containsKey("org.name")) {
            if (field.startsWith("booktype")) {
                List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
                List<Long> bookTypeIdList = AccSysUtil.getBookTypeIdList(orgIds);
                args.addCustomQFilter(new QFilter("id", "in", bookTypeIdList));
            }
            return;
        }

        // Only account and period F7s are narrowed by the selected org; every other field returns
        // here.
        if (!field.startsWith("account.") && !field.startsWith("period.")) {
            return;
        }

        ControlFilter cf = map.get("org.name");
        String type = cf.getCompareType();
        List<Object> vals = cf.getValue();

        // Only a single non-blank org value can be resolved to one org, so a multi-value or blank
        // condition adds nothing.
        if (vals.size() != 1 || "".equals(vals.get(0).toString().trim())) {
            return;
        }

        //组织全名过滤-等于
        QFilter filter = null;
        if ("110".equals(type) || "111".equals(type))//全等于,等于
        {
            filter = new QFilter("name", "=", vals.get(0));
        } else if ("59".equals(type)) {//组织全名文本检索包含
            filter = new QFilter("name", "like", vals.get(0));
        }

        // queryOne takes one matching org. With "like", several orgs may match the text, and only
        // the one returned here drives the filters below.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});
        if (null == org) {
            return;
        } else {
            // Accounts are first limited to those the org may use under base-data control. They
            // are then limited further to the account table of that org's book whose book-type
            // name equals the book-type filter value.
            if (field.startsWith("account.")) {
                //根据组织获取会计科目，并过滤,
                QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org.getLong("id"));
                args.addCustomQFilter(acctFilter);
                //根据账簿类型和组织获取财务账簿，并获取科目表
                ControlFilter booktype = map.get("booktype.name");
                // With no book-type condition, only the base-data filter applies to accounts.
                if (null == booktype) {
                    return;
                }

                List<Object> val = booktype.getValue();
                // Only the first book-type filter value is used, so a multi-select book-type
                // condition narrows by one book.
                QFilter bf = new QFilter("bookstype.name", "=", val.get(0));
                QFilter orgId = new QFilter("org", "=", org.getLong("id"));

                DynamicObject acctbook = QueryServiceHelper.queryOne("gl_accountbook", "accounttable", new QFilter[]{bf, orgId});
                // If no book matches the org and book-type name, accounts stay limited only by
                // base-data control.
                if (null == acctbook) {
                    return;
                }
                QFilter faccttable = new QFilter("accounttable", "=", acctbook.getLong("accounttable"));
                args.addCustomQFilter(faccttable);
            } else if (field.startsWith("period.")) {

                //根据账簿类型和组织获取财务账簿，并获取期间类型
                ControlFilter booktype = map.get("booktype.name");
                if (null == booktype) {
                    return;
                }

                List<Object> val = booktype.getValue();
                QFilter bf = new QFilter("bookstype.name", "=", val.get(0));
                QFilter orgId = new QFilter("org", "=", org.getLong("id"));

                DynamicObject acctbook = QueryServiceHelper.queryOne("gl_accountbook", "periodtype", new QFilter[]{bf, orgId});
                if (null == acctbook) {
                    return;
                }
                QFilter fperiodtype = new QFilter("periodtype", "=", acctbook.getLong("periodtype"));
                args.addCustomQFilter(fperiodtype);
            }
        }
    }

    /**
     * 点击 查询按钮前处理 凭证类型过滤 根据组织的相关账簿过滤
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        IPageCache pageCache = this.getPageCache();
        // A search counts as the user setting filters. It stops setFilter from swapping in the
        // filter passed by the opening page, just as a row filter does.
        pageCache.put("isSetFilter", "false");

        FilterContainerValues filterContainerValues = new FilterContainerValues(args.getFilterValues());
        List<FilterValues> customFilterValuesList = filterContainerValues.getCustomFilterValuesList();
        for (FilterValues filterValues :
                customFilterValuesList) {

            // Only the first non-unlimited booktype.id custom filter is reconciled with the chosen
            // orgs (see the break below). An unlimited book-type value is skipped, and with no
            // orgs selected the values are left as they are.
            if (filterValues.getFieldName().equalsIgnoreCase("booktype.id")) {
                if (filterValues.unlimitedValue()) {
                    continue;
                }
                List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
                if (orgIds != null && (!orgIds.isEmpty())) {
                    List<ComboItem> bookTypeComboList = AccSysUtil.getBookTypeCombo(orgIds);
                    if (bookTypeComboList.isEmpty()) {
                        //如果组织的账簿无账簿类型则帐簿类型赋值为空
                        filterValues.getValues().clear();
                        filterValues.getValues().add("");
                    } else {
                        //如果当前账簿类型不符合组织下账簿的账簿类型，则赋值为第一个可选账簿类型
                        Set<String> bookTypeSet = bookTypeComboList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
                        // Example: the orgs' books use book types {A,B}. A selection of {B,C}
                        // becomes {B}. A selection of {C} becomes empty and is replaced by A, the
                        // first combo item.
                        filterValues.getValues().removeIf(x -> !bookTypeSet.contains(x.toString()));
                        if (filterValues.getValues().isEmpty()) {
                            filterValues.getValues().add(bookTypeComboList.get(0).getValue());
                        }
                    }
                }
                break;
            }

        }

        List<FilterValues> schemeFilterValuesList = filterContainerValues.getSchemeFilterValuesList();
        for (FilterValues filterValues :
                schemeFilterValuesList) {
            // Each advanced-scheme condition on an account field has removeId applied before the
            // search runs.
            if (filterValues.getFieldName().startsWith("account")) {
                filterValues.removeId();
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> curMap = args.getCurrentCommonFilter();
        if (null == curMap) {
            // The orgQFilter cache flag is set only when the search carries no common-filter
            // values and its org.name condition compares with "=".
            QFilter orgFilter = args.getQFilter("org.name");
            if (null != orgFilter && orgFilter.getCP().equals("=")) {
                this.getPageCache().put("orgQFilter", "true");
            }
        }
    }

    /**
     * 根据key字段名判断具体设置字段的条件，并添加默认过滤(加权限过滤)
     *
     * @param args
     */
    public void filterColumnSetFilter(SetFilterEvent args) {
        String key = args.getFieldName();
        // Candidates for the org.name filter column are limited to orgs the user may view for the
        // column's entity.
        if ("org.name".equals(key)) {
            FilterColumn column = (FilterColumn) args.getSource();
            String entityId = column.getEntityType().getName();

            QFilter filter = AccSysUtil.getAcctOrgFilter(entityId, false, PermissonType.VIEW);
            args.getQFilters().add(filter);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Read once before the loop and before isFirst is stored at the end, because from then on
        // isCustomAndInital returns false for this page.
        boolean customAndInital = isCustomAndInital();

        // Starts from the orgs in the custom filter. The org.name case may replace it with the org
        // defaults, so that a booktype.name column handled after it builds its combo from those
        // orgs.
        List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");

        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();

        // An explicit iterator is used because the booktype.name case may remove its own column
        // while the loop runs.
        Iterator<FilterColumn> filterColumns = listFilterColumns.iterator();
        while (filterColumns.hasNext()) {
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumns.next();
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "org.name":
                    String defaultOrg = null;
                    // The org parameter is either a collection of ids, for several orgs, or a
                    // single id string.
                    if (paramMap.get("org") instanceof Collection) {
                        // On later set-ups, if the custom filter already holds orgs, the passed-in
                        // defaults are not applied again, so the user's current choice stays.
                        if (!StringUtils.isBlank(this.getPageCache().get(IS_FIRST)) && orgIds != null) {
                            break;
                        }
                        Collection<Object> orgIdList = (Collection) paramMap.get("org");
                        if (CollectionUtils.isNotEmpty(orgIdList)) {
                            commFilter.setDefaultValues(orgIdList.toArray(new String[0]));
                            // Example: a parameter of ["101","102"] becomes defaults 101 and 102,
                            // and orgIds becomes [101, 102]; every element must parse as a long.
                            orgIds =orgIdList.stream().mapToLong(v -> Long.parseLong(v.toString())).boxed().collect(Collectors.toList());
                        }
                    } else {
                        String orgFilterObjId = (String) paramMap.get("org");
                        if (orgFilterObjId != null) {
                            // A blank or "0" org parameter leaves defaultOrg null, and that null
                            // is still set as the default, so no org is preselected.
                            if (!"".equals(orgFilterObjId) && !"0".equals(orgFilterObjId)) {
                                defaultOrg = orgFilterObjId;
                            }
                            commFilter.setDefaultValue(defaultOrg);
                        } else {
                            // With no org parameter at all, the org remembered from an earlier
                            // set-up of this page is reused.
                            defaultOrg = this.getPageCache().get("defaultOrg");
                            if (defaultOrg != null) {
                                commFilter.setDefaultValue(defaultOrg);
                            }
                        }

                        //设置默认组织
                        this.getPageCache().put("defaultOrg", defaultOrg);
                        if (customAndInital) {
                            commFilter.setDefaultValue(defaultOrg);
                        }
                        if (!StringUtils.isBlank(this.getPageCache().get(IS_FIRST)) && orgIds != null) {
                            break;
                        }
                        // On the first set-up, or when the custom filter holds no orgs, orgIds is
                        // rebuilt from the column defaults for the book-type case. Each default
                        // must parse as a long.
                        List<Object> defaultValue = commFilter.getDefaultValues();
                        orgIds = defaultValue.stream().mapToLong(v -> Long.parseLong(v.toString())).boxed().collect(Collectors.toList());
                    }

                    break;

                case "booktype.name":
                    // Combo items are limited to the book types of the orgs found so far.
                    List<ComboItem> comboItems = AccSysUtil.getBookTypeCombo(orgIds);
                    commFilter.setComboItems(comboItems);
                    if (paramMap.get("booktype") instanceof Collection) {
                        if (!StringUtils.isBlank(this.getPageCache().get(IS_FIRST)) && orgIds != null) {
                            break;
                        }
                        Collection<Object> bookTypeList = (Collection) paramMap.get("booktype");
                        if (CollectionUtils.isNotEmpty(bookTypeList)) {
                            commFilter.setDefaultValues(bookTypeList.toArray(new String[0]));
                        }
                    } else {
                        String cusBookType = (String) paramMap.get("booktype");
                        // Chooses the default book type. It is the first combo item unless the
                        // parameter names one of the combo values, and an empty-string parameter
                        // is also taken as given. Example: with combo [A,B], parameter B gives B,
                        // parameter C gives A, and no combo items gives null.
                        String defBookType = comboItems.isEmpty() ? null : comboItems.get(0).getValue();

                        List<String> values = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
                        if (null != cusBookType && (values.contains(cusBookType) || "".equals(cusBookType))) {
                            defBookType = cusBookType;
                        }

                        commFilter.setDefaultValue(defBookType);

                        // 如果只有一个账簿类型（包括默认账簿类型）
                        int bookTypeCount = AccSysUtil.getAllBookTypeCount();
                        // If the system has at most one book type, the column is removed. With
                        // exactly one, its value is cached under bookstype, and setFilter then
                        // uses it as the book-type condition whenever no other book-type condition
                        // exists.
                        if (bookTypeCount <= 1) {
                            //只有一个账簿类型时缓存默认账簿类型，并移除账簿类型过滤列
                            if (bookTypeCount == 1) {
                                //bookTypeCount==1说明当前账簿类型就是默认账簿类型
                                if (StringUtils.isNotBlank(defBookType)) {
                                    getPageCache().put("bookstype", defBookType); //注意不要删除掉
                                }
                            }
                            filterColumns.remove();
                        }
                    }
                    break;

                case "billstatus":
                    // Status defaults apply only on the first set-up of a page opened from a
                    // recognised source.
                    if (customAndInital) {
                        List<Object> mulStatus = new ArrayList<>();
                        String status = null;
                        Object statusObj = paramMap.get("status");
                        // The status can arrive as a JSON array of several statuses or as a single
                        // string. An empty or missing string adds nothing, so the column keeps its
                        // own defaults.
                        if (statusObj instanceof JSONArray) {
                            JSONArray j = (JSONArray) statusObj;
                            Object[] array = j.toArray();
                            Collections.addAll(mulStatus, array);
                        } else {
                            status = (String) statusObj;
                            if (kd.bos.util.StringUtils.isNotEmpty(status)) {
                                mulStatus.add(status);
                            }
                        }

                        if (!mulStatus.isEmpty())
                            commFilter.setDefaultValues(mulStatus);
                    }
                    break;
                case "bookeddate":
                    // Booked-date defaults are applied only on the first set-up; after that, the
                    // user's dates are kept.
                    if (this.getPageCache().get(IS_FIRST) != null) {
                        break;
                    }
                    Object bookeddate = paramMap.get("bookeddate");
                    // A JSON array is copied element by element into the column defaults, for
                    // example a date range given as two values.
                    if (bookeddate instanceof JSONArray) {
                        JSONArray j = (JSONArray) bookeddate;
                        Object[] array = j.toArray();
                        List<Object> l = new ArrayList<>(array.length);
                        Collections.addAll(l, array);
                        commFilter.setDefaultValues(l);
                    } else {
                        String defaultBookDate = "";
                        // Without an array, the date default is set to an empty value only for a
                        // recognised source page or a page opened from gl_periodclosedetails.
                        // Other callers keep the column's own default.
                        if (customAndInital || "gl_periodclosedetails".equals(formShowParameter.getParentFormId())) {
                            commFilter.setDefaultValue(defaultBookDate);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Marks the first set-up as done, which turns off the first-time branches above and in
        // isCustomAndInital.
        if (this.getPageCache().get(IS_FIRST) == null) {
            this.getPageCache().put(IS_FIRST, "false");
        }
    }

    private boolean isMatchCondition() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        boolean flag = false;
        // Returns true only when the source custom parameter names one of the listed caller pages.
        // Such callers may pass org, status, date and filter values that this page then applies. A
        // null or unknown source gives false.
        String key = (String) paramMap.get("source");
        if (key != null) {
            LOG.info("VoucherList_source=" + key);
            switch (key) {
                case "GLIndexMulOrgPlugin":
                case "CashFlowDesignate":
                case "RecordedCenterPlugin":
                case "AdjustExchangeRateList":
                case "TransPLProgramsList":
                case "PeriodCloseDetail":
                case "VoucherAmortScheme":
                case "AutoTransCreateVoucher":
                case "GLUtil":
                case "VoucherSummaryFormRpt":
                    flag = true;
                    break;
                default:
                    break;
            }
        }
        return flag;
    }


    /**
     * 新增、复制时校验账簿是否禁用；编辑事件库生成的凭证时改为查看
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter param = e.getParameter();
        // Both new and copy arrive as ADDNEW. The first selected book-type id, or null when none
        // is selected, is passed on to the voucher form.
        if (OperationStatus.ADDNEW == param.getStatus()) {
            List<Long> bookTypeList = GLUtil.getCustomFilterIds(this.getView(), "booktype.id");
            Long bookType = (bookTypeList != null && (!bookTypeList.isEmpty())) ? bookTypeList.get(0) : null;
            param.setCustomParam("booktype", bookType);
            Object pkId = param.getPkId(); //新增时为空，复制时为源凭证id
            // A null key means a plain new voucher. The book check runs only when exactly one
            // non-zero org and exactly one non-zero book type are selected, because only then is a
            // single book identified.
            if (null == pkId) {
                List<Long> orgIdList = GLUtil.getCustomFilterIds(this.getView(), "org.id");
                boolean isSelectSingleOrg = orgIdList != null && orgIdList.size() == 1 && (orgIdList.get(0) != 0L);
                boolean isSelectSingleBookType = bookTypeList != null && bookTypeList.size() == 1 && (bookTypeList.get(0) != 0L);
                if (isSelectSingleOrg && isSelectSingleBookType) {
                    Long orgId = orgIdList.get(0);
                    Long bookTypeId = bookTypeList.get(0);
                    QFBuilder qfBuilder = new QFBuilder();
                    qfBuilder.add("org", "=", orgId);
                    qfBuilder.add("bookstype", "=", bookTypeId);
                    DynamicObject accountBookDynObj = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook",
                            "enable", qfBuilder.toArray());
                    // A missing book passes the check; only a book that is found and has enable
                    // false cancels the new voucher.
                    if (accountBookDynObj != null && !accountBookDynObj.getBoolean("enable")) {
                        this.getView().showErrorNotification(ResManager.loadKDString(
                                "当前选择的组织和账簿类型的账簿已经禁用，不能新增凭证。",
                                "VoucherList_6", "fi-gl-formplugin"));
                        e.setCancel(Boolean.TRUE);
                    }
                }
            } else {
                //查询当前选择凭证对应的账簿是否禁用
                String bookEnableField = String.join(".", "book", "enable");
                // For a copy, the source voucher's book enable flag is read through the book
                // reference, together with sourcetype for the carry-over check.
                DynamicObject voucherDynObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, "gl_voucher",
                        String.join(",", bookEnableField, "sourcetype"));
                if (voucherDynObj != null && !voucherDynObj.getBoolean(bookEnableField)) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "当前选择凭证的账簿已经禁用，不能复制。",
                            "VoucherList_7", "fi-gl-formplugin"));
                    e.setCancel(Boolean.TRUE);
                } else if (BalanceCarryOverUtils.isCarryOverVoucher(voucherDynObj)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "复制失败，余额结转的凭证不能进行复制操作。",
                            "VoucherList_8", "fi-gl-formplugin"));
                    e.setCancel(Boolean.TRUE);
                }
            }
        } else if (OperationStatus.EDIT == param.getStatus()) {
            Object id = param.getPkId();
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(id, "gl_voucher", "org.id,sourcetype");
            Long orgId = voucher.getLong("org.id");
            boolean isView = GLUtil.getEnableBizVoucherBySysParam(orgId);
            // An edit is switched to view mode only for a voucher whose sourcetype is "4" and
            // whose org has the business-voucher system parameter enabled.
            if (isView && "4".equals(voucher.getString("sourcetype"))) {
                param.setStatus(OperationStatus.VIEW);
            }
        }
    }

    private boolean isCustomAndInital() {
        if (!isMatchCondition()) {
            return false;
        }

        // True only on the first filter set-up of a page opened from a matched source; once
        // isFirst is stored, this is false for the rest of the page's life.
        return !StringUtils.isNotBlank(this.getPageCache().get(IS_FIRST));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("tblreverse".equals(itemKey)) {
            this.voucherReverse();
        } else if ("printsetting".equals(itemKey)) {
            VoucherUtil.showPrintSetting(this.getView());
        } else if ("tracebizvoucher".equals(itemKey)) {
            this.showBizVoucherPage();
        }

        // Attachment management checks, in this order: a selection exists, the user has permission
        // for the first row's org, there is one distinct voucher, and checkCurrVoucher passes.
        // Each failure stops the form from opening.
        if ("manageattach".equals(itemKey)) {
            BillList voucerList = (BillList) getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = voucerList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                return;
            }
            // Voucher ids are collected into a set, so several selected entry rows of the same
            // voucher still count as one voucher.
            Set<Object> voucerIds = selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet());
            // Permission is checked only for the first row's main org, and a denial returns
            // without a message.
            if (0 == PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), Long.valueOf(selectedRows.get(0).getMainOrgId()), "10", "gl", "gl_voucher", "1MG7VC679AW5")) {
                return;
            }
            if (voucerIds.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("仅支持单张凭证附件管理。", "VoucherList_9", "fi-gl-formplugin"));
                return;
            }
            String checkRes = checkCurrVoucher(selectedRows);
            if (StringUtils.isNotBlank(checkRes)) {
                getView().showTipNotification(checkRes);
                return;
            }
            // Every value comes from the first selected row. The parameters are sent to the modal
            // form as one JSON string under the params key.
            FormShowParameter manageAttachForm = new FormShowParameter();
            Map<String, Object> manageAttachParam = new HashMap<>(8);
            manageAttachParam.put("formId", "gl_voucher");
            manageAttachParam.put("voucherId", voucerIds.iterator().next());
            manageAttachParam.put("attachKey", "attachmentpanel");
            manageAttachParam.put("billStatus", selectedRows.get(0).getBillStatus());
            manageAttachParam.put("org", selectedRows.get(0).getMainOrgId());
            manageAttachParam.put("billNumber", selectedRows.get(0).getBillNo());
            manageAttachForm.setFormId("gl_manageattach");
            manageAttachForm.getOpenStyle().setShowType(ShowType.Modal);
            manageAttachForm.setCustomParam("params", SerializationUtils.toJsonString(manageAttachParam));
            getView().showForm(manageAttachForm);
        }

        if ("brokennumbercheck".equals(itemKey)) {
            VoucherNumCheckUtil check = new VoucherNumCheckUtil(this);
            // The breakpoint form opens only if VoucherNumCheckUtil's pre-check, which is given
            // this plugin, returns true.
            if (check.beforeCheckBreakPoint()) {
                this.showVoucherBpForm();
            }
        }

    }

    /**
     * 展示断号
     */
    private void showVoucherBpForm() {
        ListShowParameter parame = new ListShowParameter();
        parame.setBillFormId("gl_vouchernoadjust_layout");
        parame.setFormId("gl_vouchernolist");
        // The close callback key adjustBreakPoint is registered with this plugin, so the result of
        // the breakpoint form comes back here.
        parame.setCloseCallBack(new CloseCallBack(this, "adjustBreakPoint"));
        parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> map = new HashMap<>();
        map.put("check_broken_origin_form", "origin_form_vch_list");
        // Both lists are passed exactly as stored in the page cache; if nothing stored them, null
        // is passed.
        map.put("orgBookTypePeriodList", this.getPageCache().get("orgBookTypePeriodList"));
        map.put("orgAndBooksForPointList", this.getPageCache().get("orgAndBooksForPointList"));
        parame.setCustomParams(map);
        this.getView().showForm(parame);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IPageCache pageCache = this.getPageCache();
        String pageId = pageCache.getPageId();
        // The key includes the page id, so each page has its own flag. The value is written only
        // when it does not already equal the page id, so repeated calls change nothing.
        String key = "afterCreateNewData_flag" + pageId;
        String value = pageCache.get(key);
        if (!pageId.equals(value)) {
            pageCache.put(key, pageId);
        }
    }

    /**
     * @return 返回断号查询权限，true:有该权限；false：无权限
     */
    private boolean checkQueryPermission() {
        // 按钮权限校验，返回0表示无权限
        int permission = PermissionServiceHelper.checkPermission(
                Long.valueOf(RequestContext.get().getCurrUserId()),//用户id
                Long.valueOf(Long.parseLong("0")), //组织id
                "gl",//APP
                "gl_voucherbreakpoint", // 实体标识
                PermissonType.VIEW.getPermId());//业务权限点编码
        // 按钮权限校验结果处理
        if (permission == 0) {
            // The view permission on gl_voucherbreakpoint is checked with org id 0. When it
            // returns 0, an error is shown and false is returned.
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无“凭证断号”的“查询”权限，请联系管理员。",
                            "PeriodcloseHomePlugin_13",
                            "fi-gl-formplugin"));
            return false;
        }
        return true;
    }

    private void showBizVoucherPage() {
        BillList billList = (BillList) getControl("BillListAp");
        ListSelectedRowCollection listCol = billList.getSelectedRows();
        // With no selection, the user is told to pick rows and nothing is traced.
        if (listCol.size() == 0) {
            getView().showMessage(ResManager.loadKDString("请选择需要联查的数据。", "VoucherList_14", "fi-gl-formplugin"));
            return;
        }
        Set<Long> glVoucherIds = new HashSet<>(100);
        Map<Long, Set<Long>> map = new HashMap<>();
        List<Long> orgList = new ArrayList<>();
        // Selected rows are grouped by main org, so the system parameter is read once per org
        // rather than once per row.
        for (ListSelectedRow row : listCol) {
            Long orgId = (Long) row.getMainOrgId();
            Long id = (Long) row.getPrimaryKeyValue();
            Set<Long> voucherIds = map.computeIfAbsent(orgId, k -> new HashSet<>());
            voucherIds.add(id);
        }
        for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
            if (GLUtil.getEnableBizVoucherBySysParam(entry.getKey())) {
                glVoucherIds.addAll(entry.getValue());
            } else {
                orgList.add(entry.getKey());
            }
        }
        // If any selected org has the business-voucher parameter off, the whole trace is refused,
        // not only that org's vouchers.
        if (!orgList.isEmpty()) {
            getView().showMessage(ResManager.loadKDString("存在未打开事件库的组织，不能联查。", "VoucherList_15", "fi-gl-formplugin"));
            return;
        }
        TraceBizVoucherUtil.showBizVoucherPage(getView(), glVoucherIds);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String name = afterDoOperationEventArgs.getOperateKey();
        // After a reverse or blue write-off, the resulting vouchers are opened only when the
        // operation succeeded and the list still has a selection. The ids come from the
        // operation's success list, not from the selected rows.
        if ("voucheragainst".equals(name) || "bluewriteoff".equals(name)) {
            if (!((IListView) this.getView()).getSelectedRows().isEmpty()) {
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                OperationResult result = afterDoOperationEventArgs.getOperationResult();
                if (result.isSuccess()) {
                    List<Object> successPkIds = result.getSuccessPkIds();
                    VoucherAgainst.openVoucher(this.getView(), successPkIds);
                }
            }
        }
    }

    /**
     * 记账凭证的冲销，列表点击菜单事件 1.先判断单据状态是否是已审核 2.如果是已审核，以冲销状态打开凭证界面
     * 3.如果不是已审核，提示[记账凭证才允许冲销]
     */
    private void voucherReverse() {
        BillList billList = (BillList) getControl("BillListAp");
        ListSelectedRowCollection listCol = billList.getSelectedRows();
        if (listCol.isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("需选择一行!", "VoucherList_2", "fi-gl-formplugin"));
            return;
        }

        // Only the first selected row is reversed. The query adds a status "C" condition, so any
        // other status returns null and produces the message below.
        Long selectID = (Long) listCol.get(0).getPrimaryKeyValue();
        QFilter f1 = new QFilter("id", "=", selectID);
        QFilter f2 = new QFilter("billstatus", "=", "C");

        DynamicObject o = ORM.create().queryOne("gl_voucher", "id,period,book", new QFilter[]{f1, f2});
        if (o == null) {
            this.getView().showMessage(ResManager.loadKDString("记账凭证才允许冲销。", "VoucherList_3", "fi-gl-formplugin"));
            return;
        }
        BillShowParameter sp = new BillShowParameter();     //直接使用凭证界面
        // The voucher form opens with status value 0 and carries the source id and the isreverse
        // flag in its custom params.
        sp.setBillStatusValue(0);       //单据状态值设为未审核
        sp.setCaption(ResManager.loadKDString("凭证-冲销", "VoucherList_4", "fi-gl-formplugin"));
        sp.getCustomParams().put("id", selectID);           //自定义传参
        sp.getCustomParams().put("isreverse", (Object) true);//表明一个冲销状态
        this.showForm(sp);
    }

    private void showForm(FormShowParameter param) {
        // Sets the voucher form id and new-tab style, so callers only fill in their own
        // parameters.
        param.setFormId("gl_voucher");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * Walks the nested filters recursively to any depth. It sets the hasBookstype, hasPeriod and
     * hasOrg fields and collects a copy of each bookeddate condition with its compare type and
     * value.
     */
    private void handlFilter(List<QFilter> dateFilters, List<QFilter.QFilterNest> nests) {
        if (nests == null) {
            return;
        }

        for (QFilter.QFilterNest nest : nests) {
            QFilter f = nest.getFilter();
            String property = f.getProperty();
            if (property != null) {
                if (property.startsWith("booktype")) {
                    this.hasBookstype = true;
                } else if (property.startsWith("period")) {
                    this.hasPeriod = true;
                } else if (property.startsWith("org")) {
                    this.hasOrg = true;
                } else if ("bookeddate".equals(f.getProperty())) {
                    // A new filter with the same compare type and value is collected without the
                    // original's nests, because those nests are walked separately below.
                    dateFilters.add(new QFilter("bookeddate", f.getCP(), f.getValue()));
                }
            }

            // Nested filters are walked depth-first, so conditions at any depth set the flags and
            // add date filters.
            List<QFilter.QFilterNest> nests2 = f.getNests(false);
            if (nests2 == null || nests2.isEmpty())
                continue;
            handlFilter(dateFilters, nests2);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The flags are reset on every call because the plugin instance lasts across searches.
        this.hasBookstype = this.hasPeriod = this.hasOrg = false;
        List<QFilter> qFilters = e.getQFilters();
        List<Long> orgIds = new ArrayList<>(1);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //获取界面自定义参数
        Map<String, Object> paramMap = formShowParameter.getCustomParams();

        List<QFilter> dateFilters = new ArrayList<>();
        // The orm.crossdb.enable system property selects the path. When it is not "true", the
        // filters are deduplicated by VoucherQueryUtils, and bookeddate conditions are gathered
        // from top-level and nested matches. When it is "true", only the first filter and its nest
        // tree are walked.
        String sysProperty = System.getProperty("orm.crossdb.enable");
        if (!"true".equals(sysProperty)) {
            List<QFilter> distinctFilterList = VoucherQueryUtils.distinctToFilterList(qFilters.toArray(new QFilter[0]));
            dateFilters = VoucherQueryUtils.getFilterMatchAndNestsAllMatchFilterList(distinctFilterList,
                    x -> "bookeddate".equals(x.getProperty()));
            // Flags on this path come only from the deduplicated list that VoucherQueryUtils
            // returns.
            for (QFilter f : distinctFilterList) {
                String property = f.getProperty();
                if (property == null)
                    continue;
                if (property.startsWith("booktype")) {
                    this.hasBookstype = true;
                } else if (property.startsWith("period")) {
                    this.hasPeriod = true;
                } else if (property.startsWith("org")) {
                    this.hasOrg = true;
                }
            }
        } else if (qFilters != null && (!qFilters.isEmpty())) {
            // On this path, filters after the first list entry are not inspected.
            QFilter f = qFilters.get(0);
            String property = f.getProperty();      // 获取到过滤条件中最左端的条件
            if (property != null) {
                if (property.startsWith("booktype")) {          // 如果左端条件为booktype
                    this.hasBookstype = true;
                } else if (property.startsWith("period")) {
                    this.hasPeriod = true;
                } else if (property.startsWith("org")) {
                    this.hasOrg = true;
                } else if ("bookeddate".equals(f.getProperty())) {
                    dateFilters.add(new QFilter("bookeddate", f.getCP(), f.getValue()));
                }
            }

            List<QFilter.QFilterNest> nests = f.getNests(false);     // 拿到其余的条件
            handlFilter(dateFilters, nests);
        }

        //高级过滤中未指定期间，根据传入的日期过滤条件过滤期间
        if ((!this.hasPeriod) && (!dateFilters.isEmpty())) {
            // Adds a period condition only when dates are filtered but no period is, so that the
            // list is also limited by the periods the booked dates fall in.
            qFilters.add(new QFilter("period", "in", getPeriodIdSet(dateFilters)));
        }

        //按照当前用户选择组织过滤
        if ((!this.hasOrg) && e.getMainOrgQFilter() == null) {
            String entityId = ((BillList) e.getSource()).getEntityType().getName();
            //获取当前用户所有有权限的组织Id
            orgIds = AccSysUtil.getAcctOrgPkList(entityId, false, PermissonType.VIEW);
            qFilters.add(new QFilter("org", "in", orgIds));
        }

        //如果没有账簿字段,加帐簿类型条件
        if (!this.hasBookstype) {
            //获取默认账簿类型pkid
            Object defaultBookType = this.getPageCache().get("bookstype");
            // This is the value filterContainerInit cached when the system has exactly one book
            // type; it must hold a long id.
            if (defaultBookType != null) { //存在默认账簿类型时按其过滤
                qFilters.add(new QFilter("booktype", "=", Long.valueOf((String) defaultBookType)));
            } else {
                // If the org branch above did not run, the orgs are taken from the custom filter
                // so that the book types still follow the chosen orgs.
                if (orgIds.isEmpty()) {
                    //获取列表界面设置的组织
                    orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
                }

                // Book types are limited to those the user has data permission for under those
                // orgs.
                List<Long> bookTypeIds = AccSysUtil.getBookTypeDataPermission(orgIds);
                qFilters.add(new QFilter("booktype", "in", bookTypeIds));
            }
        }

        LOG.info("VoucherList_preset filter =" + qFilters);

        //从其他界面带条件打开且未重新设置过滤时，使用传入的过滤条件[filter]
        if (isMatchCondition() && this.getPageCache().get("isSetFilter") == null) {
            String filterStr = (String) paramMap.get("filter");
            if (StringUtils.isNotBlank(filterStr)) {
                QFilter filter = QFilter.fromSerializedString(filterStr);
                //清空
                qFilters.clear();
                LOG.info("VoucherList_reset filter on forward page=" + filter);
                qFilters.add(filter);
            }
        }
    }

    private Set<Long> getPeriodIdSet(List<QFilter> dateFilters) {

        // Each bookeddate condition becomes a period condition: a compare starting with ">" tests
        // enddate, and any other compare tests begindate. Example: bookeddate >= D1 and <= D2
        // becomes enddate >= D1 and begindate <= D2, so every period that overlaps the range
        // matches.
        List<QFilter> periodDateFilterList = VoucherQueryUtils.transFilterList(dateFilters, x ->
                new QFilter(x.getCP().startsWith(">") ? "enddate" : "begindate", x.getCP(), x.getValue()));

        // All matching bd_period keys are fetched with no row limit (-1) and converted to longs.
        return QueryServiceHelper.queryPrimaryKeys("bd_period", periodDateFilterList.toArray(new QFilter[0]), null, -1)
                .stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toSet());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = ((HyperLinkClickEvent) args.getHyperLinkClickEvent()).getFieldName();
        // Only account-number and assistant-group links are handled here; other fields keep the
        // list's default link action.
        switch (fieldName) {
            case "account_number":
                // processId returns the voucher id and entry id of the clicked row. A zero in
                // either means the row was not found among the selected rows.
                long[] ids = this.processId(args);

                if (ids[0] != 0L && ids[1] != 0L) {
                    // The default link action is cancelled and replaced by the subledger
                    // drill-down.
                    args.setCancel(true);

                    DynamicObject voucher = BusinessDataServiceHelper.loadSingle(ids[0], "gl_voucher");

                    DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
                    long acctId = 0L, curId = 0L, accountTableId = 0L;
                    // The entry is matched by id to read its account, currency and the account's
                    // table. If no entry matches, all three stay 0.
                    for (DynamicObject obj : entries) {

                        if (obj.getLong("id") == ids[1]) {
                            acctId = obj.getLong("account_id");
                            curId = obj.getLong("currency_id");

                            DynamicObject account = obj.getDynamicObject("account");
                            accountTableId = account.getLong("accounttable_id");
                            break;
                        }
                    }
                    // 联查分户账
                    VoucherUtil.hyperSublidger(voucher, acctId, curId, this.getView(), accountTableId);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("联查失败，请联系管理员处理", "VoucherList_5", "fi-gl-formplugin"));
                }
                break;
            case "assgrp":
                // Same lookup as the account link, with the entry's assistant group and quantity
                // added for the assistant subledger.
                long[] ids2 = this.processId(args);
                if (ids2[0] != 0L && ids2[1] != 0L) {
                    args.setCancel(true);

                    DynamicObject voucher = BusinessDataServiceHelper.loadSingle(ids2[0], "gl_voucher");

                    DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
                    DynamicObject assgrp = null;
                    BigDecimal qty = null;
                    long acctId = 0L, curId = 0L, accountTableId = 0L;
                    for (DynamicObject obj : entries) {

                        if (obj.getLong("id") == ids2[1]) {
                            acctId = obj.getLong("account_id");
                            curId = obj.getLong("currency_id");
                            // The assistant group and quantity of the matched entry are passed to
                            // the drill-down; both stay null if no entry matches.
                            assgrp = obj.getDynamicObject("assgrp");    //辅助属性
                            qty = obj.getBigDecimal("quantity");        //数量
                            DynamicObject account = obj.getDynamicObject("account");
                            accountTableId = account.getLong("accounttable_id");
                            break;
                        }
                    }
                    // 单击辅助项目数字联查辅助分户账
                    VoucherUtil.hyperSubsidiaryledger(voucher, acctId, curId, assgrp, qty, this.getView(), accountTableId);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("联查失败，请联系管理员处理", "VoucherList_5", "fi-gl-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    private long[] processId(HyperLinkClickArgs args) {
        long id = 0L, entryId = 0L;
        HyperLinkClickEvent hyperEvt = ((HyperLinkClickEvent) args.getHyperLinkClickEvent());
        BillList list = (BillList) hyperEvt.getSource();
        int rowIndex = args.getRowIndex();
        //获取当前选中行集合
        ListSelectedRowCollection col = list.getSelectedRows();
        // The clicked row index is compared with the row keys of the selected rows, so the link
        // works only when the clicked row is among the selected rows. Otherwise {0, 0} is
        // returned.
        for (ListSelectedRow r : col) {
            //rowkey应该就是行索引值
            if (r.getRowKey() == rowIndex) {
                id = (Long) r.getPrimaryKeyValue();
                entryId = (Long) r.getEntryPrimaryKeyValue();
                break;
            }
        }

        return new long[]{id, entryId};
    }

    private String checkCurrVoucher(ListSelectedRowCollection selectedRows) {
        // Returns an empty string when the attachment form may open, otherwise a message. Only the
        // first selected row is checked, in this order: status "C", then the org parameter
        // enabled, then no archive record.
        if (!"C".equalsIgnoreCase(selectedRows.get(0).getBillStatus())) {
            return ResManager.loadKDString("仅支持审核后的凭证进行附件上传。",
                    "VoucherList_11", "fi-gl-formplugin");
        }
        // If the org has not enabled the parameter, the last message is returned without looking
        // at archive records.
        if (SystemParamHelper.getBooleanParam(CHECK_PERMISSION, selectedRows.get(0).getMainOrgId(), false)) {
            String voucherId = String.valueOf(selectedRows.get(0).getPrimaryKeyValue());
            if (checkFiling(Long.parseLong(voucherId))) {
                return ResManager.loadKDString("当前凭证已归档，不允许变更附件信息。",
                        "VoucherList_12", "fi-gl-formplugin");
            }
            return "";
        }
        return ResManager.loadKDString("当前组织未勾选”过账凭证允许补充附件“参数，请检查参数配置。",
                "VoucherList_13", "fi-gl-formplugin");
    }

    private boolean checkFiling(long id) {
        QFilter fvchId = new QFilter("billid", "=", id);
        QFilter fstatus = new QFilter("type ", "=", "1");
        // A voucher counts as archived when aef_acelre holds a record with its bill id and type
        // "1".
        return QueryServiceHelper.exists("aef_acelre", new QFilter[]{fvchId, fstatus});
    }

    @Override
    public void afterBindData(EventObject e) {
        // 控制跳转到第N页的跳转输入框是否可用
        getView().updateControlMetadata("billlistap", ENABLE_FLIP_META);
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The accountingtype column stays only when the selected orgs and book types include a
        // budget book, according to AccSysUtil.existsBudgetBook. Otherwise it is hidden and
        // removed. Without an operation context, the columns are left as they are.
        IListColumn accountingTypeColumn = args.getListColumn("accountingtype");
        if (Objects.isNull(accountingTypeColumn)
                || Objects.isNull(OperationContext.get())) {
            return;
        }
        List<Long> orgIds = CommonAssistUtil.getOrgCommonFilterColumnValues(this.getView(), "org");
        List<Long> bookTypeIds = CommonAssistUtil.getBookTypeCommonFilterColumnValues(this.getView(), "booktype");
        if (!AccSysUtil.existsBudgetBook(orgIds, bookTypeIds)) {
            accountingTypeColumn.setVisible(0);
            args.getListColumns().remove(accountingTypeColumn);
            return;
        }

        // Outside the listFieldsControl operation, the column stays but its caption is cleared.
        if (!"listFieldsControl".equals(OperationContext.get().getOpMethod())) {
            accountingTypeColumn.setCaption(new LocaleString(""));
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        if ("bookeddate".equals(args.getListFieldKey())) {
            // 不能使用自定义比较类型
            args.getListColumnCompareTypes().removeIf(type -> {
                return CustomCompare.isCustomCompare(type.getId());
            });
        }
    }
}
