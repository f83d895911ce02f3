/*
 * Drives the shared filter panel of the general-ledger report forms. Choosing one organization or
 * several cascades through organization view, book type, books, account table, period type,
 * periods, currency and accounts, and each step narrows the next field's picker and writes a
 * default value. The cascade is started by propertyChanged, by afterCreateNewData through initOrg,
 * and by afterSetModelValue when a saved scheme is applied; it normally ends in setBook and
 * setAccount. The steps hand data to each other through page-cache entries: the permitted
 * organization list, the child organizations of the chosen books, a period-type to start-period
 * map, the parent organization, and a flag that stops an account write from resetting the account
 * level. verifyQuery checks the filter before a query runs, and its exchange-rate step puts the
 * parent organization and a currency rate map into the common filter; static helpers blank
 * repeated display values across result rows and compute unit prices.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.vo.RateBean;

/**
 * @description: 基础查询插件
 */
public class GLRptTemplatePlugin extends AbstractReportFormPlugin {
    /**
     * Key of the single accounting-organization field. It is also the name of the custom form
     * parameter read by getOrgParam and the filter item read by getFilterOrg.
     */
    private static final String ORG_PARAM = "org";
    /**
     * Caption for the "basecurrency" combo item. It is loaded through ResManager so it follows the
     * user's language.
     */
    private static LocaleString getBaseCurrency() {
        return new LocaleString(
                ResManager.loadKDString("综合本位币", "GLRptTemplatePlugin_0", "fi-gl-formplugin",
                        new Object[0]));
    }

    /**
     * Caption for the "allcurrency" combo item. It is protected so subclasses that override
     * getCurrencyItems can reuse it.
     */
    protected static LocaleString getAllCurrency() {
        return new LocaleString(
                ResManager.loadKDString("所有币别", "GLRptTemplatePlugin_1", "fi-gl-formplugin",
                        new Object[0]));
    }

    /**
     * Entity names whose currency defaults to "basecurrency" in getDefaultCurrency when no
     * currency is set yet. Every other report defaults to the first book's base currency id
     * instead.
     */
    private static final List<String> defaultBaseCurrencyReport;

    static {
        // Filled once in this static block and never changed afterwards in this class; the
        // capacity matches the ten names added.
        defaultBaseCurrencyReport = new ArrayList(10);
        defaultBaseCurrencyReport.add("gl_rpt_accountbalance"); // 科目余额表
        defaultBaseCurrencyReport.add("gl_rpt_generalledger"); // 总账
        defaultBaseCurrencyReport.add("gl_rpt_subledger"); // 明细账
        defaultBaseCurrencyReport.add("gl_rpt_daily"); // 日记账
        defaultBaseCurrencyReport.add("gl_rpt_assistbalance"); // 辅助账余额表
        defaultBaseCurrencyReport.add("gl_rpt_assistactbalance"); // 辅助核算余额表(借贷栏)
        defaultBaseCurrencyReport.add("gl_assisttotal"); // 核算维度汇总表
        defaultBaseCurrencyReport.add("gl_rpt_subsidiaryledger");
        defaultBaseCurrencyReport.add("t_rpt_aux_subledger");
        defaultBaseCurrencyReport.add("gl_rpt_accbalance_qing"); // 科目余额表
    }

    /**
     * Dispatches on the changed field name, and each case resets the fields that depend on it.
     * Only the first change-set entry is read, and a null new value ends the handler at once, so
     * clearing a field leaves its dependants untouched.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        if (value == null) return;
        IDataModel model = this.getModel();
        switch (propertyName) {
            case ORG_PARAM:
                // With organization views enabled (issupvir), the view list is rebuilt and its
                // default view drives the book types. Otherwise the book types come directly from
                // the organization's own books.
                Long orgId = ((DynamicObject)value).getLong("id");
                if ((Boolean) model.getValue("issupvir")) {
                    setMainView(orgId);
                } else {
                    setEntityBookType(orgId);
                }
                //兼容产品增加的核算组织ID参数
                setUseOrg(Collections.singletonList(orgId));
                break;
            // Multi-select organizations. When the old and new selections have the same size and
            // no old id has been dropped, nothing really changed and the handler returns; for
            // example, reordering [1,2] to [2,1] stops here. Any change in size always continues.
            case "orgs":
                DynamicObjectCollection orgs = (DynamicObjectCollection)value;
                Object oldValue = e.getChangeSet()[0].getOldValue();
                if (oldValue != null) {
                    DynamicObjectCollection oldOrgs = (DynamicObjectCollection)oldValue;
                    // 如果新旧差集为0，不做处理
                    if (oldOrgs.size() == orgs.size()) {
                        Set<Long> oldOrgIds = oldOrgs.stream().map((x) -> x.getLong("fbasedataid_id"))
                                .collect(Collectors.toSet());
                        Set<Long> newOrgIds = orgs.stream().map((x) -> x.getLong("fbasedataid_id"))
                                .collect(Collectors.toSet());
                        // removeAll leaves only the old ids that are missing from the new
                        // selection. An empty remainder together with equal sizes means the two
                        // selections hold the same ids.
                        oldOrgIds.removeAll(newOrgIds);
                        if (0 == oldOrgIds.size()) {
                            return;
                        }
                    }
                }
                // Ids are read from the multi-base-data rows through fbasedataid_id, keeping the
                // selection order.
                List<Long> orgList = orgs.stream().map((x) -> x.getLong("fbasedataid_id"))
                        .collect(Collectors.toList());
                // 如果是选择单个组织时，设置主组织值
                if (orgList.size() == 1) {
                    long id = orgList.get(0).longValue();
                    // beginInit and endInit write org without raising its change event, so the org
                    // case does not start a second cascade on top of the one started here.
                    model.beginInit();
                    model.setValue("org", id);
                    model.endInit();
                    if ((Boolean) model.getValue("issupvir")) {
                        setMainView(id);
                    } else {
                        setEntityBookType(id);
                    }
                } else {
                    // With several organizations, or none, the single org field is cleared. Book
                    // types then come from the entity books of all selected organizations, and no
                    // organization view is used.
                    model.setValue("org", null);
                    // 设置多组织选择
                    setMulBookType(orgList);
                }
                // useorg receives either the single id or the parent permission organization of
                // the whole list.
                setUseOrg(orgList);
                break;
            case "orgview":
                // A new view recomputes the book types from that view's child organizations.
                Long viewId = ((DynamicObject)value).getLong("id");
                setBookType(viewId);
                break;
            case "booktype":
                // A new book type reloads the books of the cached child organizations and
                // everything derived from them.
                Long bookTypeId = ((DynamicObject)value).getLong("id");
                setBook(bookTypeId);
                break;
            case "accounttable":
                // A new account table rebuilds the account-level items and remaps the chosen
                // accounts onto that table.
                Long accountTableId = ((DynamicObject)value).getLong("id");
                setAccount(accountTableId);
                break;
            case "periodtype":
                // 用户界面切换期间类型时，重置查询条件期间
                String str = (String)getPageCache().get("ptSpMap");
                // The period-type to start-periods map is the one setBook last serialized into the
                // page cache. The start and end pickers are narrowed to periods at or after the
                // earliest start period of the new type.
                Map<Long, Set<Long>> ptSpMap = (Map<Long, Set<Long>>)GLUtil.fromSerializedString(str);
                long periodType = ((DynamicObject)value).getLong("id");
                setPeriodFilter(periodType, ptSpMap);
                break;
            case "startperiod":
                // 结束期间为空或小于开始期间时，同步为开始期间
                long sp = ((DynamicObject)value).getLong("id");
                long ep = ((Long)model.getValue("endperiod_id")).longValue();
                if (ep == 0 || ep < sp) {
                    model.setValue("endperiod", Long.valueOf(sp));
                }
                break;
            case "endperiod":
                // Mirror of the start-period rule: a missing start period, or one after the new
                // end, is set to the end period.
                long endPeriod = ((DynamicObject)value).getLong("id");
                long startPeriod = ((Long)model.getValue("startperiod_id")).longValue();
                if (startPeriod == 0L || startPeriod > endPeriod) {
                    model.setValue("startperiod", Long.valueOf(endPeriod));
                }
                // Asks for account tables versioned for the organization, book type and new end
                // period. When any exist, the table picker is limited to them and the first
                // becomes the value; that write goes through the accounttable case into
                // setAccount.
                List<Long> orgIds = getOrgValue();
                long btId = ((Long)model.getValue("booktype_id")).longValue();
                List<Long> tableIds = ReportFormUtil.getVerAcctTable(orgIds, btId, endPeriod);
                if (!tableIds.isEmpty()) {
                    BasedataEdit accountTableEdit = (BasedataEdit)getControl("accounttable");
                    GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter[] {new QFilter("id", "in", tableIds)});
                    model.setValue("accounttable", tableIds.get(0));
                }
                // The account picker is limited to accounts whose validity interval contains the
                // new end period's end date.
                BasedataEdit accountEdit = (BasedataEdit)getControl("account");
                GlFormUtil.setF7ClickFilter(accountEdit, this.getEndDateFilter());
                break;
            case "account":
                // On a user pick, the account level becomes the deepest level among the chosen
                // accounts; for example, accounts at levels 1 and 3 give 3. When setAccount has
                // written the accounts, it leaves a "1" flag in the page cache; in that case, or
                // when the pick is empty, the level is left alone and the flag is removed, so only
                // the next user change counts.
                DynamicObjectCollection accCols = (DynamicObjectCollection)value;
                if (accCols.size() != 0 && !"1".equals(getPageCache().get("propertyChangedMakeAccount"))) {
                    List<Integer> levels =
                            accCols.stream().map((x) -> x.getDynamicObject("fbasedataid")).mapToInt((x) -> x.getInt("level"))
                                    .boxed().collect(Collectors.toList());
                    model.setValue("accountlevel", Collections.max(levels));
                    break;
                }
                getPageCache().remove("propertyChangedMakeAccount");
                return;
            default:
                break;
        }
    }

    /**
     * useorg exists only on some report forms, so it is written only when the entity defines it. A
     * single organization is used as is; several are replaced by the parent permission
     * organization from CommonAssistUtil.
     */
    private void setUseOrg(List<Long> permOrgs) {
        if (getModel().getDataEntityType().getAllFields().containsKey("useorg")) {
            getModel().setValue("useorg", permOrgs.size()==1 ? permOrgs.get(0) : CommonAssistUtil.getPermParentOrg(permOrgs));
        }
    }

