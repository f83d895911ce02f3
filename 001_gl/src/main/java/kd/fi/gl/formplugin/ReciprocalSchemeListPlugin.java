/*
 * Drives the list of reciprocal reconciliation schemes (the form id is gl_reciprocal_scheme). It
 * blocks opening without a license, sets default filter values for the using organization and the
 * account table, and passes the chosen organization and table to new scheme bills. It shows or
 * hides the assign button depending on whether the searched organization has a business-unit
 * account book. The page cache ties these steps together: the "org" key holds the current
 * organization, and one key per organization holds the account table options.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.ControlFilterUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 往来对账规则list
 *
 */
public class ReciprocalSchemeListPlugin extends AbstractListPlugin implements ClickListener {
    /**
     * Page cache key for the current organization, reused as the custom parameter name handed to a
     * new bill.
     */
    private static final String ORG = "org";


    /**
     * Opening goes ahead only when the current user holds the license for this app and business
     * object; otherwise it is cancelled with a message and super is never called.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("83bfebc8000017ac", "gl_reciprocal_scheme", RequestContext.get().getUserId());

        if (!result.getHasLicense()) {
            String msg = ResManager.loadKDString("没有财务+供应链+制造分组中总账应用许可，请联系管理员", "ReciprocalSchemeListPlugin_0", "fi-gl-formplugin");
            // The general message is swapped for the alternate text only when the mode type is 3
            // and the product version is "1.0", "2.0" or "3.0".
            if (LicenseServiceHelper.getModeType() == 3) {
                String version = LicenseServiceHelper.getProductVersion();
                switch (version) {
                    case "1.0":
                    case "2.0":
                    case "3.0":
                        msg = ResManager.loadKDString("没有财务会计专业分组许可，请联系管理员", "ReciprocalSchemeListPlugin_99", "fi-gl-formplugin");
                        break;
                    default:
                        break;
                }
            }
            e.setCancel(true);
            e.setCancelMessage(msg);
        } else {
            super.preOpenForm(e);
        }
    }

    /**
     * The orgId local is shared across loop iterations, so the account table column uses whatever
     * the useorg.id column set when it came earlier; if not, it falls back to the "org" page cache
     * entry.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {


        // Null when the list's custom filter holds no organization, and only then is a default
        // chosen below.
        Long orgId = GLUtil.getCustomFilterId(this.getView(), "useorg.id");
        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
        Iterator<FilterColumn> iterator = listFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "useorg.id":

                    List<ComboItem> comboItems = commFilter.getComboItems();

                    // Defaults are set only when the column has options, so an empty organization
                    // list leaves both the filter and the cache untouched.
                    if (comboItems != null && !comboItems.isEmpty()) {
                        //获取登录默认组织
                        long bussOrg = ((RequestContext) RequestContext.get()).getOrgId();

                        //会计核算点过滤器默认值
                        if (orgId == null) {
                            // The login organization is preferred if it is one of the options,
                            // otherwise the first option wins; e.g. options 100 and 200 with login
                            // org 200 give 200, and login org 300 gives 100.
                            int matchCount = 0;
                            for (ComboItem comboItem : comboItems) {
                                long orgid = Long.parseLong(comboItem.getValue());
                                if (orgid == bussOrg) {
                                    matchCount++;
                                    orgId = Long.parseLong(comboItem.getValue());
                                    break;
                                }
                            }

                            if (matchCount == 0) {
                                orgId = Long.valueOf(comboItems.get(0).getValue());
                            }
                            commFilter.setDefaultValue(orgId + "");
                            // Cached so that beforeShowBill and the account table column can find
                            // the organization without reading the filter again.
                            this.getPageCache().put("org", orgId + "");
                        }

                    }

                    break;

                case "accounttable.number"://科目表过滤器
                    /**
                     * 查值策略
                     * 1以此从自定义过滤器、缓存中查找指定组织id
                     * 2通过组织id查找所有上级组织
                     * 3通过组织id查所有科目表id及名称
                     * 4设置科目表下拉数据源
                     * 5通过自定义过滤查找指定科目表
                     * 6查不到时取科目表下拉项第1行
                     */
                    String deforgId = this.getPageCache().get("org");
                    // A value from the custom filter takes priority over the cached default.
                    String selectedOrg = orgId == null ? deforgId : String.valueOf(orgId);
                    if (StringUtils.isNotEmpty(selectedOrg)) {
                        Tuple<List<String>, List<ComboItem>> tupleComboItems = getAccountTableComboItems(Long.parseLong(selectedOrg));
                        // With no tables for the organization, the column keeps its existing
                        // options and no default.
                        if (tupleComboItems == null || tupleComboItems.item2.isEmpty()) {
                            break;
                        }
                        CommonFilterColumn tableColumn = (CommonFilterColumn) filterColumn;
                        tableColumn.setComboItems(tupleComboItems.item2);

                        //根据过滤器是否已选择科目表设置默认值
                        ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
                        // A table already chosen in the list filter stays the default only if it
                        // is still among this organization's tables.
                        if (Objects.nonNull(controlFilters) && Objects.nonNull(controlFilters.getFilters().get("accounttable.id"))) {
                            List<Object> value = controlFilters.getFilters().get("accounttable.id").getValue();
                            if (Objects.nonNull(value) && value.size() > 0 && tupleComboItems.item1.contains((String) value.get(0))) {
                                //默认值为已过滤字段
                                commFilter.setDefaultValue((String) value.get(0));
                                break;
                            }
                        }

                        //默认值为下拉选项第1行
                        commFilter.setDefaultValue(tupleComboItems.item2.get(0).getValue());
                    }

