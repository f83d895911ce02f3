/*
 * Lists main-book vouchers alongside their related vouchers in one chosen management book, with
 * the link between them held in gl_voucher_relation. setFilter runs first: it reads the filters,
 * stores one organization and one management book type in the page cache, and rewrites the query.
 * It narrows the list to the main book type and can join the relation table so that only converted
 * or only unconverted vouchers appear. The other methods read those cached ids to find the main
 * book and management book that the hyperlinks, the sync operations and the log view work on. A
 * hyperlink click stores the clicked column key in the page cache before beforeShowBill reads it.
 */
package kd.fi.gl.formplugin.voucherref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

public class VoucherRefList extends ManageBookVoucherList {

    private static final String REFBILLNO = "refbillno";
    private static final String BILLNO = "billno";
    /**
     * Page cache key for the column key of the last clicked hyperlink; billListHyperLinkClick
     * writes it and beforeShowBill reads it.
     */
    private static final String CACHE_LINK_FIELD = "cache_link_field";
    private static final String REFTYPE = "reftype";
    private static final String REFINFO = "refinfo";
    private static final String GRIDVIEW = "gridview";
    private static final String BILLLISTAP = "billlistap";
    private static final String ACCOUNT_TYPE = "accounttype";
    /**
     * Page cache key for the main book type id, which getMainBookTypeId fills on its first
     * successful lookup.
     */
    private static final String CACHE_KEY_MAIN_BOOK_TYPE_ID = "CacheKey_MainBookTypeId";
    private static final String SYNCBOOKVOUCHER = "syncbookvoucher";
    private static final String SYNCNUMVOUCHER = "syncnumvoucher";
    private static final String SYNCNUMVOUCHERLOG = "syncnumvoucherlog";

    /**
     * 缓存查询条件中的组织，目前方案是只要查询组织一个，当前账簿类型也只要查询一个
     * @param orgId 组织ID
     */
    private void cacheOrgId(String orgId) {
        getPageCache().put("CacheKey_OrgId", orgId);
    }

    /**
     * Returns 0 when nothing has been cached yet, for example before setFilter has found exactly
     * one organization in the filters.
     */
    private long getCacheOrgId() {
        String cacheOrgId = getPageCache().get("CacheKey_OrgId");
        return StringUtils.isBlank(cacheOrgId) ? 0L : Long.parseLong(cacheOrgId);
    }

    /**
     * 缓存查询条件中的账簿类型，目前方案是只要查询组织一个，当前账簿类型也只要查询一个
     * @param bookTypeId 账簿类型ID
     */
    private void cacheBookTypeId(String bookTypeId) {
        getPageCache().put("CacheKey_ManageBookTypeId", bookTypeId);
    }

    /**
     * Returns 0 when no single management book type has been cached from the filters;
     * getManageBookTypeId then falls back to the custom filter.
     */
    private long getCacheBookTypeId() {
        String cacheManageBookTypeId = getPageCache().get("CacheKey_ManageBookTypeId");
        return StringUtils.isBlank(cacheManageBookTypeId) ? 0L : Long.parseLong(cacheManageBookTypeId);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String hyperLinkFieldKey = getHyperLinkFieldKey();
        // Both voucher-number columns open the standard voucher form; other hyperlink columns keep
        // the form chosen by the base class.
        if (REFBILLNO.equals(hyperLinkFieldKey) || BILLNO.equals(hyperLinkFieldKey)) {
            e.getParameter().setFormId("gl_voucher");
            // 超链接到关联的目标凭证
            if (REFBILLNO.equals(hyperLinkFieldKey)) {
                // A click on the reference number cancels opening the clicked row and opens the
                // related target voucher instead. When no relation row exists, the id is 0 and
                // nothing opens.
                e.setCancel(true);
                long refVoucherId = getRefVoucherId(e.getParameter().getPkId());
                if (refVoucherId != 0) {
                    VoucherUtil.hyperVoucher(getOrgId(), refVoucherId, getView());
                }
            }
        }
    }

    /**
     * Looks up the relation row whose destination is this org's management book and whose source
     * is the clicked voucher, and returns its destvoucherid, or 0 when there is no such row.
     */
    private long getRefVoucherId(Object voucherId) {
        Long manageBookId = getManageBookId();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("destbook", "=", manageBookId);
        qfBuilder.add("srcvoucherid", "=", voucherId);
        DynamicObject relation = BusinessDataServiceHelper.loadSingleFromCache("gl_voucher_relation", "destvoucherid",
                qfBuilder.toArray());
        return relation == null ? 0 : relation.getLong("destvoucherid");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Stored here because beforeShowBill does not receive the clicked column and reads it from
        // the page cache afterwards.
        putHyperLinkFieldKey(args.getFieldName());
    }

    private void putHyperLinkFieldKey(String key) {
        getPageCache().put(CACHE_LINK_FIELD, key);
    }