    /**
     * 科目基础资料的过滤条件
     */
    protected QFilter getEndDateFilter() {
        // Builds a filter for accounts valid on the end period's end date, that is startdate <=
        // end date <= enddate. The aging schedule and account-check reports get null, and so does
        // a panel with no end period.
        String entityId = getView().getEntityId();
        if("gl_rpt_agingschedule".equals(entityId) || "gl_rpt_acaccountcheck".equals(entityId)) {
            return null;
        }
        DynamicObject period = (DynamicObject)getModel().getValue("endperiod");
        if (period == null) return null;
        QFilter startDate = new QFilter("startdate", "<=", period.getDate("enddate"));
        QFilter endDate = new QFilter("enddate", ">=", period.getDate("enddate"));
        return startDate.and(endDate);
    }

    /**
     * Runs when a saved filter scheme is applied. The scheme's organizations are first checked
     * against the permitted organizations; if any is not permitted, a tip is shown, the
     * organization field is cleared and loading stops. The cascade is then replayed from the
     * scheme's organization, and the scheme values of the listed fields are written last, so they
     * override the defaults set along the way.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        IDataModel model = this.getModel();

        // 加载方案时，校验方案的组织是否属于权限组织，如果不属于，则提示
        if (!"gl_rpt_agingdetail".equals(this.getView().getEntityId())) {
            List<Long> newOrgs = new ArrayList<>();
            Set<Long> allPermOrgs = this.getPermOrgs();
            if (model.getProperty("orgs") != null) {// 多组织选择的情况下
                DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("orgs");
                // An empty multi-org value falls back to the single org. With neither set, the
                // method returns before any cascade runs.
                if (CollectionUtils.isEmpty(orgs)) {// 如果没有多组织，但是含有单组织，则获取单组织
                    Long orgId = (Long)model.getValue("org_id");
                    if (orgId == null || orgId == 0) {
                        return;
                    }
                    newOrgs.add(orgId);
                } else {
                    orgs.stream().map(org -> org.getLong("fbasedataid.id")).forEach(newOrgs::add);
                }
                // containsAll fails if even one scheme organization is outside the permitted set,
                // and loading is then refused.
                boolean allLegalOrg = allPermOrgs.containsAll(newOrgs);
                if (!allLegalOrg) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有该方案组织的查询权限，无法加载方案。",
                            "GLRptTemplatePlugin_100", GLApp.instance.formpluginModule(), new Object[0]));
                    model.setValue("orgs", null);
                    return;
                }
            } else {// 单组织选择
                Long orgId = (Long)model.getValue("org_id");
                // A zero organization means the scheme carries none, and loading stops here as
                // well.
                if (orgId == 0) {
                    return;
                }
                newOrgs.add(orgId);
                boolean allLegalOrg = allPermOrgs.containsAll(newOrgs);
                if (!allLegalOrg) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有该方案组织的查询权限，无法加载方案。",
                            "GLRptTemplatePlugin_100", GLApp.instance.formpluginModule(), new Object[0]));
                    model.setValue("org", null);
                    return;
                }
            }
        }

        // Fields copied from the scheme after the cascade. Any field this form does not define is
        // skipped by hasProperty.
        List<String> list = Arrays.asList("orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable",
                "account", "accountlevel", "currency", "currencyrpt", "showassist", "showorg", "showrpt");
        long orgId = 0L;
        // The scheme's single org is written first. When its id is 0, the ids of the scheme's
        // multi-org rows become the permission list and the first of them drives the cascade.
        model.setValue(ORG_PARAM, scheme.get(ORG_PARAM));
        orgId = scheme.getLong("org_id");
        List<Long> permOrgs = new ArrayList<>();
        if (orgId != 0) {
            permOrgs.add(orgId);
        }
        if (model.getProperty("orgs") != null) {
            DynamicObjectCollection orgColl = scheme.getDynamicObjectCollection("orgs");
            if (orgId == 0 && orgColl != null && orgColl.size() > 0) {
                orgColl.stream().map(x -> x.getLong("fbasedataid_id"))
                        .forEach(permOrgs::add);
                orgId = orgColl.get(0).getLong("fbasedataid_id");
            }

            // A scheme saved with only a single org gets one multi-org row built from that org, so
            // the multi-select field shows it too.
            if (orgId != 0 && CollectionUtils.isEmpty(orgColl)) {
                DynamicObject orgDyo = scheme.getDynamicObject("org");
                if (CollectionUtils.isEmpty(orgColl) && orgDyo != null) {
                    DynamicObject dynamicObject = orgColl.addNew();
                    dynamicObject.set("fbasedataid_id", orgDyo.getPkValue());
                    dynamicObject.set("fbasedataid", orgDyo);
                    dynamicObject.set("pkid", 0L);
                }
            }
            model.setValue("orgs", scheme.get("orgs"));
        }
        // useorg is set from the scheme's organizations before the views and books are resolved.
        setUseOrg(permOrgs);
        Boolean isSupVir = (Boolean) getModel().getValue("issupvir");
        long bookTypeId = scheme.getLong("booktype_id");
        long viewId = scheme.getLong("orgview_id");

        // The view field is hidden when the organization has exactly one view, and shown when it
        // has none or several.
        Set<Long> mainViewIds = AccSysUtil.getViewByOrg(orgId);
        getView().setVisible(mainViewIds.size() != 1, new String[] {"orgview"});
        if (isSupVir) {// 启用组织视图
            // A scheme without a view takes the main view for the organization and book type, or 0
            // when none is found. The scheme itself is updated so the final copy loop writes the
            // same view.
            if (viewId == 0) {
                Long mainViewByOrgAndBT = AccSysUtil.getMainViewByOrgAndBT(orgId, bookTypeId);
                viewId = mainViewByOrgAndBT == null ? 0 : mainViewByOrgAndBT;
                model.setValue("orgview", mainViewByOrgAndBT);
                scheme.set("orgview", viewId);
            }
            BasedataEdit orgViewEdit = (BasedataEdit)getControl("orgview");
            GlFormUtil.setF7ClickFilter(orgViewEdit, new QFilter[] {new QFilter("id", "in", mainViewIds)});
        } else {
            setEntityBookType(orgId);
        }

        // setBookType runs only for a real view. setBook then runs with the scheme's book type,
        // whatever default setBookType picked.
        if (viewId != 0L) {
            setBookType(viewId);
        }

        setBook(bookTypeId);
        // setBook has just rebuilt ptSpMap, so the period pickers are narrowed again using the
        // scheme's period type rather than the first book's type.
        String str = (String)getPageCache().get("ptSpMap");
        Map<Long, Set<Long>> ptSpMap = (Map<Long, Set<Long>>)GLUtil.fromSerializedString(str);

        // 当前选择的期间类型
        long periodType = scheme.getLong("periodtype_id");
        setPeriodFilter(periodType, ptSpMap);
        for (String s : list) {
            if (!hasProperty(s)) {
                continue;
            }
            model.setValue(s, scheme.get(s));
        }
    }

    /**
     * Checks the filter in a fixed order and stops at the first failure with a tip: organization,
     * view, book type, account table, period type, query method and dates, start and end periods
     * and their order, account level, currency, account-table versioning, and finally the exchange
     * rates. Returning false cancels the query.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        if (getFilterOrg(filterInfo).size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "GLRptTemplatePlugin_2",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // A view is required only when views are enabled and exactly one organization is selected.
        // getFilterOrg returns at most one id here, while an override may return more.
        if (((Boolean)filterInfo.getBoolean("issupvir")).booleanValue() && filterInfo.getLong("orgview") == 0L
                && getFilterOrg(filterInfo).size() == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "GLRptTemplatePlugin_3",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        if (filterInfo.getLong("booktype") == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择账簿类型。", "GLRptTemplatePlugin_4",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        if (filterInfo.getLong("accounttable") == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择科目表。", "GLRptTemplatePlugin_5",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        if (filterInfo.getLong("periodtype") == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择期间类型。", "GLRptTemplatePlugin_6",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // When the form has a query-method field it must be set. For "2" both begin and end dates
        // are also needed; any other non-null value passes this step.
        if (filterInfo.containProp("searchtype")) {
            String searchtype = filterInfo.getString("searchtype");
            if (searchtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择查询方式", "GLRptTemplatePlugin_7",
                        "fi-gl-formplugin", new Object[0]));
                return false;
            }
            if ("2".equals(searchtype)
                    && (filterInfo.getDate("datebegin") == null || filterInfo.getDate("dateend") == null)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择开始结束日期", "GLRptTemplatePlugin_8",
                        "fi-gl-formplugin", new Object[0]));
                return false;
            }
        }
        if (filterInfo.getLong("startperiod") == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择开始期间。", "GLRptTemplatePlugin_9",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        if (filterInfo.getLong("endperiod") == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择结束期间。", "GLRptTemplatePlugin_10",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // The start and end periods are compared by their ids.
        if (filterInfo.getLong("startperiod") > filterInfo.getLong("endperiod")) {
            this.getView().showTipNotification(ResManager.loadKDString("开始期间不能大于结束期间",
                    "GLRptTemplatePlugin_11", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        if (filterInfo.getString("accountlevel") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择科目级别", "GLRptTemplatePlugin_12",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // The currency value is either a currency id or one of the words "basecurrency" and
        // "allcurrency"; null and "0" both mean none is chosen.
        if ((filterInfo.getString("currency") == null) || filterInfo.getString("currency").equals("0")) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择币别", "GLRptTemplatePlugin_13",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // The combined base currency is refused when orgtype equals the value of
        // OrgType.VIRTUAL_M.
        boolean isBaseCur = "basecurrency".equals(filterInfo.getString("currency"));
        boolean isMulCur = OrgType.VIRTUAL_M.getValue().equals(filterInfo.getString("orgtype"));
        if (isBaseCur && isMulCur) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织的本位币不一致，不能查询综合本位币",
                    "GLRptTemplatePlugin_14", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // 不能跨版本查询
        // 是否按日期查询
        if (filterInfo.containProp("searchtype") && "2".equals(filterInfo.getString("searchtype"))) {
            String period = ReportUtils.isOverAcctVer(filterInfo.getDate("datebegin"), filterInfo.getDate("dateend"),
                    filterInfo.getLong("periodtype"), filterInfo.getLong("org"), filterInfo.getLong("booktype"));
            if (Objects.nonNull(period)) {
                String msg = String.format(
                        ResManager.loadKDString("当前核算组织所查日期对应%s进行了科目表版本化操作，不支持跨版本化查询，请调整",
                                "GLRptTemplatePlugin_15", "fi-gl-formplugin", new Object[0]), period);
                this.getView().showTipNotification(msg);
                return false;
            }
        } else {
            String entityId = getView().getEntityId();

            // 以下报表不校验跨版本化期间
            if (!"gl_rpt_agingschedule".equals(entityId) && !"gl_rpt_acaccountcheck".equals(entityId) && !"gl_rpt_reciprocal_log".equals(entityId)) {
                // 获取跨版本化的期间
                String period = overAcctVerPeriod(filterInfo.getLong("startperiod"), filterInfo.getLong("endperiod"),
                    getOrgValue(), filterInfo.getLong("booktype"));
                if (Objects.nonNull(period)) {
                    String msg = String.format(
                        ResManager.loadKDString("当前核算组织%s进行了科目表版本化操作，不支持跨版本化查询，请调整期间",
                            "GLRptTemplatePlugin_16", "fi-gl-formplugin", new Object[0]), period);
                    this.getView().showTipNotification(msg);
                    return false;
                }
            }
        }
        // Runs last because it also stores the parent organization and the rate map in the common
        // filter, which the query then uses.
        if (!this.verifyExchangeRate(filterInfo)) return false;
        return true;
    }

    /**
     * 判断当前传入的期间是否进行了跨版本化
     */
    private String overAcctVerPeriod(final long startPeriodId, final long endPeriodId,
        final List<Long> orgIds, final long btId) {
        // Looks up at most one book version of these organizations and book type whose enable
        // period lies within the range, latest first. It returns that period's name, or null when
        // there is none. For a range such as 101..104 both bounds are inclusive; when start equals
        // end the bounds are strict, so a version enabled in that very period does not count.
        QFilter fs = null;
        QFilter fe = null;
        QFilter forg = new QFilter("org", "in", orgIds);
        QFilter fbt = new QFilter("booktype", "=", btId);
        if (startPeriodId == endPeriodId) {
            fs = new QFilter("enableperiod", ">", startPeriodId);
            fe = new QFilter("enableperiod", "<", endPeriodId);
        } else {
            fs = new QFilter("enableperiod", ">=", startPeriodId);
            fe = new QFilter("enableperiod", "<=", endPeriodId);
        }
        DynamicObjectCollection col = QueryServiceHelper.query("gl_book_version", "enableperiod.name",
            new QFilter[] {fs, fe, forg, fbt}, "enableperiod desc", 1);
        if (col != null && !col.isEmpty()) {
            return col.get(0).getString("enableperiod.name");
        }
        return null;
    }

