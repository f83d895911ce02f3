/*
 * Drives a voucher list used for adjustments. The data provider is swapped in when the list is
 * created. The filter panel is seeded with the accounting orgs the user may view and their book
 * types. setFilter turns the chosen filters into the query and records the selected org and book
 * type ids in the page cache under "org" and "booktype". Those cached ids are later read by the
 * ctlsetting toolbar item, which opens the gl_accedit form, and by the cfadjust and canceladjust
 * operations. After either operation the list is re-queried through the toolbar's refresh item.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.listfilter.FilterContainerValues;
import kd.fi.gl.listfilter.FilterValues;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

public class AddendumAjustList extends AbstractListPlugin {

    private static final String ENTITY_NAME = "gl_accedit";
    /**
     * Allowed suppstatus values for the next query. setFilter resets them to all three, may narrow
     * them from a suppstatus filter value, and then applies them as an "in" condition.
     */
    private String[] statues = new String[]{"a", "b", "c"};

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Swaps in the provider that adds the suppcfitem and creditlocal fields and rewrites the
        // amount and description cells of each fetched row.
        args.setListDataProvider(new AddendumAjustListDataProvider(this.getView()));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // ctlsetting opens the gl_accedit form for the org and book type held in the page cache.
        if (itemKey.equals("ctlsetting")) {
            accountSetting();
        } else if (itemKey.equals("ctlapply")) {

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String operateKey = operateInfo.getOperateKey();
        if ("cfadjust".equals(operateKey) || "canceladjust".equals(operateKey)) {
            // Both operations rely on the org and book type that setFilter or filterContainerInit
            // put in the page cache. A missing org shows a tip and returns early.
            String org = (String) this.getPageCache().get("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "AddendumAjustList_0", "fi-gl-formplugin"));
                return;
            }
            // A missing book type throws a KDBizException carrying the localized message instead
            // of showing a tip.
            String booktype = Optional.ofNullable(this.getPageCache().get("booktype"))
                    .orElseThrow(() -> new KDBizException(ResManager.loadKDString("请选择会计账簿。", "AddendumAjustList_11", "fi-gl-formplugin")));

            if ("cfadjust".equals(operateKey)) {
                // cfadjust also needs at least one account mapped in gl_accedit. The map is empty
                // both when no record exists for the pair and when its entries list no accounts.
                Map<Long, Long> map = getAccAddendMap(Long.valueOf(org), Long.valueOf(booktype));
                if (map.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先进行科目设置。", "AddendumAjustList_1", "fi-gl-formplugin"));
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("cfadjust".equals(operateKey) || "canceladjust".equals(operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                // On success, a non-empty result message is shown as an error notification and an
                // empty one gives the success tip. A failed result shows nothing here.
                String message = args.getOperationResult().getMessage();
                if (StringUtils.isNotEmpty(message)) {
                    this.getView().showErrorNotification(message);
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("成功。", "AddendumAjustList_6", "fi-gl-formplugin"));
                }
            }
            // The refresh runs whether or not the operation succeeded, so the list is re-queried
            // after either outcome.
            Toolbar toolbar = this.getView().getControl("toolbarap");
            toolbar.itemClick("refresh", "refresh");
        }
    }

    /**
     * Builds a map from account id to suppitem id out of the gl_accedit record for one org and
     * book type. Each entry's accounts all map to that entry's suppitem, and an account listed in
     * two entries keeps the later entry's suppitem. When no record exists, an immutable empty map
     * is returned.
     */
    private static Map<Long, Long> getAccAddendMap(Long org, Long booktype) {
        Map<Long, Long> map = new HashMap<>();
        QFilter orgFilter = new QFilter("org", "=", org);
        QFilter booktypeFilter = new QFilter("booktype", "=", booktype);
        // queryOne only locates the id; loadSingle then fetches the full record so its entry and
        // multi-value account collections can be walked.
        DynamicObject dyn = QueryServiceHelper.queryOne(ENTITY_NAME, "id", new QFilter[]{orgFilter, booktypeFilter});
        if (dyn == null) {
            return Collections.emptyMap();
        }
        DynamicObject accedit = BusinessDataServiceHelper.loadSingle(dyn.getLong("id"), ENTITY_NAME);
        DynamicObjectCollection entryentity = accedit.getDynamicObjectCollection("entryentity");
        for (DynamicObject obj : entryentity) {
            long suppitem = obj.getLong("suppitem_id");
            DynamicObjectCollection accounts = obj.getDynamicObjectCollection("accounts");
            for (DynamicObject account : accounts) {
                long accId = account.getLong("fbasedataid_id");
                map.put(accId, suppitem);
            }
        }
        return map;
    }

    /**
     * Opens gl_accedit as a 1000x600 modal for the cached org and book type, passing both as
     * custom params. The close callback id "accedit" is handled in closedCallBack.
     */
    private void accountSetting() {
        String org = (String) this.getPageCache().get("org");
        String booktype = (String) this.getPageCache().get("booktype");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "AddendumAjustList_0", "fi-gl-formplugin"));
            return;
        }
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(org));
        // The book type id is parsed here, so it must already be cached. It is set either by a
        // book type filter in setFilter or by filterContainerInit when only one book type exists.
        DynamicObject accedit = QueryServiceHelper.queryOne(ENTITY_NAME, "id",
                new QFilter[]{orgFilter, new QFilter("booktype", "=", Long.valueOf(Long.parseLong(booktype)))});
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(ENTITY_NAME);
        parameter.setCloseCallBack(new CloseCallBack(this, "accedit"));
        // Opens in add-new mode when no record exists for this org and book type pair, otherwise
        // edits the existing record.
        if (accedit == null) {
            parameter.setStatus(OperationStatus.ADDNEW);
        } else {
            parameter.setPkId(accedit.getLong("id"));
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.setCustomParam("org", org);
        parameter.setCustomParam("booktype", booktype);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("600px");
        css.setWidth("1000px");
        parameter.getOpenStyle().setInlineStyleCss(css);

        this.getView().showForm(parameter);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Reset first, so a narrowing from an earlier query does not carry over when this query
        // has no suppstatus filter.
        statues = new String[]{"a", "b", "c"};
        List<QFilter> baseFilters = event.getQFilters();
        QFilter mainOrgQFilter = event.getMainOrgQFilter();
        // The main org filter goes through the same loop as the user filters. Null entries are
        // skipped below.
        baseFilters.add(mainOrgQFilter);
        List<QFilter> qFilters = new ArrayList<>(baseFilters.size());
        for (QFilter qFilter : baseFilters) {
            if (qFilter != null) {
                String property = qFilter.getProperty();
                // suppstatus filters are consumed here and never passed through; only the mapped
                // set reaches the query. For example, value a gives {a, b}, so the final condition
                // is suppstatus in (a, b). Values 0 to 3 give an empty set, and any other value
                // keeps all three.
                if (property.equals("suppstatus")) {
                    String value = qFilter.getValue().toString();
                    if ("c".equals(value)) {
                        statues = new String[]{"c"};
                    } else if ("a".equals(value)) {
                        statues = new String[]{"a", "b"};
                    } else if ("b".equals(value)) {
                        statues = new String[]{"b"};
                    } else if ("0".equals(value) || "1".equals(value) || "2".equals(value) || "3".equals(value)) {
                        statues = new String[0];
                    }
                } else {
                    // A description search is redirected to the supplementary item. The original
                    // filter now matches its number and the copy, made before the property change,
                    // matches its name with the same operator and value. Positive searches are
                    // joined by or, while "not like" and "!=" are joined by and, so a negated
                    // search excludes rows matching either.
                    if (property.equals("entries.edescription")) {
                        QFilter suppsQfilter = qFilter.copy();
                        qFilter.setProperty("entries.suppcfitem.number");
                        suppsQfilter.setProperty("entries.suppcfitem.name");
                        if (!"not like".equals(qFilter.getCP()) && !"!=".equals(qFilter.getCP())) {
                            qFilter.or(suppsQfilter);
                        } else {
                            qFilter.and(suppsQfilter);
                        }
                    }
                    qFilters.add(qFilter);
                    // Only a list-valued org filter updates the cache, using its first id. Other
                    // value types stay in the query but are not cached.
                    if (property.equals("org")) {
                        if (!(qFilter.getValue() instanceof List)) {
                            continue;
                        }
                        List<Long> value = (List) qFilter.getValue();
                        if (value.size() > 0) {
                            getPageCache().put("org", String.valueOf(value.get(0)));
                        }
                    } else if (property.equals("org.name") || property.equals("org.id")) {
                        String value = String.valueOf(qFilter.getValue());
                        // Name or id filters on org must be a single "=" with a real value. Any
                        // other operator, or EMPTY, throws the single-org message, and a name not
                        // found in bos_org throws as well.
                        if (qFilter.getCP().equals("=") && !"EMPTY".equals(value)) {
                            if (property.equals("org.name")) {
                                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "id",
                                        new QFilter("name", "=", value).toArray());
                                if (dynamicObject != null) {
                                    getPageCache().put("org", dynamicObject.getString("id"));
                                } else {
                                    throw new KDBizException(ResManager.loadKDString("没有该核算组织", "AddendumAjustList_12", "fi-gl-formplugin"));
                                }
                            } else {
                                getPageCache().put("org", value);
                            }
                        } else {
                            throw new KDBizException(ResManager.loadKDString("只支持单组织查询", "AddendumAjustList_13", "fi-gl-formplugin"));
                        }
                    } else if (property.equals("booktype.name") || property.equals("booktype.id")) {
                        String value = String.valueOf(qFilter.getValue());
                        // The book type follows the same rule: a single "=" value, with names
                        // resolved through bd_accountbookstype.
                        if (qFilter.getCP().equals("=") && !"EMPTY".equals(value)) {
                            if (property.equals("booktype.name")) {
                                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                                        new QFilter("name", "=", value).toArray());
                                if (dynamicObject != null) {
                                    getPageCache().put("booktype", dynamicObject.getString("id"));
                                } else {
                                    throw new KDBizException(ResManager.loadKDString("没有该账簿类型", "AddendumAjustList_14", "fi-gl-formplugin"));
                                }
                            } else {
                                getPageCache().put("booktype", value);
                            }
                        } else {
                            throw new KDBizException(ResManager.loadKDString("只支持单账簿查询", "AddendumAjustList_15", "fi-gl-formplugin"));
                        }
                    }
                }
            }
        }
        // Fixed conditions are appended after the user filters: billstatus B or C, the computed
        // suppstatus set, and sourcetype other than c.
        qFilters.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        qFilters.add(new QFilter("suppstatus", "in", statues));
        qFilters.add(new QFilter("sourcetype", "!=", "c"));
        // Both cache keys must be set by this point, either by this loop or by
        // filterContainerInit. The book from the accounting system supplies the period bound.
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(Long.parseLong(getPageCache().get("org")),
                Long.parseLong(getPageCache().get("booktype")));
        if (book.getCashinitPeriodId() == 0) {
            // 如果启用期间=0，说明没有初始化，不能有查询结果提供调整
            qFilters.clear();
            // Clearing also drops every user filter, and 1!=1 keeps the query valid while matching
            // no rows.
            qFilters.add(QFilter.of("1!=1"));
        } else {
            // 只查询启用期间之后的数据
            qFilters.add(new QFilter("period", ">=", book.getCashinitPeriodId()));
        }
        // 更新被过滤器
        event.getQFilters().clear();
        // The event's own list is cleared and refilled, because the loop's edits were collected in
        // a separate list.
        event.getQFilters().addAll(qFilters);
    }

    /**
     * Limits the org name column to accounting orgs for which the user has view permission on
     * gl_voucher, the same rule used by the filter panel.
     */
    public void filterColumnSetFilter(SetFilterEvent args) {
        if ("org.name".equals(args.getFieldName())) {
            QFilter filter = AccSysUtil.getAcctOrgFilter("gl_voucher", false, PermissonType.VIEW);
            args.getQFilters().add(filter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Seeds the common filter columns. org.name gets the permitted orgs and a default, and
        // booktype.name gets the book types for those orgs. The loop breaks after booktype.name,
        // so orgIds resolved for org.name only reach the book type column when org.name comes
        // first.
        FilterContainerInitEvent event = args.getFilterContainerInitEvent();
        List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        // Org ids already chosen in the custom filter take priority over the column's default
        // values.
        List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), "org.id");
        while (iterator.hasNext()) {
            FilterColumn col = iterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) col;
            // 自定义过滤条件：组织和账簿类型
            if ("org.name".equals(col.getFieldName())) {
                //组织：核算组织并添加默认值
                List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("gl_voucher", false, PermissonType.VIEW);
                if (CollectionUtils.isEmpty(comboItems)) {
                    //用户没有可用的组织账簿。
                    throw new KDBizException(ResManager.loadKDString("用户没有可用的组织账簿。", "AddendumAjustList_16", "fi-gl-formplugin"));
                }
                commonFilterColumn.setComboItems(comboItems);
                if (orgIds == null || orgIds.size() == 0) {
                    List<Object> defaultOrgs = commonFilterColumn.getDefaultValues();
                    // Each default value is parsed as a long, so a default of "100" gives [100].
                    orgIds = defaultOrgs.stream().mapToLong(v -> Long.parseLong(v.toString())).boxed()
                            .collect(Collectors.toList());
                }
                // With no org, or a first id of 0, the first permitted org becomes the column
                // default and is added to orgIds for the book type lookup.
                if (orgIds.isEmpty() || orgIds.get(0) == 0) {
                    commonFilterColumn.setDefaultValue(String.valueOf(comboItems.get(0).getValue()));
                    orgIds.add(Long.parseLong(comboItems.get(0).getValue()));
                }
            } else if ("booktype.name".equals(col.getFieldName())) {
                //账簿类型并设置默认值和过滤数据
                List<ComboItem> comboItems;
                // Book type choices follow the resolved orgs. Without any orgs, the column keeps
                // its preset items.
                if (orgIds != null && !orgIds.isEmpty()) {
                    comboItems = AccSysUtil.getBookTypeCombo(orgIds);
                    commonFilterColumn.setComboItems(comboItems);
                } else {
                    comboItems = commonFilterColumn.getComboItems();
                }
                // The first item becomes the default, and the default is null when there are no
                // items.
                String defBookType = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
                List<String> values = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
                //设置默认值
                commonFilterColumn.setDefaultValue(defBookType);
                // 设置完过滤条件后，如果总账簿类型超过1个，才显示
                int bookTypeCount = AccSysUtil.getAllBookTypeCount();
                // With at most one book type in total the column is removed, so setFilter never
                // receives a booktype filter. When exactly one exists, its id is cached here so
                // later reads of "booktype" still succeed.
                if (bookTypeCount <= 1) {
                    if (bookTypeCount == 1 && StringUtils.isNotBlank(defBookType)) {
                        getPageCache().put("booktype", defBookType);
                    }
                    iterator.remove();
                }
                break;
            }
        }
        args.setFilterContainerInitEvent(event);

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Before searching, a selected book type that is no longer offered for the chosen orgs is
        // replaced in place by the first allowed one, or by an empty string if there is none.
        // After that, decimal column totals are switched off when any org filter holds more than
        // one value.
        Map<String, List<Map<String, List<Object>>>> filValues = args.getFilterValues();
        //先判断当前用户是否还拥有字段中的值权限
        List<Map<String, List<Object>>> customFils = filValues.get("customfilter");
        if (customFils == null || customFils.size() == 0) {
            //自定义过滤条件没有，根本不存在此问题
        } else {
            boolean isClear = true;
            // The book type is only checked when at least one org is chosen.
            List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), "org.id");
            if (orgIds != null && orgIds.size() >= 1) {
                List<ComboItem> comboItems = AccSysUtil.getBookTypeCombo(orgIds);
                for (Map<String, List<Object>> map : customFils) {
                    String fieldName = (String) map.get("FieldName").get(0);
                    List<Object> val = map.get("Value");
                    if ("booktype.id".equals(fieldName)) {
                        // An empty selection stops the scan and nothing is replaced.
                        if (val.isEmpty() || "".equals(val.get(0))) {
                            //未选中账簿
                            break;
                        }
                        for (ComboItem ci : comboItems) {
                            if (ci.getValue().equals(val.get(0).toString())) {
                                //仍在可选范围之内
                                isClear = false;
                                break;
                            }
                        }

                        if (isClear) {
                            // The value list is edited in place, so the search proceeds with the
                            // replaced book type.
                            val.clear();
                            if (comboItems.size() > 0) {
                                val.add(comboItems.get(0).getValue());
                            } else {
                                val.add("");
                            }
                        }
                    }
                }
            }
        }

        FilterContainerValues filterContainerValues = new FilterContainerValues(args.getFilterValues());
        List<FilterValues> customFilterValuesList = filterContainerValues.getCustomFilterValuesList();
        for (FilterValues filterValues : customFilterValuesList) {
            // Multiple org values in either the custom or the scheme filters turn summaries off.
            // One match per list is enough, hence the break.
            if (filterValues.getFieldName().startsWith("org")) {
                if (!filterValues.isValueSingle()) {
                    clearSummryColumn();
                    break;
                }
            }
        }

        List<FilterValues> schemeFilterValuesList = filterContainerValues.getSchemeFilterValuesList();
        for (FilterValues filterValues : schemeFilterValuesList) {
            if (filterValues.getFieldName().startsWith("org")) {
                if (!filterValues.isValueSingle()) {
                    clearSummryColumn();
                    break;
                }
            }
        }
    }

    /**
     * Sets summary to 0 on every shown decimal column of billlistap.
     */
    private void clearSummryColumn() {
        List<IListColumn> listColumns = this.getVoucherList().getShowListColumns();
        for (IListColumn column : listColumns) {
            if (column instanceof DecimalListColumn) {
                ((DecimalListColumn) column).setSummary(0);
            }
        }
    }

    private BillList getVoucherList() {
        return (BillList) this.getControl("billlistap");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Org lookups are limited to accounting orgs the user may view. Book type lookups are
        // limited to the book types of the orgs currently chosen in the custom filter.
        if (fieldName.startsWith("org.")) {
            // 增加核算组织默认权限
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
            args.addCustomQFilter(new QFilter("id", "in", pkSet));
        } else if (fieldName.startsWith("booktype")) {
            List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), "org.id");
            List<Long> bookTypeIdList = AccSysUtil.getBookTypeIdList(orgIds);
            args.addCustomQFilter(new QFilter("id", "in", bookTypeIdList));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("accedit".equals(actionId)) {
            // The success tip appears only when the account-setting form returned data. Closing it
            // without returning data shows nothing.
            if (event.getReturnData() != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("成功。", "AddendumAjustList_6", "fi-gl-formplugin"));
            }
        }
    }
}