    private String getHyperLinkFieldKey() {
        return getPageCache().get(CACHE_LINK_FIELD);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // 尝试先缓存一下需要使用到的组织和当前账簿类型的ID
        tryCacheOrgAndBookTypeIdFromFilter(e.getMergeQFilters());

        // Each filter whose property matches booktype.* is replaced by the lambda's result: its
        // first nested filter, or null when it has no nests. This happens because the user's book
        // type choice names the management book, and the list itself is restricted to the main
        // book type below.
        QFilterBuilder newQFilterBuilder = QFilterBuilder.modifyFilters(qFilters, true, f -> {
            List<QFilter.QFilterNest> nestFilters = f.getNests(true);
            if (nestFilters.isEmpty()) {
                return null;
            }
            return nestFilters.get(0).getFilter();
        }, new QFilterBuilder.RegexFilterNameMatcher("booktype.*"));
        qFilters.clear();
        qFilters.addAll(newQFilterBuilder.getFilters());
        Iterator<QFilter> iterator = qFilters.iterator();
        /*
         * 移除用户设置的引出类型过滤条件，据此判断是否已转目标账簿
         */
        boolean haveConvertResultFilter = false;
        boolean convertResult = true;
        // Only the first reftype filter is taken and removed, because reftype is not a voucher
        // field. A value of "1" means converted, and any other value means not converted.
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            String property = qFilter.getProperty();
            if (REFTYPE.equals(property)) {
                haveConvertResultFilter = true;
                convertResult = "1".equals(qFilter.getValue());
                iterator.remove();
                break;
            }
        }
        // Rows always come from the main book type. If getMainBookTypeId finds no main book type,
        // it returns 0 and this filter matches no book type.
        qFilters.add(new QFilter("booktype.id", "=", getMainBookTypeId()));
        if (haveConvertResultFilter) {
            // For example, reftype = "1" gives an inner join, so only vouchers with a relation row
            // to the management book remain. Any other value gives a left join plus notExists, so
            // only vouchers without such a row remain.
            qFilters.add(getJoinFilter(convertResult));
            if (!convertResult) {
                qFilters.add(QFilter.notExists("gl_voucher_relation.id"));
            }
        }
        ((VoucherRefListDataProvider) ((BillList) e.getSource()).getListModel().getProvider()).setManageBookTypeId(getManageBookTypeId());
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        List<Control> items = billList.getItems();
        // Walks billlistap to the gridview and its refinfo column group, then renames that group
        // to the management book type name followed by the localized word for voucher.
        for (Control item : items) {
            if (GRIDVIEW.equals(item.getKey())) {
                ListGridView listGridView = (ListGridView) item;
                List<Control> listItems = listGridView.getItems();
                for (Control listItem : listItems) {
                    if (REFINFO.equals(listItem.getKey())) {
                        ListColumnGroup listColumnGroup = (ListColumnGroup) listItem;
                        long manageBookTypeId = getManageBookTypeId();
                        // With no management book type, or an id not found in bd_accountbookstype,
                        // the column group keeps its existing name.
                        if (manageBookTypeId == 0L) {
                            return;
                        }
                        DynamicObject bookTypeDynObj = BusinessDataServiceHelper.loadSingleFromCache(
                                "bd_accountbookstype", "name",
                                new QFilter("id", "=", manageBookTypeId).toArray());
                        if (bookTypeDynObj == null) {
                            return;
                        }
                        String name = bookTypeDynObj.getString("name");
                        listColumnGroup.setName(new LocaleString(String.format("%1$s%2$s", name, ResManager.loadKDString("凭证", "VoucherRefList_0", "fi-gl-formplugin", new Object[0]))));
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Null filters are dropped before collectFilterInfos visits the rest.
     */
    private void tryCacheOrgAndBookTypeIdFromFilter(List<QFilter> filters) {
        filters = filters.stream().filter(Objects::nonNull).collect(Collectors.toList());
        List<QFilter> filters4Org = new ArrayList<>(2);
        List<QFilter> filters4BookType = new ArrayList<>(2);
        QFilterBuilder.collectFilterInfos(true, filters, (qFilter, index) -> {
            String property = qFilter.getProperty();
            List<QFilter> collector2Use;
            // Properties starting with org or booktype are rebased onto the base data itself. For
            // example, org.number becomes number and booktype.id becomes id, while a bare org
            // becomes id. The operator and value are kept.
            if (property.startsWith("org")) {
                // 收集组织的过滤条件
                collector2Use = filters4Org;
            } else if (property.startsWith("booktype")) {
                // 收集账簿类型的过滤条件
                collector2Use = filters4BookType;
            } else {
                collector2Use = null;
            }
            if (collector2Use != null) {
                int pointIndex = property.indexOf(".");
                String subProperty = pointIndex < 0 ? "id" : property.substring(pointIndex + 1);
                collector2Use.add(new QFilter(subProperty, qFilter.getCP(), qFilter.getValue()));
            }
        }, null);
        // 组织
        List<Object> orgIds = QueryServiceHelper.queryPrimaryKeys("bos_org", filters4Org.toArray(new QFilter[0]), null, 2);
        if (orgIds.size() > 1) {
            // 过滤时组织、账簿类型都只允许选择一个。
            throw new KDBizException(ResManager.loadKDString("协同检查列表不支持多选组织，请检查过滤设置。", "VoucherRefList_1", GLApp.instance.formpluginModule()));
        }
        // When no organization matches, the cache is left untouched, so an earlier cached id stays
        // in use.
        if (!orgIds.isEmpty()) {
            cacheOrgId(orgIds.get(0).toString());
        }
        // 账簿类型
        List<Object> manageBookTypeIds = QueryServiceHelper.queryPrimaryKeys("bd_accountbookstype", filters4BookType.toArray(new QFilter[0]), null,
                2);
        if (manageBookTypeIds.size() > 1) {
            // 过滤时组织、账簿类型都只允许选择一个。
            throw new KDBizException(ResManager.loadKDString("协同检查列表不支持多选账簿，请检查过滤设置。", "VoucherRefList_2", GLApp.instance.formpluginModule()));
        }
        // When no book type matches, the cache is left untouched, so an earlier cached id stays in
        // use.
        if (!manageBookTypeIds.isEmpty()) {
            cacheBookTypeId(manageBookTypeIds.get(0).toString());
        }
    }

    /**
     * Joins each voucher id to gl_voucher_relation.srcvoucherid, limited to relations from this
     * org's main book to its management book. Converted vouchers need a matching row (INNER).
     * Unconverted ones use LEFT so that the notExists added in setFilter can keep rows without a
     * match.
     */
    private QFilter getJoinFilter(boolean convertResult) {
        QFilter joinFilter = new QFilter("gl_voucher_relation.srcbook", "=", getMainBookId())
                .and(new QFilter("gl_voucher_relation.destbook", "=", getManageBookId()));
        ORMHint.JoinHint joinHint = convertResult ? ORMHint.JoinHint.INNER : ORMHint.JoinHint.LEFT;
        return QFilter.join("id", "gl_voucher_relation.srcvoucherid", joinFilter, joinHint, true);
    }

    /**
     * Finds the book type whose accounttype is the main-book value and caches its id. When none is
     * found it returns 0 without caching, so the next call queries again.
     */
    private long getMainBookTypeId() {
        IPageCache cache = getPageCache();
        String cacheMainBookTypeId = cache.get(CACHE_KEY_MAIN_BOOK_TYPE_ID);
        if (StringUtils.isBlank(cacheMainBookTypeId)) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(ACCOUNT_TYPE, "=", AccountBooksType.MAIN_BOOK.getValue());
            DynamicObject mainBookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id",
                    qfBuilder.toArray());
            if (null != mainBookType) {
                long mainBookTypeId = mainBookType.getLong("id");
                cache.put(CACHE_KEY_MAIN_BOOK_TYPE_ID, String.valueOf(mainBookTypeId));
                return mainBookTypeId;
            }
            return 0;
        } else {
            return Long.parseLong(cacheMainBookTypeId);
        }
    }

    /**
     * The org.id custom filter wins. When it is null or 0, the id cached by setFilter is used,
     * which may also be 0.
     */
    private long getOrgId() {
        Long customFilterId = GLUtil.getCustomFilterId(getView(), "org.id");
        // 组织ID
        if (customFilterId == null || customFilterId == 0) {
            return getCacheOrgId();
        }
        return customFilterId;
    }

    /**
     * Unlike getOrgId, the cached id comes first here and the booktype.id custom filter is only
     * the fallback. When neither has a value, the result is 0.
     */
    private long getManageBookTypeId() {
        long cacheBookTypeId = getCacheBookTypeId();
        if (cacheBookTypeId != 0) {
            return cacheBookTypeId;
        }
        // 管报账簿类型ID
        Long customFilterId = GLUtil.getCustomFilterId(getView(), "booktype.id");
        return customFilterId == null ? 0L : customFilterId;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // An existing provider on the list model is reused; otherwise a VoucherRefListDataProvider
        // is created. setFilter casts the provider to that type.
        IListModel sourceModel = ((BillList) args.getSource()).getListModel();
        IListDataProvider provider = Optional.ofNullable(sourceModel.getProvider())
                .orElseGet(() -> new VoucherRefListDataProvider(getView()));
        args.setListDataProvider(provider);
    }

    /**
     * Finds the gl_accountbook of the current org whose book type has the main-book account type,
     * and returns 0 when there is none.
     */
    private Long getMainBookId() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", getOrgId());
        qfBuilder.add("bookstype." + ACCOUNT_TYPE, "=", AccountBooksType.MAIN_BOOK.getValue());
        DynamicObject mainBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "id",
                qfBuilder.toArray());
        return mainBook == null ? 0L : mainBook.getLong("id");
    }