    /**
     * On a new panel the organization cascade runs first, and then the currency combo items are
     * loaded.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initOrg();
        this.initCurrency();
    }

    /**
     * Adds two picker hooks. The account list is limited to the chosen account table and, on forms
     * with multi-org, to base data available to the parent organization of the selection. The
     * organization-view list is opened as the plain list form bos_listf7.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        BasedataEdit account = (BasedataEdit)getControl("account");
        // 设置科目基础资料过滤条件
        account.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            Object value = getModel().getValue("accounttable_id");
            QFilter atF = new QFilter("accounttable", "=", value);
            param.setCustomParam("acct_filter", "true");
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            qFilters.add(atF);
            if(hasProperty("orgs")) {
                DynamicObjectCollection orgs = (DynamicObjectCollection)getModel().getValue("orgs");
                List<Long> orgList =
                        orgs.stream().mapToLong((x) -> x.getLong("fbasedataid_id")).boxed().collect(Collectors.toList());
                // The parent organization of the selected organizations decides which
                // bd_accountview base data the picker may show.
                long parentOrg = getParentOrgByChildre(orgList);
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", parentOrg);
                qFilters.add(baseDataFilter);
            }
        });
        BasedataEdit orgView = (BasedataEdit)getControl("orgview");
        // orgview的父类是基础资料基类，需要更改为列表选择
        orgView.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            param.setFormId("bos_listf7");
        });

    }

    /**
     * True when the form's model defines the field. This lets the same plugin serve report forms
     * that lack some filter fields.
     */
    private boolean hasProperty(String name) {
        return getModel().getProperty(name) != null;
    }

    /**
     * Returns the parent organization that verifyExchangeRate cached under _parentOrg, or 0 when
     * no query has been verified yet.
     */
    public Long getParentOrg() {
        String parentOrg = (String)getPageCache().get("_parentOrg");
        if (StringUtils.isBlank(parentOrg)) {
            return Long.valueOf(0L);
        }
        return Long.valueOf(parentOrg);
    }

    /**
     * Always caches the parent organization of the selected organizations and adds it to the
     * common filter; it goes on to build rates only when the report currency is shown. The
     * resulting map, keyed by currency id, travels under "rateMap". It fails when a
     * multi-selection has no entity organization, no report currency is picked, no rate table is
     * found, or a child book's base currency has no rate.
     */
    private boolean verifyExchangeRate(FilterInfo filterInfo) {
        IReportView view = this.getView();
        List<Long> filterOrg = this.getFilterOrg(filterInfo);
        // More than one selected organization requires at least one of them to own a business-unit
        // book.
        boolean isMulSelectedOrg = filterOrg.size() >1;
        Set<Long> mulSelectedEntityOrg = new HashSet<>();
        if (isMulSelectedOrg) {
            mulSelectedEntityOrg = getEntityOrg(filterOrg);
            if (mulSelectedEntityOrg.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("多选组织必须包含一个实体组织", "GLRptTemplatePlugin_17",
                        "fi-gl-formplugin", new Object[0]));
                return false;
            }
        }
        Map<String, QFilter> commFilter = filterInfo.getCommFilter();
        long parentOrg = getParentOrgByChildre(filterOrg);
        getPageCache().put("_parentOrg", String.valueOf(parentOrg));
        commFilter.put("parentOrg", new QFilter("id", "=", parentOrg));

