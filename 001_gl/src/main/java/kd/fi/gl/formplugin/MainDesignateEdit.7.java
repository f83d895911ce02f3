package kd.fi.gl.formplugin;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

/**
 * 现金流量项目账户页面
 */
public class MainDesignateEdit extends DesignateCommonPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(MainDesignateEdit.class);
    private LogFacts logFacts = new LogFacts();

    /**
     * 现金流量项目缓存
     */
    private Map<Long, DynamicObject> cfItemMapCache = null;

    /**
     * Collects selections from several designateV1 calls on one thread so that small ones can be
     * run together as one batch.
     */
    private static class DesignateV1Params {

        /**
         * Holds the number of voucher-entry pairs collected so far, not the number of distinct
         * vouchers; designateV1 compares it with 999.
         */
        private int vchIdCount;

        /**
         * key: 凭证分录id
         * value: 设置的现金流量项目id
         */
        private Map<Long, Long> entryidItemIdMap = new HashMap<>(999);

        /**
         * key: 凭证id
         * value: 分录行id
         */
        private Multimap<Long, Long> vchIdEntriesIdMap = ArrayListMultimap.create();

        public void add(Long cfItem, Multimap<Long, Long> vchIdEntriesIdMap) {
            this.vchIdEntriesIdMap.putAll(vchIdEntriesIdMap);
            this.vchIdCount = this.vchIdEntriesIdMap.size();
            Collection<Long> entriesIds = vchIdEntriesIdMap.values();
            for (Long entryid : entriesIds) {
                // If the same entry id is added again, the later item overwrites the earlier one.
                this.entryidItemIdMap.put(entryid, cfItem);
            }
        }
    }

    private boolean designateV1In(QFilter qfilter, Long itemId, Long assgrpId, Set<Long> vchIds, Map<Long, Long> entryidItemIdMap) {

        if (DebugTrace.enable()) {
            logger.info("[T_preset]designateV1In itemId:{} assgrpId:{}, vchIds.size: {}, entryidItemIdMap.size: {}, qfilter: {}",
                    itemId,
                    assgrpId,
                    vchIds.size(),
                    null == entryidItemIdMap ? "null" : entryidItemIdMap.size(),
                    filterToString(qfilter)
            );
        }
        long designateStart = System.currentTimeMillis();
        // At least one item source is needed. When itemId is set it applies to every entry and
        // entryidItemIdMap is not read.
        if (null == itemId && null == entryidItemIdMap) {
            throw new KDBizException("itemId & entryidItemIdMap is null");
        }
        // Runs before the account and status conditions are added. and() is called for its effect
        // on qfilter, so the filter logged at the end includes them.
        checkParam(qfilter);
        Set<String> bookIds = new HashSet<>();
        List<DynamicObject> vouList = new ArrayList<>();
        List<Object[]> paramList = new ArrayList<>();
        Map<Long, DynamicObject> vchMap = this.batchLoadVch(vchIds); // 批量加载凭证数据，key: 凭证id, value: 凭证

        String selectedFields = "id,period,billstatus,entries.id,entries.maincfitem,entries.maincfamount,entries.creditlocal,entries.debitlocal";
        Set<Long> unCashAccIds = getCashAccIds(false);
        qfilter.and(new QFilter("entries.account", "in", unCashAccIds));
        qfilter.and(new QFilter("mainstatus", "in", Arrays.asList("3", "2", "1")));

        boolean hasAuditVchs = false;   // 不可修改的已审核凭证
        boolean hasDesignate = false;   // 是否现金流量项目设置成功

        long orgId = getFilterValue("org.id");
        long bookTypeId = getFilterValue("booktype.id");

        // Rows come back ordered by voucher id, so all entries of one voucher are next to each
        // other. A change of id closes the previous voucher.
        try (DataSet ds = getInitDataSetV1(qfilter, selectedFields, "id")) {   // 查询凭证
            if (ds.hasNext()) {
                Map<Long, BigDecimal> map = new HashMap(); //entryid,amount
                // 0 marks that no modifiable row has been seen yet. It is never passed to
                // calVoucherStatusV1.
                Long voucherId = 0L;
                for (Row row : ds) {
                    // Rows the period and status rules protect are skipped and only reported once
                    // at the end. They never reach the voucher map.
                    if (!GLUtil.isCurrentVoucherAllowModifyCF(orgId, bookTypeId, row.getLong("period"), row.getString("billstatus"))) {
                        hasAuditVchs = true;
                        continue;
                    }
                    logFacts.designateEntriesRows++;

                    if (voucherId != 0L) {
                        if (row.getLong("id").longValue() != voucherId.longValue()) {
                            CashFlowItemHelper.calVoucherStatusV1(voucherId, map, "1", bookIds, paramList, vouList, this.cfItemMapCache, entryidItemIdMap, itemId, assgrpId, vchMap);
                            map.clear();
                        }
                    }

                    voucherId = row.getLong("id");
                    Long entryId = row.getLong("entries.id");
                    Long itemIdParam = itemId;
                    if (itemIdParam == null) {
                        itemIdParam = entryidItemIdMap.get(entryId);
                        if (itemIdParam == null) {
                            throw new KDBizException("itemId is null, entryId: " + entryId);
                        }
                    }
                    // cfItemMapCache must already be loaded; designateV1Single does this with
                    // batchLoadCfItem before any batch runs.
                    DynamicObject cfItem = this.cfItemMapCache.get(itemIdParam);
                    if (cfItem == null) {
                        throw new KDBizException("item is null, itemId: " + itemIdParam);
                    }
                    // The sign is +1 for the new item, or -1 when its direction is "o".
                    BigDecimal dc = BigDecimal.ONE;
                    if ("o".equals(cfItem.getString("direction"))) {
                        dc = dc.negate();
                    }

                    Long entryItemId = row.getLong("entries.maincfitem");
                    // An entry that already has an item keeps its stored amount, with the sign
                    // taken from both items. For example, 100 under an "o" item with a new item of
                    // another direction gives 100 × -1 × 1 = -100.
                    if (entryItemId.longValue() != 0L) {

                        long cfItem1loadSingleFromCacheStart = System.currentTimeMillis();
                        DynamicObject cfItem1 = this.cfItemMapCache.get(entryItemId);
                        long cfItem1loadSingleFromCacheEnd = System.currentTimeMillis();
                        logFacts.cfItem1loadSingleFromCacheTotalTimes++;
                        logFacts.cfItem1loadSingleFromCacheTotalCost += (cfItem1loadSingleFromCacheEnd - cfItem1loadSingleFromCacheStart);

                        BigDecimal dc1 = BigDecimal.ONE;
                        if ("o".equals(cfItem1.getString("direction")))
                            dc1 = dc1.negate();
                        map.put(row.getLong("entries.id"), row.getBigDecimal("entries.maincfamount").multiply(dc1).multiply(dc));
                    } else {
                        // Without an existing item the amount is credit minus debit, signed by the
                        // new item. For example, debit 100 under an "o" item gives (0 - 100) × -1
                        // = 100.
                        map.put(row.getLong("entries.id"), row.getBigDecimal("entries.creditlocal").subtract(row.getBigDecimal("entries.debitlocal")).multiply(dc));
                    }
                }

                // The last voucher has no following id change, so it is handled here. hasDesignate
                // is true only if at least one modifiable row was read.
                if (voucherId != 0L) {
                    hasDesignate = true;
                    CashFlowItemHelper.calVoucherStatusV1(voucherId, map, "1", bookIds, paramList, vouList, this.cfItemMapCache, entryidItemIdMap, itemId, assgrpId, vchMap);
                }
            }
            CashFlowItemHelper.saveData(paramList, vouList);
        } finally {
            // Balances are recalculated for the touched books even when saving throws.
            if (!bookIds.isEmpty()) {
                CashFlowItemHelper.calBal(bookIds);
            }
        }

        if (hasAuditVchs) {
            this.getView().showTipNotification(ResManager.loadKDString("“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改现金流量项目。", "MainDesignateEdit_27", "fi-gl-formplugin", new Object[0]));
        }

        long designateEnd = System.currentTimeMillis();
        logFacts.designateTotalCost += (designateEnd - designateStart);
        logger.info("[T_preset]designateV1_cost: {} ms, itemId:{} assgrpId:{}, qfilter: {}",
                (designateEnd - designateStart),
                itemId,
                assgrpId,
                filterToString(qfilter)
        );
        return hasDesignate;
    }

    private boolean designateV1(Long cfItem, Long assgrpId, Multimap<Long, Long> vchIdEntriesIdMap) {

        boolean result = false;
        // With 999 or more voucher-entry pairs, the batches run at once with the single item.
        // Smaller selections are collected in the thread cache.
        if (vchIdEntriesIdMap.size() >= 999) {
            List<Tuple<Set<Long>, Set<Long>>> batchList = transToBatchList(vchIdEntriesIdMap);
            logger.info("[T_preset]designateV1, vchIdEntriesIdMap.size: {}, batchList.size: {} ",
                    vchIdEntriesIdMap.size(),
                    batchList.size()
            );
            for (Tuple<Set<Long>, Set<Long>> tuple : batchList) {
                logger.info("[T_preset]designateV1In itemId:{} assgrpId:{}, vchIds.size: {}, veIds.size: {}",
                        cfItem,
                        assgrpId,
                        tuple.item1.size(),
                        tuple.item2.size()
                );
                QFilter entryIdFilter = new QFilter("id", "in", tuple.item1).and(new QFilter("entries.id", "in", tuple.item2));
                boolean hasDesignate = designateV1In(entryIdFilter, cfItem, assgrpId, tuple.item1, null);
                // Every batch is run. The result is true if any batch designated something.
                if (!result) {
                    result = hasDesignate;
                }
            }
        } else {
            Object designateV1ParamsCache = ThreadCache.get("designateV1Params");
            DesignateV1Params designateV1Params;
            if (null != designateV1ParamsCache) {
                designateV1Params = (DesignateV1Params) designateV1ParamsCache;
            } else {
                designateV1Params = new DesignateV1Params();
            }

            designateV1Params.add(cfItem, vchIdEntriesIdMap);

            // Once the collected pairs reach 999, all of them run with their per-entry items and
            // the cache is cleared. Below that, the call returns false and leaves the batch cached
            // for the next call on this thread.
            if (designateV1Params.vchIdCount >= 999) {
                result = designateV1Pack(designateV1Params);
                ThreadCache.remove("designateV1Params");
            } else {
                ThreadCache.put("designateV1Params", designateV1Params);
            }
        }
        return result;
    }

    private boolean designateV1Pack(DesignateV1Params designateV1Params) {

        boolean result = false;
        List<Tuple<Set<Long>, Set<Long>>> batchList = transToBatchList(designateV1Params.vchIdEntriesIdMap);
        logger.info("[T_preset]designateV1Pack, designateV1Params.vchIdEntriesIdMap.size: {}, batchList.size: {} ",
                designateV1Params.vchIdEntriesIdMap.size(),
                batchList.size()
        );
        for (Tuple<Set<Long>, Set<Long>> tuple : batchList) {
            logger.info("[T_preset]designateV1Pack designateV1Params designateV1Params.entryidItemIdMap.size:{}, vchIds.size: {}, veIds.size: {}",
                    designateV1Params.entryidItemIdMap.size(),
                    tuple.item1.size(),
                    tuple.item2.size()
            );
            QFilter entryIdFilter = new QFilter("id", "in", tuple.item1).and(new QFilter("entries.id", "in", tuple.item2));
            // itemId is null here, so each entry's item comes from entryidItemIdMap.
            boolean hasDesignate = designateV1In(entryIdFilter, null, null, tuple.item1, designateV1Params.entryidItemIdMap);
            if (!result) {
                result = hasDesignate;
            }
        }
        return result;
    }

    private boolean designateV1Single(QFilter qfilter, long itemId, long assgrpId, Set<Long> vids) {

        boolean result = false;
        logFacts.init();
        batchLoadCfItem();
        // Voucher ids are sent in chunks of 999. For example, 2500 ids give calls of 999, 999 and
        // 502.
        Set<Long> subVids = new HashSet<>(999);
        for (Long vid : vids) {
            subVids.add(vid);
            if (subVids.size() >= 999) {
                QFilter fidQF = new QFilter("id", "in", subVids);
                fidQF.and(qfilter);
                boolean hasDesignate = designateV1In(fidQF, itemId, assgrpId, subVids, null);
                if (!result) {
                    result = hasDesignate;
                }
                // Cleared only after designateV1In returns, because the same set serves as the id
                // filter and the load list.
                subVids.clear();
            }
        }

        if (subVids.size() > 0) {
            QFilter fidQF = new QFilter("id", "in", subVids);
            fidQF.and(qfilter);
            boolean hasDesignate = designateV1In(fidQF, itemId, assgrpId, subVids, null);
            if (!result) {
                result = hasDesignate;
            }
        }

        return result;

    }

    /**
     * 对话框回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {

        String id = evt.getCallBackId();
        switch (id) {
            case "designate":
                if (evt.getResult().equals(MessageBoxResult.Yes)) {
                    openCashFlowItem();
                }
                break;
            case "preset":
                if (evt.getResult().equals(MessageBoxResult.Yes)) {
                    // Yes presets with true and No with false. Any other answer does nothing.
                    preset(true);
                } else if (evt.getResult().equals(MessageBoxResult.No)) {
                    preset(false);
                }
                break;
            case "cancelcf":
                if (evt.getResult().equals(MessageBoxResult.Yes)) {
                    String entry = (String) this.getPageCache().get("entrykey");
                    boolean isSucc = cancelCFItem(entry);
                    if (isSucc) {
                        reload(entry);
                        this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。", "MainDesignateEdit_29", GLApp.instance.formpluginModule()));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        FormShowParameter show;
        if ("openCashFlowItem".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection row = (ListSelectedRowCollection) returnData;
                // Only the first selected row is used.
                long id = (Long) row.get(0).getPrimaryKeyValue();

                // An item with an assist type needs an assist value first. The item id is kept in
                // the page cache so the openassgrpview callback can finish the assignment.
                if (isSetAssgrp(id)) {  // 如果现金流量项已配置辅助核算类型，则打开辅助核算项目设置页面
                    show = new FormShowParameter();
                    show.setFormId("gl_accdesignate_assgrp");
                    CloseCallBack callBack = new CloseCallBack(this, "openassgrpview");
                    show.setCloseCallBack(callBack);
                    show.setCustomParam("cfid", id);

                    DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
                    show.setCustomParam("org", filterContext.getOrgId().toString());
                    show.setCustomParam("booktype", filterContext.getBookTypeId().toString());

                    String entry = (String) this.getPageCache().get("entrykey");
                    String prefix = entry.equals("debitentry") ? "debit" : "credit";
                    int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entry);
                    show.setCustomParam("voucherid", getCacheVoucherIds((String) this.getModel().getValue(prefix + "info", entryCurrentRowIndex)));

                    String type = (String) getModel().getValue(prefix + "type", entryCurrentRowIndex);
                    // Rows whose type is not "1" take the account from the row found by
                    // getRightAcctNumIndex.
                    if (!"1".equals(type))
                        entryCurrentRowIndex = getRightAcctNumIndex(prefix, entryCurrentRowIndex);
                    // The account is passed only when the resolved row index is above 1.
                    if (entryCurrentRowIndex > 1) {
                        show.setCustomParam("acctid", getModel().getValue(prefix + "accountid", entryCurrentRowIndex));
                    }

                    show.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(show);
                    getPageCache().put("cfitemid", String.valueOf(id));
                } else if (setCFItem(id, 0L)) {
                    getPageCache().put("addCFItem", String.valueOf(id));
                    reload(getPageCache().get("entrykey"));
                }
            }
        } else if ("openassgrpview".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null return means the assist form was closed without a choice, so nothing is set.
            if (null != returnData) {
                long assgrpId = (Long) returnData;
                long cfId = Long.parseLong(getPageCache().get("cfitemid"));
                if (setCFItem(cfId, assgrpId)) {
                    getPageCache().put("addCFItem", String.valueOf(cfId));
                    reload(getPageCache().get("entrykey"));
                    this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "MainDesignateEdit_28", GLApp.instance.formpluginModule()));
                }
            }
        }
    }

    /**
     * 判断选中的现金流量项目是否设置了辅助核算类型
     *
     * @return 结果
     */
    private boolean isSetAssgrp(long id) {
        DynamicObjectCollection col = QueryServiceHelper.query("gl_cashflowitem", "id,assistentry.asstypeid", new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
        // The query gives one row per assist entry and only the first is checked. An asstypeid of
        // 0 means no assist type. get(0) throws if the item id matches no record.
        DynamicObject dy = col.get(0);
        if (dy.getLong("assistentry.asstypeid") != 0L) {
            return true;
        }
        return false;
    }

    /**
     * 打开现金流量项目列表
     */
    private void openCashFlowItem() {
        DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
        ListShowParameter bsp = ShowFormHelper.createShowListForm("gl_cashflowitem", false);
        CloseCallBack callBack = new CloseCallBack(this, "openCashFlowItem");
        bsp.setCloseCallBack(callBack);

        // Only enabled type "1" leaf items of the current org are offered, excluding prefit items
        // and direction "b".
        QFilter filter1 = new QFilter("type", "=", "1");
        QFilter filter2 = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", Boolean.FALSE)).and(new QFilter("direction", "!=", "b"));
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", filterContext.getOrgId());
        QFilter enableFilter = new QFilter("enable", "=", "1");

        List<QFilter> qFilters = bsp.getListFilterParameter().getQFilters();
        qFilters.add(filter1);
        qFilters.add(filter2);
        qFilters.add(enableFilter);
        qFilters.add(orgFilter);

        bsp.setUseOrgId(filterContext.getOrgId());
        this.getView().showForm(bsp);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        String fieldName = evt.getFieldName();
        // Any field that does not start with "credit" is treated as a debit field.
        String prefix = fieldName.startsWith("credit") ? "credit" : "debit";

        if (fieldName.endsWith("account")) {
            int index = evt.getRowIndex();
            String type = (String) this.getModel().getValue(prefix + "type", index);
            // Type "1" rows are account rows and open the vouchers behind them. Type "2" rows are
            // item rows and open the cash flow list.
            if ("1".equals(type)) {
                String infoKey = (String) this.getModel().getValue(prefix + "info", index);
                Set<Long> ids = getCacheVoucherIds(infoKey);
                QFilter fid = new QFilter("id", "in", ids);
                hyperVoucher(fid);
            } else if ("2".equals(type)) {
                String itemName = (String) this.getModel().getValue(prefix + "account", index);
                itemName = itemName.trim();
                // The item number is the text before the first "_". The unhandled row uses an
                // empty number.
                String num = itemName.split("_")[0];
                String infoKey = (String) this.getModel().getValue(prefix + "info", index);
                Set<Long> ids = getCacheVoucherIds(infoKey);
                if (getUnhandle().equals(itemName))
                    hyperCashFlowList("", ids, "main");
                else
                    hyperCashFlowList(num, ids, "main");
            } else {
                logger.info(String.format("未知的跳转类型,type=%s", type));
            }
        }
    }

}