    /**
     * Finds the gl_accountbook of the current org with the cached or filtered management book
     * type, and returns 0 when there is none, for example before any filter has been applied.
     */
    private Long getManageBookId() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", getOrgId());
        qfBuilder.add("bookstype", "=", getManageBookTypeId());
        DynamicObject manageBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "id",
                qfBuilder.toArray());
        return manageBook == null ? 0L : manageBook.getLong("id");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Book voucher sync runs against the gl_voucher entity and receives the management book
        // type id as the destination through the operation option.
        if (SYNCBOOKVOUCHER.equals(operateKey)) {
            operate.setEntityId("gl_voucher");
            OperateOption option = ((FormOperate) args.getSource()).getOption();
            option.setVariableValue("Option_DestBookTypeId", String.valueOf(getManageBookTypeId()));
            operate.setOption(option);
        } else if (SYNCNUMVOUCHER.equals(operateKey)) {
            Long orgId = getOrgId();
            CodeRuleInfo codeRuleInfo = VoucherNumberUtils.getCodeRuleInfo(orgId, "B");
            if (codeRuleInfo == null) {
                throw new KDBizException(ResManager.loadKDString("没有找到适用的编码规则，请先配置编码规则。", "VoucherRefList_5", GLApp.instance.formpluginModule()));
            }
            if (!checkBookTypeCodeRule(codeRuleInfo)) {
                throw new KDBizException(ResManager.loadKDString("已提交状态凭证的编码规则中必须设置账簿类型作为流水号依据，才能流水号同步。", "VoucherRefList_3",
                        GLApp.instance.formpluginModule()));
            }
            if (!checkBillNoCodeRule(codeRuleInfo)) {
                throw new KDBizException(ResManager.loadKDString("已提交状态凭证的编码规则中必须设置流水号（或随机码）在最后一位，才能流水号同步。", "VoucherRefList_4",
                        GLApp.instance.formpluginModule()));
            }
            OperateOption option = ((FormOperate) args.getSource()).getOption();
            option.setVariableValue("Option_DestBookId", String.valueOf(getManageBookId()));
            operate.setOption(option);
        } else if (SYNCNUMVOUCHERLOG.equals(operateKey)) {
            // Opens the sync log list in a new main tab, scoped by custom parameters to the
            // current org, the management book type and the selected voucher ids.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setBillFormId("gl_syncnumvoucher_log");
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(true);
            showParameter.getCustomParams().put("org", getOrgId() + "");
            showParameter.getCustomParams().put("booktype", getManageBookTypeId() + "");
            Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
            showParameter.getCustomParams().put("mainvoucherid", Arrays.asList(primaryKeyValues));
            getView().showForm(showParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        OperationResult result = args.getOperationResult();
        // The list is refreshed only after a successful number sync, so the rows show the
        // synchronized numbers.
        if (SYNCNUMVOUCHER.equals(operateKey) && result.isSuccess()) {
            IListView listView = (IListView) getView();
            listView.refresh();
        }
    }

    /**
     * Returns true when any rule entry's value attribute contains "booktype". An empty entry list
     * returns false.
     */
    private boolean checkBookTypeCodeRule(CodeRuleInfo codeRuleInfo) {
        List<CodeRuleEntryInfo> ruleEntry = codeRuleInfo.getRuleEntry();
        for (CodeRuleEntryInfo codeRuleEntry : ruleEntry) {
            String valueAtribute = codeRuleEntry.getValueAtribute();
            if (valueAtribute.contains("booktype")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the last entry is a sequence or random-number entry. For example,
     * [booktype, seq] passes at seq because no entry follows it. [seq, booktype] fails because seq
     * has a successor and booktype is neither type. An empty list returns false.
     */
    private boolean checkBillNoCodeRule(CodeRuleInfo codeRuleInfo) {
        List<CodeRuleEntryInfo> ruleEntry = codeRuleInfo.getRuleEntry();
        Iterator<CodeRuleEntryInfo> codeRule = ruleEntry.iterator();
        while (codeRule.hasNext()) {
            CodeRuleEntryInfo codeRuleEntry = codeRule.next();
            CodeRuleEntryTypeEnum enums = CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType());
            // 流水号或随机码必须是最后一项
            if ((CodeRuleEntryTypeEnum.TYPE_SEQ.equals(enums)
                    || CodeRuleEntryTypeEnum.TYPE_RANDOM_NUMBER.equals(enums)) && !codeRule.hasNext()) {
                return true;
            }
        }
        return false;
    }
}