        if (!((Boolean)filterInfo.getBoolean("showrpt")).booleanValue()) {
            return true;
        }
        long rptCur = filterInfo.getLong("currencyrpt");
        if (rptCur == 0L) {
            view.showTipNotification(ResManager.loadKDString("请选择报告币币别", "GLRptTemplatePlugin_18",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // 查询账簿根据查询核算组织所属类型，进行区分
        // 1. 实体组织，用上级组织
        // 2. 其他，取第一个所选组织
        AccountBookInfo book;
        if (OrgType.ENTITY.getValue().equals(filterInfo.getString("orgtype"))) {
            book = AccSysUtil.getBookFromAccSys(parentOrg, filterInfo.getLong("booktype"));
        } else {
            book = AccSysUtil.getBookFromAccSys(filterOrg.get(0).longValue(), filterInfo.getLong("booktype"));
        }
        // The book's rate table and base currency are used first, and 0 when no book is found.
        Long exRateTableId = Long.valueOf(0L);
        long baseCurrencyId = 0L;
        if (book != null) {
            exRateTableId = book.getExrateTableId();
            baseCurrencyId = book.getBaseCurrencyId();
        }
        // 如果访问账簿没有汇率表，取组织
        if (exRateTableId.longValue() == 0L) {
            // Without a book rate table, the parent organization's base accounting info supplies
            // both values. When that info is empty, a tip names the organization and the check
            // fails.
            Map<String, Long> baseAccountingInfo = BaseDataServiceHelper.getBaseAccountingInfo(parentOrg);
            if (baseAccountingInfo == null || baseAccountingInfo.isEmpty()) {
                DynamicObject pOrg =
                        (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(parentOrg, "bos_org", "name");
                view.showTipNotification(String.format(ResManager.loadKDString(
                        "%s组织未设置核算本位币，请前往系统服务云-基础资料-财务数据-核算组织本位币进行设置。", "GLRptTemplatePlugin_22",
                        "fi-gl-formplugin", new Object[0]), pOrg != null ? pOrg.getString("name") : ""));

                return false;
            } else {
                exRateTableId = baseAccountingInfo.get("exchangeRateTableID");
                baseCurrencyId = baseAccountingInfo.get("baseCurrencyID").longValue();
            }
        }
        // A rate table that is still null or 0 after the fallback ends in the tip at the end of
        // this method.
        if (exRateTableId != null && exRateTableId.longValue() != 0L) {
            Date endDate = this.getEnddate();
            // 先判断本位币与报告币是否有直接汇率
            boolean isDirectRate = GLUtil.isDirectRate(baseCurrencyId, rptCur, endDate);
            QFilter tableFilter = new QFilter("exctable", "=", exRateTableId);
            QFilter curFilter;
            curFilter = new QFilter("cur", "=", Long.valueOf(rptCur))
                    .or(new QFilter("orgcur", "=", Long.valueOf(rptCur)));
            QFilter fdate = new QFilter("effectdate", "<=", endDate);
            // Rows are sorted by effect date, newest first, and only rows effective on or before
            // the end date are read. putIfAbsent therefore keeps the newest rate for each
            // currency; for example, USD rows effective in March and January keep the March rate.
            DynamicObjectCollection exrateTree =
                    QueryServiceHelper.query("bd_exrate_tree", "orgcur,cur,effectdate,excval,indirectexrate",
                            new QFilter[] {tableFilter, curFilter, fdate}, "effectdate desc");
            // 以币别id为key，存放所有币别对报告币汇率(正/反手汇率均有)
            Map<Long, RateBean> rateMap = new HashMap<>(10);
            int rptPrecision = ((DynamicObject)getModel().getValue("currencyrpt")).getInt("amtprecision");
            // 先填充以报告币为目标币的汇率
            for (DynamicObject exRate : exrateTree) {
                long oriCur = exRate.getLong("orgcur");
                long desCur = exRate.getLong("cur");
                // Rates into the report currency are added first, so they win over a reverse rate
                // for the same currency added in the next loop.
                if (desCur == rptCur) {
                    BigDecimal rateVal = isDirectRate ? exRate.getBigDecimal("excval") : exRate.getBigDecimal("indirectexrate");
                    rateMap.putIfAbsent(oriCur, new RateBean(rateVal, isDirectRate, rptPrecision));
                }
            }
            // 再填充以报告币为原币的汇率, 以生效日期降序排列，优先取最新的汇率
            for (DynamicObject exRate : exrateTree) {
                long oriCur = exRate.getLong("orgcur");
                long desCur = exRate.getLong("cur");
                if (oriCur == rptCur) {
                    BigDecimal rateVal =
                            !isDirectRate ? exRate.getBigDecimal("excval") : exRate.getBigDecimal("indirectexrate");
                    rateMap.putIfAbsent(desCur, new RateBean(rateVal, isDirectRate, rptPrecision));
                }
            }
            // 报告币对自身的汇率为1
            rateMap.putIfAbsent(rptCur, new RateBean(BigDecimal.ONE, true, rptPrecision));

            // These are the organizations whose books must all be convertible: the entity
            // organizations of a multi-selection, the parent organization itself for an entity
            // organization, or otherwise the child organizations of the view.
            Set<Long> childOrgs;
            if (isMulSelectedOrg) {
                childOrgs = mulSelectedEntityOrg;
            } else if (OrgType.ENTITY.getValue().equals(filterInfo.getString("orgtype"))) {
                childOrgs = new HashSet<>();
                childOrgs.add(parentOrg);
            } else {
                childOrgs = AccSysUtil.getChildOrgsByView(parentOrg, filterInfo.getLong("orgview"),
                        view.getFormShowParameter().getFormId());
            }
            List<AccountBookInfo> bookInfoList =
                    AccSysUtil.getBookFromAccSys(childOrgs, filterInfo.getLong("booktype"));

            List<Long> baseCurList =
                    bookInfoList.stream().map(AccountBookInfo::getBaseCurrencyId).collect(Collectors.toList());
            Set<Long> rateCurSet = rateMap.keySet();
            // What remains are base currencies with no rate. Their names are listed in the tip
            // using List.toString with the brackets stripped, for example "USD, EUR".
            baseCurList.removeAll(rateCurSet);
            if (!baseCurList.isEmpty()) {
                QFilter[] filters = new QFilter[] {new QFilter("id", "in", baseCurList)};
                List<String> curName = new ArrayList<>();
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_currency", "name", filters, null);) {
                    for (Row row : dataSet) {
                        curName.add(row.getString("name"));
                    }
                }
                String s = curName.toString();
                s=s.replace("[", "").replace("]", "");
                view.showTipNotification(String.format(
                        ResManager.loadKDString("汇率表中不存在实体组织本位币对应的汇率: %s。",
                                "GLRptTemplatePlugin_20", "fi-gl-formplugin", new Object[0]),
                        s));
                return false;
            }
            // The map is stored as the value of a QFilter, so it fits the common filter map, whose
            // values are QFilters.
            commFilter.put("rateMap", new QFilter("id", "=", rateMap));
        } else {
            view.showTipNotification(ResManager.loadKDString("虚体组织未设置汇率表，不能查询报告币",
                    "GLRptTemplatePlugin_19", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * End date of the chosen end period in the model. The end period must be set; verifyQuery
     * checks for it before it reaches the exchange-rate step.
     */
    protected Date getEnddate() {
        DynamicObject endPeriod = (DynamicObject)getModel().getValue("endperiod");
        return endPeriod.getDate("enddate");
    }

    /**
     * Returns those of the given organizations that own at least one account book flagged
     * isbizunit, each id once.
     */
    private Set<Long> getEntityOrg(List<Long> filterOrg) {
        Set<Long> result = new HashSet<>();
        QFilter orgFiler = new QFilter("org", "in", filterOrg);
        QFilter entityFilter = new QFilter("isbizunit", "=", Boolean.valueOf(true));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "org",
                new QFilter[] {orgFiler, entityFilter}, null);) {
            for (Row row : dataSet) {
                result.add(Long.valueOf(row.getLong("org")));
            }
        }
        return result;
    }

    /**
     * Delegates to AccSysUtil. It is used for the account picker, the account remapping and the
     * exchange-rate parent organization.
     */
    public static long getParentOrgByChildre(List<Long> filterOrgs) {
        return AccSysUtil.getParentOrgByChildre(filterOrgs);
    }

    /**
     * Reads only the single org filter value, so a 0 gives an empty list. The method is protected
     * so a form with a multi-org filter can return more ids.
     */
    protected List<Long> getFilterOrg(FilterInfo filterInfo) {
        List<Long> result = new ArrayList<>();
        long orgId = (Long)filterInfo.getLong(ORG_PARAM);
        if (orgId != 0) {
            result.add(Long.valueOf(orgId));
        }
        return result;
    }

    /**
     * Loads the organizations the user may view for this report and caches them as _permOrgList
     * for the permission checks and for setBookType. It then limits the organization picker to
     * them and picks a default: the organization passed by a linked query, or else GlFormUtil's
     * default. With no default, the cascade is not started.
     */
    private void initOrg() {
        Boolean isSupVir = (Boolean) getModel().getValue("issupvir");
        BasedataEdit orgEdit = getOrgEdit();
        List<Long> orgList = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), isSupVir, PermissonType.VIEW);
        getPageCache().put("_permOrgList", GLUtil.toSerializedString(orgList));
        GlFormUtil.setF7ClickFilter(orgEdit, new QFilter[] {new QFilter("id", "in", orgList)});
        Long orgId = getDefaultOrg(orgList);
        if (orgId == null) {
            return;
        }
        // setDefaultOrg is protected, and the org is then written once more directly before the
        // cascade continues.
        setDefaultOrg(orgId);
        getModel().setValue(ORG_PARAM, orgId);
        //兼容产品增加的核算组织ID参数
        setUseOrg(Collections.singletonList(orgId));
        if (isSupVir) {
            setMainView(orgId);
        } else {
            setEntityBookType(orgId);
        }
    }

    /**
     * The single organization as a list of zero or one id; null and 0 both give an empty list.
     * Several steps treat size 1 as "one organization chosen".
     */
    protected List<Long> getOrgValue() {
        List<Long> result = new ArrayList<>();
        Long value = (Long)getModel().getValue("org_id");
        if (value != null && value != 0L) {
            result.add(value);
        }
        return result;
    }

    protected void setDefaultOrg(Long orgId) {
        getModel().setValue(ORG_PARAM, orgId);
    }

    protected BasedataEdit getOrgEdit() {
        return (BasedataEdit)getControl(ORG_PARAM);
    }

    /**
     * 获取单据核算组织默认值
     */
    private Long getDefaultOrg(List<Long> orgList) {
        Long orgParam = getOrgParam();
        // A linked-query parameter, when present, wins over the computed default even if it is not
        // in orgList.
        return orgParam != null ? orgParam : GlFormUtil.getDefaultAcctOrg(orgList);
    }

    /**
     * 获取链查传入的orgId参数
     */
    private Long getOrgParam() {
        // Null when the form was opened without the org custom parameter.
        String org = (String)getView().getFormShowParameter().getCustomParam(ORG_PARAM);
        return org == null ? null : Long.valueOf(org);
    }

    /**
     * Takes as default the first id the organization's view set yields, or 0 when it has none. The
     * view field is shown unless there is exactly one view, and setBookType is called directly
     * with the chosen id.
     */
    private void setMainView(Long orgId) {
        Set<Long> mainViewIds = AccSysUtil.getViewByOrg(orgId);
        Long defaultViewId = Long.valueOf(0L);
        if (mainViewIds.size() > 0) {
            defaultViewId = mainViewIds.iterator().next();
        }
        BasedataEdit orgViewEdit = (BasedataEdit)getControl("orgview");
        GlFormUtil.setF7ClickFilter(orgViewEdit, new QFilter[] {new QFilter("id", "in", mainViewIds)});
        getView().setVisible(mainViewIds.size() != 1, new String[] {"orgview"});
        getModel().setValue("orgview", defaultViewId);
        setBookType(defaultViewId);
    }

    /**
     * 综合组织视图 ---> 根据组织视图的所有实体组织过滤出账簿类型，同时支持查询权限
     *
     * @param orgViewId
     */
    private void setBookType(Long orgViewId) {
        List<Long> orgList = getOrgValue();
        Set<Long> orgParent = new HashSet<>();
        if (orgList.size() != 0) {
            orgParent.addAll(orgList);
        }
        // 组织视图所有的实体组织
        Set<Long> childOrgSet = AccSysUtil.getChildOrgId("10", orgViewId, orgParent, true);
        // 有查询权限的组织
        List<Long> permOrg = new ArrayList<>();
        String str = (String)getPageCache().get("_permOrgList");
        if (str != null) {
            permOrg = (List<Long>)GLUtil.fromSerializedString(str);
        }
        // When no permission list is cached, permOrg stays empty and every child organization is
        // dropped.
        childOrgSet.retainAll(permOrg);

        // 根据组织视图分组组织和账簿类型
        Map<Long, Map<Long, List<Long>>> viewOrgBTMap = AccSysUtil.getViewOrgBTMap();
        Set<Long> bookTypes = new HashSet<>();
        Map<Long, List<Long>> orgBTMap = viewOrgBTMap.get(orgViewId);
        if (orgBTMap != null) {
            childOrgSet.retainAll(orgBTMap.keySet());
            // The set is cached only when the view has an organization-to-book-type mapping;
            // otherwise the earlier _childOrgSet stays in the cache.
            getPageCache().put("_childOrgSet", GLUtil.toSerializedString(childOrgSet));
            for (Map.Entry<Long, List<Long>> listEntry : orgBTMap.entrySet()) {
                Long org = listEntry.getKey();
                if (childOrgSet.contains(org)) {
                    bookTypes.addAll(listEntry.getValue());
                }
            }
        }
        long defaultBookType = 0L;
        // 对账簿类型按照权限过滤
        List<Long> orgIds = new ArrayList<>();
        orgIds.addAll(childOrgSet);
        List<Long> btIds = AccSysUtil.getBookTypeDataPermission(orgIds);
        // A null permission list means no restriction, and every book type found is kept.
        if (btIds != null) {
            bookTypes.retainAll(btIds);
        }
        QFilter fbt = new QFilter("id", "in", bookTypes);
        DynamicObjectCollection btDyn =
                QueryServiceHelper.query("bd_accountbookstype", "id,accounttype", new QFilter[] {fbt});
        // 取主要业务核算账簿类型
        for (DynamicObject bt : btDyn) {
            defaultBookType = bt.getLong("id");
            if ("1".equals(bt.getString("accounttype"))) {
                defaultBookType = bt.getLong("id");
                break;
            }
        }
        setBT(bookTypes, defaultBookType);
    }

    /**
     * Book types come from the business-unit books of the selected organizations, in query order
     * and limited by data permission. The organizations owning those books become _childOrgSet.
     * The last type whose accounttype is "1" becomes the default, or else the first type found;
     * with none at all, the book type picker is left as it was.
     */
    private void setMulBookType(List<Long> orgList) {
        getModel().setValue("orgview", null);
        getView().setVisible(false, new String[] {"orgview"});
        Long defaultBookType = null;
        Set<Long> bookTypes = new LinkedHashSet<>();
        QFilter orgFiler = new QFilter("org", "in", orgList);
        List<Long> ids = AccSysUtil.getBookTypeDataPermission(orgList);
        if (!(ids == null)) {
            orgFiler = orgFiler.and(new QFilter("bookstype", "in", ids));
        }
        QFilter entityFilter = new QFilter("isbizunit", "=", Boolean.valueOf(true));
        DynamicObjectCollection btCol = QueryServiceHelper.query("gl_accountbook",
                "org,bookstype id, bookstype.accounttype type", new QFilter[] {orgFiler, entityFilter});
        Set<Long> childOrg = new HashSet<>();
        for (DynamicObject bt : btCol) {
            bookTypes.add(bt.getLong("id"));
            if ("1".equals(bt.getString("type"))) {
                defaultBookType = bt.getLong("id");
            }
            // 方便后续获取账簿根据childOrgSet进行过滤
            childOrg.add(bt.getLong(ORG_PARAM));
        }
        getPageCache().put("_childOrgSet", GLUtil.toSerializedString(childOrg));
        if (defaultBookType == null && bookTypes.size() > 0) {
            defaultBookType = bookTypes.iterator().next();
        }
        if (defaultBookType == null) {
            return;
        }
        setBT(bookTypes, defaultBookType);
    }

    /**
     * Single organization without views: the organization alone is the child set, and its first
     * book type is the default. When it has no book types, nothing after the cache write is
     * changed.
     */
    private void setEntityBookType(Long orgId) {
        if (orgId == null) {
            return;
        }
        getView().setVisible(false, new String[] {"orgview"});
        HashSet<Long> childOrg = new HashSet<>();
        childOrg.add(orgId);
        getPageCache().put("_childOrgSet", GLUtil.toSerializedString(childOrg));
        List<Long> bookTypes = AccSysUtil.getBookTypeByOrg(orgId);
        if (bookTypes.size() > 0) {
            Long defaultBookType = bookTypes.get(0);
            setBT(bookTypes, defaultBookType);
        }
    }

    /**
     * Narrows the book type picker and hides it when there is at most one choice. It then writes
     * the default and calls setBook with it.
     */
    private void setBT(Collection<Long> bookTypes, long defaultBookType) {
        BasedataEdit bookTypeEdit = (BasedataEdit)getControl("booktype");
        GlFormUtil.setF7ClickFilter(bookTypeEdit, new QFilter[] {new QFilter("id", "in", bookTypes)});
        getView().setVisible(bookTypes.size() > 1, new String[] {"booktype"});
        getModel().setValue("booktype", Long.valueOf(defaultBookType));
        this.setBook(Long.valueOf(defaultBookType));
    }

    /**
     * 更改账簿类型 ---> 根据childOrgSet集合获取到对应账簿 ---> 设置科目表、期间类型、开始期间、结束期间、币别、核算维度、科目
     *
     * @param bookTypeId
     */
    private void setBook(Long bookTypeId) {
        // Reads the books of every cached child organization for the book type. All books
        // contribute to the period-type and account-table pickers and to the start-period map. The
        // first book supplies the default account table, period type, current period and base
        // currency.
        IDataModel model = getModel();
        Set<Long> childOrgSet = new HashSet<>();
        String str = (String)getPageCache().get("_childOrgSet");
        if (str != null) {
            childOrgSet = (Set<Long>)GLUtil.fromSerializedString(str);
        }
        List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(childOrgSet, bookTypeId.longValue());
        Set<Long> accountTables = new HashSet<>(bookInfoList.size());
        Set<Long> periodTypes = new HashSet<>(bookInfoList.size());
        Set<Long> baseCurs = new HashSet<>(bookInfoList.size());
        Long defaultAccountTable = Long.valueOf(0L);
        long defaultPeriodType = 0L;
        Long defaultCurPeriod = Long.valueOf(0L);
        long defaultBaseCur = 0L;

        Map<Long, Set<Long>> ptSpMap = new HashMap<>();
        for (int i = 0; i < bookInfoList.size(); i++) {
            AccountBookInfo book = bookInfoList.get(i);
            long periodtype = book.getPeriodTypeId();
            long startperiod = book.getStartPeriodId();
            long accountTableId = book.getAccountTableId();
            long baseCurrencyId = book.getBaseCurrencyId();
            // For example, two books of period type 7 starting at 201 and 205 give {7: {201,
            // 205}}, so the earliest selectable period of that type is 201.
            GlFormUtil.putMap(ptSpMap, periodtype, startperiod);
            periodTypes.add(Long.valueOf(periodtype));
            accountTables.add(Long.valueOf(accountTableId));
            baseCurs.add(Long.valueOf(baseCurrencyId));
            if (i == 0) {
                defaultAccountTable = Long.valueOf(accountTableId);
                defaultPeriodType = periodtype;
                defaultCurPeriod = Long.valueOf(book.getCurPeriodId());
                defaultBaseCur = baseCurrencyId;
            }
        }
        // The map is cached so the periodtype case and afterSetModelValue can narrow the pickers
        // again later.
        getPageCache().put("ptSpMap", GLUtil.toSerializedString(ptSpMap));
        setPeriodFilter(defaultPeriodType, ptSpMap);

        // 更改账簿，根据账簿获取科目表
        // 进行科目表版本化后 ---> 科目表取科目表版本化的组织生效表
        List<Long> orgIds = getOrgValue();
        // The book type is read back from the model, so callers must write it before calling this
        // method, as setBT does.
        long btId = ((Long)getModel().getValue("booktype_id")).longValue();
        List<Long> tableIds = ReportFormUtil.getVerAcctTable(orgIds, btId, defaultCurPeriod);
        if (!tableIds.isEmpty()) {
            BasedataEdit accountTableEdit = (BasedataEdit)getControl("accounttable");
            GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter[] {new QFilter("id", "in", tableIds)});
            // The first book's table is kept when versioning allows it; otherwise the first
            // versioned table is used.
            if (tableIds.contains(defaultAccountTable)) {
                model.setValue("accounttable", defaultAccountTable);
            } else {
                model.setValue("accounttable", tableIds.get(0));
            }
        } else {
            // 只保留组织及其上级组织可用的科目表
            if (model.getValue(ORG_PARAM) != null) {
                long orgId = ((Long)model.getValue("org_id")).longValue();
                List<Long> accttableIds = getUseAccttables(orgId);
                accountTables.retainAll(accttableIds);
            }

            model.setValue("accounttable", defaultAccountTable.longValue() == 0L ? null : defaultAccountTable);
            BasedataEdit accountTableEdit = (BasedataEdit)getControl("accounttable");
            GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter[] {new QFilter("id", "in", accountTables)});
        }

        BasedataEdit periodTypeEdit = (BasedataEdit)getControl("periodtype");
        GlFormUtil.setF7ClickFilter(periodTypeEdit, new QFilter[] {new QFilter("id", "in", periodTypes)});
        // 特殊处理期间类型，根据期间/类型的对照关系，自动填补对应的期间类型的期间
        Long oldPeriodTypeId = (Long)getModel().getValue("periodtype_id");
        model.setValue("periodtype", Long.valueOf(defaultPeriodType));
        // The start and end periods are each recomputed from their own previous value.
        model.setValue("startperiod", getDefaultPeriod(ptSpMap, childOrgSet, oldPeriodTypeId, defaultCurPeriod,
                (DynamicObject)model.getValue("startperiod")));
        model.setValue("endperiod", getDefaultPeriod(ptSpMap, childOrgSet, oldPeriodTypeId, defaultCurPeriod,
                (DynamicObject)model.getValue("endperiod")));
        // More than one distinct base currency among the books counts as mixed currencies, both
        // for the default currency and for orgtype.
        model.setValue("currency", getDefaultCurrency(childOrgSet, (baseCurs.size() > 1), defaultBaseCur));
        setOrgTypeAndRpt(childOrgSet, (baseCurs.size() > 1));
        // The account levels and accounts follow the first book's table.
        setAccount(defaultAccountTable);// 重新设置科目级别和科目
        BasedataEdit accountEdit = (BasedataEdit)getControl("account");
        GlFormUtil.setF7ClickFilter(accountEdit, this.getEndDateFilter());
    }

