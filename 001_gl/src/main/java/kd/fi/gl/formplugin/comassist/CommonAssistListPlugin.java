/*
 * Adjusts a general ledger list so that its filter panel, columns and data provider follow the
 * common dimensions ("comassist" fields) of the account table behind the selected orgs and book
 * types. getCommonAssistTable finds the orgs and book types to use. It takes filter values first,
 * then permitted values once a filter has been set, then defaults. It queries the matching account
 * books and keeps the account table with the most common dimensions. Filter setup, column creation
 * and column visibility all read that table. setFilter stores FIRST_COMING as "false" in the page
 * cache, which changes how empty filters fall back afterwards. A search is rejected when the
 * selected account tables differ in their common dimensions.
 */
package kd.fi.gl.formplugin.comassist;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.enums.ControlVisible;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 公共维度列表插件
 *
 */
public class CommonAssistListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(CommonAssistListPlugin.class);
    private static final String FIRST_COMING = "firstComing";
    /**
     * Entity type with the common-dimension fields merged in, built lazily once per plugin
     * instance.
     */
    private MainEntityType newBillEntityType;

    private MainEntityType getNewBillEntityType() {
        if (newBillEntityType == null) {
            // The metadata type is loaded first and then replaced by the modified copy when a
            // common assist table exists; with no table the plain metadata type is kept.
            newBillEntityType = MetadataServiceHelper.getDataEntityType(getBillEntity());
            getCommonAssistTable().ifPresent(commonAssistTable ->
                    newBillEntityType = (MainEntityType) ComAssistTableService.modifyEntityType(commonAssistTable, newBillEntityType));
        }
        return newBillEntityType;
    }

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        // The filter container gets the modified entity type at init so that comassist fields can
        // be filtered on.
        filterContainer.addFilterContainerInitListener(evt -> filterContainer.setEntityType(getNewBillEntityType()));
        filterContainer.addSwitchModeListener(
                evt -> getCommonAssistTable().ifPresent(
                        commonAssistTable -> filterContainer.getItems().stream()
                                .filter(FilterGridView.class::isInstance).map(FilterGridView.class::cast)
                                .forEach(filterGrid -> {
                                    List<FilterColumn> filterColumns = filterGrid.getFilterColumns();
                                    // Existing comassist columns are removed before the current
                                    // table's columns are added, so repeated mode switches do not
                                    // duplicate them.
                                    filterColumns.removeIf(filterColumn -> filterColumn.getFieldName().contains("comassist"));
                                    filterColumns.addAll(ComAssistTableService.getCommonFilterColumns(commonAssistTable, (ListView) getView()));
                                }))
        );
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Optional<ComAssistTable> commonAssistTable = getCommonAssistTable();
        if (e.getSource() instanceof BillList) {
            ((BillList) e.getSource()).getShowListColumns()
                    .forEach(column -> {
                        String columnKey = column.getListFieldKey();
                        if (columnKey.contains("comassist")) {
                            // The key prefix before the first dot names the dimension, e.g.
                            // "comassist3.name" checks "comassist3"; the column is shown only if
                            // the resolved table has that dimension.
                            int visible = commonAssistTable.isPresent() && commonAssistTable.get().getCommonAssist(columnKey.split("\\.")[0]).isPresent() ? ControlVisible.show.value : ControlVisible.hide.value;
                            Optional<Map<String, Object>> userConfigColumnSettings = Optional.ofNullable(column.getUserConfigColumnSettings());
                            if (visible == ControlVisible.show.value) {
                                // putIfAbsent keeps a user's own visibility setting for dimensions
                                // that exist, while put below forces missing dimensions hidden
                                // whatever the user configured.
                                userConfigColumnSettings.ifPresent(config -> config.putIfAbsent("visible", ControlVisible.show.value));
                            } else {
                                userConfigColumnSettings.ifPresent(config -> config.put("visible", ControlVisible.hide.value));
                            }
                        }
                    });
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The common-assist provider is installed only when no provider has been set already.
        if (args.getListDataProvider() == null) {
            args.setListDataProvider(new ComAssistListDataProvider(getView()));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        getCommonAssistTable().ifPresent(commonAssistTable -> args.getFilterContainerInitEvent().getCommonFilterColumns()
                .addAll(ComAssistTableService.getCommonFilterColumns(commonAssistTable, (ListView) getView())));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        if (DebugTrace.enable()) {
            logger.info("CommonAssistListPlugin beforeCreateListColumns args : " + args.getListColumns().toString());
        }
        // When no table was resolved, null is passed and modifyListColumn decides how to handle
        // it.
        ComAssistTableService.modifyListColumn(getCommonAssistTable().orElse(null), args.getListColumns());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Once a filter has been applied, getOrgID and getBookTypeID fall back to all permitted
        // orgs and book types instead of defaults, and getDefaultBookTypeID stops computing a new
        // default.
        getPageCache().put(FIRST_COMING, "false");
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        //校验通用核算维度
        List<Long> orgIds = CommonAssistUtil.getCustomFilter(this.getView(), getOrgKey(), "bos_org");
        List<Long> bookTypeIds = CommonAssistUtil.getCustomFilter(this.getView(), getBookTypeKey(), "bd_accountbookstype");
        // Collects the account tables of books that match the selected orgs and book types for
        // this list's entity.
        Set<Long> accountTableIdSet = CommonAssistUtil.getAccountTableIds(orgIds, bookTypeIds, ((ListView) getView()).getListModel().getEntityId());
        //判断是否科目表的公共维度一致
        if (!CommonAssistUtil.isSameComAssistByTable(accountTableIdSet)) {
            // Throwing stops the search, so the list is not queried with mixed dimension layouts.
            throw new KDBizException(ResManager.loadKDString("所选组织及账簿对应科目表的公共维度不一致，请重新筛选。",
                    "TransPLProgramsList_2", "fi-gl-formplugin", new Object[0]));
        }
    }

    /**
     * 取所选组织及账簿类型对应科目表中公共维度最多的公共维度表，结果按线程缓存
     *
     * @return 公共维度表
     */
    protected Optional<ComAssistTable> getCommonAssistTable() {
        // The cache key uses the runtime class name, so subclasses cache separately, and later
        // calls on the same thread reuse the first result.
        return ThreadCache.get(this.getClass().getName() + ".getCommonAssistTable", () -> {
            List<Long> orgIdList = getOrgID();
            List<Long> bookTypeIdList = getBookTypeID(orgIdList);
            // Starting at -1 lets a table with zero common dimensions still be chosen; the strict
            // > keeps the first table on ties, and the HashSet iteration order decides which one
            // is first.
            int maxComAssistCount = -1;
            Optional<ComAssistTable> maxComAssistTable = Optional.empty();
            List<QFilter> accountBookFilterList = new ArrayList<>(8);
            accountBookFilterList.add(new QFilter("org", "in", orgIdList));
            accountBookFilterList.add(new QFilter("bookstype", "in", bookTypeIdList));
            Set<Long> accountTableIdList = new HashSet<>(8);
            DynamicObjectCollection accountBookDyns = QueryServiceHelper.query("gl_accountbook", "accounttable.id", accountBookFilterList.toArray(new QFilter[0]));
            // The set collapses books that share an account table.
            accountBookDyns.forEach(accountBookDyn -> accountTableIdList.add(accountBookDyn.getLong("accounttable.id")));
            for (Long accountTableId : accountTableIdList) {
                ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
                // Tables for which ComAssistTable.get returns null are skipped; if every table is
                // skipped, the result stays empty.
                if (Objects.nonNull(comAssistTable) && comAssistTable.getCommonAssists().size() > maxComAssistCount) {
                    maxComAssistCount = comAssistTable.getCommonAssists().size();
                    maxComAssistTable = Optional.of(comAssistTable);
                }
            }
            if (DebugTrace.enable()) {
                logger.info("CommonAssistListPlugin getCommonAssistTable orgIdList : " + orgIdList.toString() + " ,bookTypeIdList : " + bookTypeIdList.toString());
            }
            return maxComAssistTable;
        }, true);
    }

    protected String getBillEntity() {
        return ((ListView) this.getView()).getListModel().getEntityId();
    }

    public String getOrgKey() {
        return FieldConfig.getOrgAndBookTypeFieldKey(this.getBillEntity()).item1;
    }

    public String getBookTypeKey() {
        return FieldConfig.getOrgAndBookTypeFieldKey(this.getBillEntity()).item2;
    }

    /**
     * 获得默认组织ID
     *
     * @return 默认组织ID，无则为0
     */
    protected Long getDefaultOrgID() {
        // A missing "initorg" parses as 0 and triggers the lookup; if no default org is found, "0"
        // is stored, so the lookup runs again on the next call.
        long defaultOrg = Long.parseLong(Optional.ofNullable(getPageCache().get("initorg")).orElse("0"));
        if (defaultOrg == 0L) {
            // Candidates are the accounting orgs the user may view for this entity.
            List<Long> orgList = AccSysUtil.getAcctOrgComboItem(this.getBillEntity(), false, PermissonType.VIEW).stream().map(item -> Long.parseLong(item.getValue())).collect(Collectors.toList());
            defaultOrg = Optional.ofNullable(GlFormUtil.getDefaultAcctOrg(orgList)).orElse(0L);
            getPageCache().put("initorg", String.valueOf(defaultOrg));
        }
        return defaultOrg;
    }

    /**
     * 获得默认账簿类型ID
     *
     * @return 默认账簿类型ID，无则为0
     */
    protected Long getDefaultBookTypeID() {
        // Despite its name, defaultOrg holds a book type id, cached under "initbt".
        long defaultOrg = Long.parseLong(Optional.ofNullable(getPageCache().get("initbt")).orElse("0"));
        // After a filter has been set, no new default is computed and the cached value or 0 is
        // returned.
        if (getPageCache().get(FIRST_COMING) == null && defaultOrg == 0L) {
            // Takes the first book type offered for the default org, or 0 if there is none.
            defaultOrg = AccSysUtil.getBookTypeComboByOrg(getDefaultOrgID()).stream()
                    .mapToLong(item -> Long.parseLong(item.getValue())).findFirst().orElse(0L);
            getPageCache().put("initbt", String.valueOf(defaultOrg));
        }
        return defaultOrg;
    }

    /**
     * 优先取筛选面板中的组织；为空时，已设置过筛选则取有权限的组织，否则取默认组织
     *
     * @return List<Long>
     */
    protected List<Long> getOrgID() {
        List<Long> filterValues = CommonAssistUtil.getOrgCommonFilterColumnValues(this.getView(), getOrgKey());
        // The raw filter values are cached under "alluseorg" before any fallback, so an empty
        // selection is stored as an empty list.
        getView().getPageCache().put("alluseorg", JSONObject.toJSONString(filterValues));
        // Example: with an empty org filter on the first visit, the result is [default org],
        // possibly [0]; after setFilter has run, it is every org the user may view.
        if (CollectionUtils.isEmpty(filterValues) && "false".equals(this.getPageCache().get(FIRST_COMING))) {
            filterValues = AccSysUtil.getAcctOrgPkList(getBillEntity(), Boolean.FALSE, PermissonType.VIEW);
        }
        return CollectionUtils.isEmpty(filterValues) ? Collections.singletonList(getDefaultOrgID()) : filterValues;
    }

    /**
     * 优先取筛选面板中的账簿类型；为空时，已设置过筛选则取有权限的账簿类型，否则取默认账簿类型
     *
     * @return List<Long>
     */
    protected List<Long> getBookTypeID(List<Long> orgIdList) {
        // The voucher reference list always uses the main book type and ignores the filter.
        if ("gl_voucher_ref".equals(getBillEntity())) {
            return Collections.singletonList(AccSysUtil.getMainBookTypeId());
        }
        List<Long> filterValues = CommonAssistUtil.getBookTypeCommonFilterColumnValues(this.getView(), getBookTypeKey());
        if (CollectionUtils.isEmpty(filterValues) && "false".equals(this.getPageCache().get(FIRST_COMING))) {
            // The fallback is the book types the user is permitted to use for the resolved orgs.
            filterValues = AccSysUtil.getBookTypeDataPermission(orgIdList);
        }
        return CollectionUtils.isEmpty(filterValues) ? Collections.singletonList(getDefaultBookTypeID()) : filterValues;
    }

    /**
     * 导出查询后加载公共维度的引用数据
     *
     * @param e 导出查询后事件
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        // Reference data is loaded only when common assist is enabled; otherwise exported rows are
        // left as queried.
        if (CommonAssistUtil.isCommonAssistEnabled()) {
            CommonAssistUtil.loadReference(Arrays.asList(e.getQueryValues()));
        }
    }

}