                    break;
                default:
            }

        }
    }

    /**
     * 通过组织查找所有科目表Id和名称
     *
     * @param orgId 组织Id
     * @return item1-科目表Id合集，item2-科目表下拉项合集
     */
    private Tuple<List<String>, List<ComboItem>> getAccountTableComboItems(long orgId) {
        // Results are cached per organization, so the superior-organization lookup and the
        // bd_accounttable query run once per organization per page. Tables come from the
        // organization and all its superiors, and item1 holds the ids in the same order as the
        // combo items in item2. Returns null when there are no superior ids or no table rows.
        String value = null;
        Tuple<List<String>, List<ComboItem>> tupleResult = null;
        IPageCache cache = this.getPageCache();
        value = cache.get(getTableComboItemKey(orgId));
        if (value == null) {
            List<Long> orgIds = GLUtil.getAllSuperiorOrgIdsOrderByLevel(orgId);
            if (!orgIds.isEmpty()) {
                try (DataSet tableSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable",
                        "id,name", new QFilter("org", "in", orgIds).toArray(), null)) {
                    while (tableSet.hasNext()) {
                        Row row = tableSet.next();
                        String acctTableIdStr = String.valueOf(row.getLong("id"));
                        ComboItem comboItem = new ComboItem(new LocaleString(row.getString("name")), acctTableIdStr);
                        // The tuple is built on the first row, so a query with no rows leaves the
                        // result null.
                        if (tupleResult == null) {
                            List<String> acctTableIds = new ArrayList<>(16);
                            acctTableIds.add(acctTableIdStr);
                            List<ComboItem> acctTableValues = new ArrayList<>(16);
                            acctTableValues.add(comboItem);
                            tupleResult = Tuple.create(acctTableIds, acctTableValues);
                        } else {
                            tupleResult.item1.add(acctTableIdStr);
                            tupleResult.item2.add(comboItem);
                        }
                    }
                }
            }
            // Stored as Base64 so it fits the string-only page cache; a cache hit is deserialized
            // below instead of querying again.
            cache.put(getTableComboItemKey(orgId), SerializationUtils.serializeToBase64(tupleResult));
        } else {
            tupleResult = SerializationUtils.deSerializeFromBase64(value);
        }
        return tupleResult;
    }

    /**
     * One key per organization, e.g. organization 42 gives "TableComboItem+42".
     */
    private static String getTableComboItemKey(long orgId) {
        return String.format("TableComboItem+%d", orgId);
    }

    /**
     * Runs only for new bills, which open modally with the organization and account table the user
     * is working in.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        if (BillOperationStatus.ADDNEW == (e.getParameter()).getBillStatus()) {
            BillShowParameter showParam = (BillShowParameter) e.getParameter();
            showParam.getOpenStyle().setShowType(ShowType.Modal);
            FilterContainer filterContainer = this.getControl("filtercontainerap");
            Map<String, Object> selectedValues = filterContainer.getSelectedValues();


            // Organization order: the page cache, then the filter's initial default if it is
            // non-null and non-zero, then the accounting organizations the user can view.
            String orgid = this.getPageCache().get(ORG);//当前业务组织id
            if (orgid == null) {
                Long defOrgId = GLUtil.getFilterInitDefOrgId(this.getPageCache(), "gl_reciprocal_scheme");
                if (defOrgId != null && !defOrgId.equals(0l)) {
                    orgid = defOrgId + "";
                } else {
                    // With no viewable accounting organization there is nothing to default to, so
                    // creation is refused.
                    List<Long> orgList = AccSysUtil.getAcctOrgPkList("gl_reciprocal_scheme", Boolean.TRUE, PermissonType.VIEW);
                    if (orgList == null || orgList.isEmpty()) {
                        throw new KDBizException(ResManager.loadKDString("请选择核算组织", "ReciprocalSchemeListPlugin_1", "fi-gl-formplugin"));
                    }
                    Long orgId = RequestContext.get().getOrgId();
                    // The login organization is used if the user may view it, otherwise the first
                    // organization in the list.
                    if (orgList.contains(orgId)) {
                        orgid = orgId + "";
                    } else {
                        orgid = orgList.get(0) + "";
                    }
                }
            }
            // The filter's current selection wins; the custom filter value is the fallback, and
            // creation fails if both are null.
            Object tableId = selectedValues.get("accounttable.id");
            if (tableId == null) {
                tableId = ControlFilterUtil.getCustomFilterId("accounttable.id", (FilterContainer) this.getControl("filtercontainerap"));
            }
            if (tableId == null) {
                throw new KDBizException(ResManager.loadKDString("请选择科目表。", "ReciprocalSchemeListPlugin_2", "fi-gl-formplugin"));
            }
            showParam.setCustomParam("accounttable", tableId);
            showParam.setCustomParam(ORG, orgid);
        }

    }

    /**
     * After each search the organization is recorded for later new bills and the "tblassign"
     * control is shown or hidden for it.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Concatenation turns a null filter value into the text "null", which is why that text is
        // checked rather than null.
        String orgid = args.getFilterValue("useorg.id") + "";
        if (orgid != null && !"null".equals(orgid)) {
            this.getPageCache().put(ORG, orgid + "");
            // The assign control is hidden when the organization has a business-unit account book,
            // and shown otherwise.
            this.getView().setVisible(!isEntityOrg(Long.parseLong(orgid)), new String[]{"tblassign"});
        }
    }

    /**
     * True as soon as any gl_accountbook row for the organization has isbizunit set; false when
     * there are no rows or none is set.
     */
    private static boolean isEntityOrg(long orgid) {
        DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook", "isbizunit", new QFilter[]{new QFilter("org", "=", orgid)});
        for (DynamicObject dyn : dyns) {
            if (dyn.getBoolean("isbizunit")) {
                return true;
            }

        }
        return false;
    }
}