    private String getDefaultCurrency(Set<Long> childOrgSet, boolean isMulCur, long defaultBaseCur) {
        // Keeps the current currency unless it is unset, except on the cash flow report, which
        // always takes the first book's base currency. An unset value becomes "basecurrency" for
        // the listed reports, or the first book's base currency id otherwise. A single
        // organization that is not itself among the book organizations, when base currencies are
        // mixed, gets "allcurrency" instead.
        String newCurrency = (String)getModel().getValue("currency");
        String entityName = getModel().getDataEntity().getDynamicObjectType().getName();
        if ("gl_rpt_cashflow".equals(entityName)) { // 现金流量表
            newCurrency = String.valueOf(defaultBaseCur);
        } else if (newCurrency == null || newCurrency.equals("0")) {// 未初始化时(不同账簿，本位币可能不同)
            // 以下报表默认综合本位币
            if (defaultBaseCurrencyReport.contains(entityName)) {
                newCurrency = "basecurrency"; // 默认综合本位币
            } else {// 默认取首个账簿的本位币
                newCurrency = String.valueOf(defaultBaseCur);
            }
            List<Long> orgList = getOrgValue();
            if (orgList.size() == 1 && !childOrgSet.contains(orgList.get(0)) && isMulCur) {
                newCurrency = "allcurrency";
            }
        }
        return newCurrency;
    }

    /**
     * 取默认期间
     */
    private Long getDefaultPeriod(Map<Long, Set<Long>> ptSpMap, Set<Long> childOrgSet, Long oldPeriodTypeId,
                                  Long defaultCurPeriod, DynamicObject oldPeriod) {
        // With no old period, the book's current period is used, except for a single organization
        // that owns no book among the child set, which takes the period containing today's date in
        // the model's period type. An old period equal to the book's current period also keeps the
        // current period.
        Long newPeriodId = defaultCurPeriod;// 默认取账簿的当前期间
        if (oldPeriod == null) {// 初始化期间时
            List<Long> orgList = getOrgValue();
            // 单组织时
            if (orgList.size() == 1) {
                boolean isEntityOrg = childOrgSet.contains(orgList.get(0));
                // 如果只有虚体组织，取当前日期对应的期间
                if (!isEntityOrg) {
                    DynamicObject curPeriod = GLUtil.getPeriodByDate(new Date(),
                            ((Long)getModel().getValue("periodtype_id")).longValue());
                    if (curPeriod != null) {
                        newPeriodId = (Long)curPeriod.getLong("id");
                    }
                }
            }
        } else {// 非初始化时
            Long oldPeriodId = (Long)oldPeriod.getPkValue();
            // 如果旧的期间跟账簿的当前期间不同，更改期间，类型时自动带出
            if (oldPeriodId.compareTo(defaultCurPeriod) != 0) {
                Long periodTypeId = (Long)getModel().getValue("periodtype_id");
                Long minPeriodid = null;
                // 此账簿可以选的期间最小值
                Set<Long> spSet = ptSpMap.get(periodTypeId);
                if (spSet != null && spSet.size() > 0) {
                    minPeriodid = Collections.min(spSet);
                }
                // 如果原来的类型与新的类型相同，更改账簿时，保留原有期间（如果原期间小于最小期间，更改为最小期间）
                if (oldPeriodTypeId.compareTo(periodTypeId) == 0) {
                    if (minPeriodid == null) {
                        newPeriodId = defaultCurPeriod;
                    } else if (oldPeriodId.compareTo(minPeriodid) < 0) {// 如果期间小于最小的期间
                        newPeriodId = minPeriodid;
                    } else {
                        newPeriodId = oldPeriodId;
                    }
                } else {
                    // 如果类型不同，根据类型对照关系，带出期间
                    List<QFilter> qFilters = new ArrayList<>(10);
                    qFilters.add(new QFilter("periodtype", "=", periodTypeId));
                    if (minPeriodid != null) {
                        qFilters.add(new QFilter("id", ">=", minPeriodid));
                    }
                    DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,number",
                            (QFilter[])qFilters.toArray(new QFilter[0]), "id asc");
                    if (periods != null && periods.length > 0) {
                        String periodNumber = oldPeriod.getString("number");
                        for (int i = 0; i < periods.length; i++) {
                            DynamicObject period = periods[i];
                            // 如果有相同的期间编号，那么就选中该期间，否则选中账簿当前期间
                            if (period.getString("number").equals(periodNumber)) {
                                newPeriodId = Long.valueOf(period.getLong("id"));
                                break;
                            }
                        }
                    }
                }
            }
        }
        return newPeriodId;
    }

    private List<Long> getUseAccttables(long orgId) {
        // Collects the ids of account tables owned by the organization or by any superior returned
        // by OrgUnitServiceHelper.
        List<Long> tables = new ArrayList<>(10);
        List<Long> orgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("10", orgId);
        orgIds.add(Long.valueOf(orgId));
        if (!orgIds.isEmpty()) {
            try (DataSet tableSet =
                         QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable", "id",
                                 (new QFilter("org", "in", orgIds)).toArray(), null);) {
                while (tableSet.hasNext()) {
                    Row row = (Row)tableSet.next();
                    tables.add(Long.valueOf(row.getLong("id")));
                }
            }
        }
        return tables;
    }

    /**
     * Both period pickers get id >= the earliest start period of the type. When the type has no
     * entry in the map, the bound value is null.
     */
    private void setPeriodFilter(long periodType, Map<Long, Set<Long>> ptSpMap) {
        BasedataEdit startPeriod = (BasedataEdit)getControl("startperiod");
        BasedataEdit endPeriod = (BasedataEdit)getControl("endperiod");
        Set<Long> spSet = ptSpMap.get(Long.valueOf(periodType));
        Long minPeriod;
        if (spSet == null || spSet.size() == 0) {
            minPeriod = null;
        } else {
            minPeriod = Collections.min(spSet);
        }
        GlFormUtil.setF7ClickFilter(startPeriod, new QFilter[] {new QFilter("id", ">=", minPeriod)});
        GlFormUtil.setF7ClickFilter(endPeriod, new QFilter[] {new QFilter("id", ">=", minPeriod)});
    }

    private void setOrgTypeAndRpt(Collection<Long> childOrgSet, boolean isMulCur) {
        // With no single organization selected, nothing changes. For one organization that owns a
        // book in the child set, org display is forced off and hidden and orgtype is "1".
        // Otherwise the report-currency and org display switches are shown, and orgtype is "3"
        // with mixed base currencies or "2" without.
        List<Long> orgList = this.getOrgValue();
        if (orgList.size() == 0) {
            return;
        }
        IDataModel model = getModel();
        if (orgList.size() == 1) {
            boolean isEntityOrg = childOrgSet.contains(orgList.get(0));
            if (isEntityOrg) {
                // showorg is written under init, so the view is refreshed explicitly before the
                // field is hidden.
                model.beginInit();
                model.setValue("showorg", Integer.valueOf(0));
                model.endInit();
                getView().updateView("showorg");
                getView().setVisible(false, new String[] {"showorg"});
                // showtreeorg exists only on some forms, so it is touched only when the control is
                // present.
                if (Objects.nonNull(getView().getControl("showtreeorg"))){
                    model.setValue("showtreeorg", Integer.valueOf(0));
                    getView().setVisible(false, new String[] {"showtreeorg"});
                }
                model.setValue("orgtype", "1");
            } else {
                Boolean isShowAssist = (Boolean)model.getValue("showassist");
                // With assist display on, a virtual organization shows organization rows by
                // default.
                if (isShowAssist) {
                    model.setValue("showorg", Integer.valueOf(1));
                }
                getView().setVisible(true, new String[] {"showrpt"});
                getView().setVisible(true, new String[] {"showorg"});
                if (Objects.nonNull(getView().getControl("showtreeorg"))){
                    getView().setVisible(true, new String[] {"showtreeorg"});
                }
                model.setValue("orgtype", isMulCur ? "3" : "2");
            }
        } else {
            getView().setVisible(true, new String[] {"showrpt"});
            getView().setVisible(true, new String[] {"showorg"});
            if (Objects.nonNull(getView().getControl("showtreeorg"))){
                getView().setVisible(true, new String[] {"showtreeorg"});
            }
            model.setValue("orgtype", isMulCur ? "3" : "2");
        }

    }

    private void setAccount(Long accountTable) {
        // Clears the accounts when no table or organization is set. Otherwise it rebuilds the
        // level combo from the table and then remaps the chosen accounts, by number, onto the same
        // numbers in that table. The remapping is limited to base data of the parent organization
        // and, depending on the report, to the end period or to reconcilable leaf accounts.
        // Matches replace the selection; no match clears it.
        IDataModel model = getModel();
        List<Long> orgList = getOrgValue();
        // 未选择科目表或组织时清空科目
        if (accountTable == null || accountTable.longValue() == 0L || orgList.isEmpty()) {
            model.setValue("account", null);
            return;
        }
        List<ComboItem> com = ReportFormUtil.createAcctLevel(accountTable);
        // An account table that yields no level items clears the account level.
        if (com == null || com.isEmpty()) {
            model.setValue("accountlevel", null);
        } else {
            ComboEdit levelEdit = (ComboEdit)getControl("accountlevel");
            levelEdit.setComboItems(com);
            String accountLevel = (String)model.getValue("accountlevel");
            if (accountLevel == null) {
                model.setValue("accountlevel", ((ComboItem)com.get(0)).getValue());
            } else {
                // For example, items "1" to "4" with "3" chosen keep "3", while a chosen "6" falls
                // back to the last item, "4".
                String defValue = (String)com.stream().filter(x -> x.getValue().equals(accountLevel))
                        .map(c -> ((ComboItem)c).getValue())
                        .findFirst()
                        .orElseGet(() -> com.get(com.size()-1).getValue());
                model.setValue("accountlevel", defValue);
            }
        }
        DynamicObjectCollection accounts = (DynamicObjectCollection)getModel().getValue("account");
        if (!accounts.isEmpty()) {
            String entityName = getModel().getDataEntity().getDynamicObjectType().getName();
            // Accounts are matched by number, so the same account codes stay selected after
            // switching to another account table.
            List<Object> numbers = (List)accounts.stream()
                    .map(account -> ((DynamicObject) account).getString("fbasedataid.number"))
                    .collect(Collectors.toList());
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(new QFilter("number", "in", numbers));
            filters.add(new QFilter("accounttable.id", "=", accountTable));
            filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", getParentOrgByChildre(orgList)));
            if(!("gl_rpt_agingschedule".equals(entityName) || "gl_rpt_agingdetail".equals(entityName))) {
                DynamicObject period = (DynamicObject)getModel().getValue("endperiod");
                // Without an end period no validity interval can be built, and the accounts are
                // cleared.
                if (period == null) {
                    model.setValue("account", null);
                    return;
                }
                // 往来报表只取末级的往来核对科目
                if ("gl_reciprocal_acct_report".equals(entityName) || "gl_reciprocal_qing".equals(entityName)) {
                    filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
                    filters.add(new QFilter("accheck", "=", true));
                    Long orgId = (Long)model.getValue("org_id");
                    Long bookTypeId = (Long)model.getValue("booktype_id");
                    // Reciprocal reports also apply the ReciprocalUtils filter for the single
                    // organization and book type.
                    filters.add(ReciprocalUtils.queryEndInitActFilter(Collections.singleton(orgId), bookTypeId));
                }
                filters.add(new QFilter("startdate", "<=", period.getDate("enddate")));
                filters.add(new QFilter("enddate", ">=", period.getDate("enddate")));
            } else {
                //往来最新科目过滤，与往来账期无关 账龄分析表&账龄分析明细账的科目基础资料过滤
                filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
                filters.add(new QFilter("accheck", "=", true));
                String str = (String)getPageCache().get("_childOrgSet");
                Set<Long> childOrgSet = new HashSet<>();
                if (str != null) {
                    childOrgSet = (Set<Long>)GLUtil.fromSerializedString(str);
                }
                Long bookTypeId = (Long)getModel().getValue("booktype_id");
                // The aging reports apply the ReciprocalUtils filter to every cached child
                // organization, not only to the selected one.
                filters.add(ReciprocalUtils.queryEndInitActFilter(childOrgSet, bookTypeId));

                Date bookedDate = (Date)getModel().getValue("bookeddate");
                Long periodType = (Long)getModel().getValue("periodtype_id");
                // The period containing the booked date supplies the date for the balance-transfer
                // reference filter. When no period contains that date, no reference filter is
                // added.
                DynamicObject period = GLUtil.getPeriodByDate(bookedDate, periodType.longValue());
                if(period != null) {
                    QFilter acctRefFilter = BalanceTransferUtils.getAccountRefFilter(period.getDate("enddate"));
                    if(acctRefFilter != null) {
                        filters.add(acctRefFilter);
                    }
                }
            }

            DynamicObject[] accountObjs = BusinessDataServiceHelper.load("bd_accountview", "id",
                    (QFilter[])filters.toArray(new QFilter[0]));
            if (accountObjs.length > 0) {
                // A new collection of the account field's type is filled with one row per match,
                // holding both the id and the loaded object.
                DynamicObjectCollection accountColls = new DynamicObjectCollection(
                        ((DynamicObjectCollection)getModel().getValue("account")).getDynamicObjectType(), null);
                for (DynamicObject accountObj : accountObjs) {
                    DynamicObject dynamicObject = accountColls.addNew();
                    dynamicObject.set("fbasedataid_id", accountObj.getPkValue());
                    dynamicObject.set("fbasedataid", accountObj);
                }
                model.setValue("account", accountColls);
                // The account case reads this flag to skip the level update once and then clears
                // it.
                getPageCache().put("propertyChangedMakeAccount", "1");
            } else {
                model.setValue("account", null);
            }
        }
    }

    private void initCurrency() {
        // Run once when the panel is created, after the organization cascade.
        ComboEdit currency = (ComboEdit)getControl("currency");
        currency.setComboItems(getCurrencyItems());
    }

    /**
     * 需要更多可通过继承此方法，增加特定币别来适应不同报表
     */
    protected List<ComboItem> getCurrencyItems() {
        // Builds the items in this order: combined base currency, all currencies, then one item
        // per currency row. Each currency item uses its id string as the value, which is the form
        // getDefaultCurrency writes and verifyQuery compares.
        List<ComboItem> currColl = new ArrayList<>();
        ComboItem baseCur = new ComboItem();
        baseCur.setValue("basecurrency");
        baseCur.setCaption(getBaseCurrency());
        currColl.add(baseCur);

        ComboItem allCur = new ComboItem();
        allCur.setValue("allcurrency");
        allCur.setCaption(getAllCurrency());
        currColl.add(allCur);
        // A null filter loads every bd_currency row.
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id, name", null);
        for (DynamicObject obj : coll) {
            ComboItem item = new ComboItem();
            item.setValue(obj.getString("id"));
            item.setCaption(new LocaleString(obj.getString("name")));
            currColl.add(item);
        }
        return currColl;
    }

    /**
     * 处理行数据：执行回调，并清除与上一行相同的重复显示值
     *
     * @param consumer 回调方法
     */
    public static Map<String, String> processData(Map<String, String> accMap, DynamicObjectCollection rowData,
                                                  ReportQueryParam queryParam, Consumer<DynamicObject> consumer) {
        // Seeds accMap with the key columns compared between rows: accountnumber_id when the
        // filter has a showtreeorg item, otherwise number_id, plus currency and organization ids
        // when those columns are shown. Existing entries are kept, so values passed in by the
        // caller are compared against the first row. Each row goes to the consumer first and is
        // then blanked against the previous row, unless tree-org display is on.
        FilterInfo filter = queryParam.getFilter();
        if (hasShowTreeOrg(queryParam.getFilter())) {
            if (!accMap.containsKey("accountnumber_id")) {
                accMap.put("accountnumber_id", "");
            }
        } else {
            if (!accMap.containsKey("number_id")) {
                accMap.put("number_id", "");
            }
        }
        if (existCur(filter) && !accMap.containsKey("currencyid_id")) {
            accMap.put("currencyid_id", "");
        }
        if (existOrg(filter) && !accMap.containsKey("orgid_id")) {
            accMap.put("orgid_id", "");
        }
        for (DynamicObject dyn : rowData) {
            if (consumer != null) {
                consumer.accept(dyn);
            }
            if (!isShowTreeOrg(filter)) {
                rmvExtraName(accMap, dyn);
            }
        }
        return accMap;
    }

    /**
     * 与上一行值相同的字段清空显示，并记录本行的值
     */
    public static void rmvExtraName(Map<String, String> accMap, DynamicObject dyn) {
        // Compares each tracked key with the row and records the row's value for the next call. A
        // matching key ending in _id blanks the field named without that suffix; for example,
        // currencyid_id clears currencyid, while the two account keys clear number and name
        // instead. A matching key without the suffix is set to an empty string, and values are
        // compared as strings, so a null becomes "null".
        for (Map.Entry<String, String> entry : accMap.entrySet()) {
            String key = entry.getKey();
            String newValue = String.valueOf(dyn.get(key));
            if (entry.getValue().equals(newValue)) {
                if (key.endsWith("_id")) {
                    if (key.equals("accountnumber_id") || key.equals("number_id")) {
                        dyn.set("number", null);
                        dyn.set("name", "");
                    } else {
                        dyn.set(key.replace("_id", ""), null);
                    }
                } else {
                    dyn.set(key, "");
                }
            }
            accMap.put(key, newValue);
        }
    }

    public static boolean existOrg(FilterInfo filter) {
        // The organization column is shown only when orgtype is not OrgType.ENTITY's value and
        // showorg is true.
        return !OrgType.ENTITY.getValue().equals(filter.getFilterItem("orgtype").getString())
                && filter.getFilterItem("showorg").getBoolean();
    }

    public static boolean existCur(FilterInfo filter) {
        // True only for the "allcurrency" choice, ignoring case.
        return "allcurrency".equalsIgnoreCase(filter.getFilterItem("currency").getString());
    }

    public static boolean isShowTreeOrg(FilterInfo filter) {
        // A form without showtreeorg counts as off; the display is on only for the value "1".
        return null == filter.getFilterItem("showtreeorg")
                ? false : "1".equalsIgnoreCase(filter.getFilterItem("showtreeorg").getString());
    }

    public static boolean hasShowTreeOrg(FilterInfo filter) {
        return null != filter.getFilterItem("showtreeorg");
    }

    public static List<String> getAmountTypes(DataEntityPropertyCollection props) {
        // "local" is always present. "for", "qty" and "rpt" are added in that order when the
        // entity has the matching begindebit field.
        List<String> amountTypes = new ArrayList<>();
        amountTypes.add("local");
        if (props.containsKey("begindebitfor")) {
            amountTypes.add("for");
        }
        if (props.containsKey("begindebitqty")) {
            amountTypes.add("qty");
        }
        if (props.containsKey("begindebitrpt")) {
            amountTypes.add("rpt");
        }
        return amountTypes;
    }

    /**
     * 设置金额字段的单价
     *
     * @param obj
     * @param field
     */
    protected void setPrice(DynamicObject obj, String field) {
        // Each comma-separated pattern has # replaced by qty, for and price to name the quantity,
        // amount and target fields. For example, "end#" reads endqty and endfor and writes
        // endprice = endfor / endqty at 4 decimals, where rounding mode 4 is
        // BigDecimal.ROUND_HALF_UP. A zero quantity leaves the price unset.
        for (String s : field.split(",")) {
            String qty = s.replace("#", "qty");
            BigDecimal qtyB = obj.getBigDecimal(qty);
            if (qtyB.compareTo(BigDecimal.ZERO) != 0) {
                String amtfor = s.replace("#", "for");
                String price = s.replace("#", "price");
                BigDecimal priceB = obj.getBigDecimal(amtfor).divide(qtyB, 4, 4);
                obj.set(price, priceB);
            }
        }
    }

    /**
     * 是否显示单价
     */
    protected boolean isShowPrice() {
        // Unit prices need quantity display on and the p_showprice system parameter of the parent
        // organization cached by verifyExchangeRate. A missing parameter counts as false.
        boolean showQty = getQueryParam().getFilter().getBoolean("showqty");
        if (!showQty) {
            return false;
        }
        Long org = this.getParentOrg();
        Boolean showPrice = (Boolean)GLUtil.getSystemParam("p_showprice", org);
        return showPrice == null ? false : showPrice.booleanValue();
    }

    protected boolean isBaseCurrency(FilterInfo filter) {
        // Uses the cached parent organization, or the org field when none is cached, to find the
        // book's base currency, falling back to the organization's base accounting info.
        // String.valueOf turns a missing id into "null", and an unknown base currency counts as
        // base. Otherwise the currency filter must equal that id or "basecurrency".
        long orgId = (Long)this.getOrgId();
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, filter.getLong("booktype"));
        String baseCurrencyId;
        if(Objects.isNull(book)){
            Map<String, Long> baseAccountingInfo = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
            baseCurrencyId = String.valueOf(baseAccountingInfo.get("baseCurrencyID"));
        }else {
            baseCurrencyId = String.valueOf(book.getBaseCurrencyId());
        }
        if ("null".equals(baseCurrencyId) || StringUtils.isEmpty(baseCurrencyId)) {
            return true;
        }
        String currencyId = filter.getString("currency");
        return currencyId != null && (currencyId.equals(baseCurrencyId) || currencyId.equals("basecurrency"));
    }

    protected Set<Long> getPermOrgs() {
        // Prefers the list cached by initOrg. When it is absent the list is queried again without
        // being cached, and the result is returned as a new set.
        String str = (String)getPageCache().get("_permOrgList");
        List<Long> permOrgs;
        if (str != null) {
            permOrgs = (List<Long>)GLUtil.fromSerializedString(str);
        } else {
            Boolean isSupVir = (Boolean) getModel().getValue("issupvir");
            permOrgs = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), isSupVir, PermissonType.VIEW);
        }
        return new HashSet<>(permOrgs)   ;
    }

    private Object getOrgId() {
        // The parent organization cached by verifyExchangeRate when present, and the model's
        // org_id otherwise.
        String orgStr = (String)getPageCache().get("_parentOrg");
        Object orgId;
        if (kd.bos.util.StringUtils.isEmpty(orgStr)) {
            orgId = getModel().getValue("org_id");
        } else {
            orgId = Long.parseLong(orgStr);
        }
        return orgId;
    }

    /**
     * 设置金额字段的单价
     *
     * @param baseCurrency
     * @param row
     * @param field
     */
    protected void setPrice(boolean baseCurrency, DynamicObject row, String field) {
        // Uses the same field pattern as the other setPrice, but the amount comes from the local
        // field when baseCurrency is true and from the for field otherwise. The price keeps 10
        // decimals, rounded half-up.
        String suffix = "local";
        if (!baseCurrency) {
            suffix = "for";
        }
        for (String str : field.split(",")) {
            String qty = str.replace("#", "qty");
            BigDecimal qtyBig = row.getBigDecimal(qty);
            if (qtyBig.compareTo(BigDecimal.ZERO) != 0) {
                String original = str.replace("#", suffix);
                String price = str.replace("#", "price");
                BigDecimal priceB = row.getBigDecimal(original).divide(qtyBig, 10, 4);
                row.set(price, priceB);
            }
        }
    }
}
