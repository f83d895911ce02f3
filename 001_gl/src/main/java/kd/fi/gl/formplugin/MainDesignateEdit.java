package kd.fi.gl.formplugin;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.CashFlowItemHelper;

public class MainDesignateEdit extends DesignateCommonPlugin implements HyperLinkClickListener {
    // Collects voucher entries and their cash flow items so they can be designated in one batch
    private static class DesignateV1Params {
        private int vchIdCount;
        private Map<Long, Long> entryidItemIdMap = new HashMap<>(999);
        private Multimap<Long, Long> vchIdEntriesIdMap = ArrayListMultimap.create();

        public void add(Long cfItem, Multimap<Long, Long> vchIdEntriesIdMap) {
            this.vchIdEntriesIdMap.putAll(vchIdEntriesIdMap);
            // Multimap.size() counts key-value pairs rather than distinct keys, so this holds the
            // number of accumulated voucher-entry pairs. A voucher with three entries adds three,
            // and ArrayListMultimap keeps repeated pairs.
            this.vchIdCount = this.vchIdEntriesIdMap.size();
            Collection<Long> entriesIds = vchIdEntriesIdMap.values();
            // If an entry id arrives again with another item, the later call overwrites it, so the
            // last added cash flow item wins for that entry.
            for (Long entryid : entriesIds) {
                entryidItemIdMap.put(entryid, cfItem);
            }
        }
    }

    private static final Log logger = LogFactory.getLog(MainDesignateEdit.class);
    private LogFacts logFacts = new LogFacts();
    private static final String ENTRY_D = "debitentry";
    private static final String ENTRY_C = "creditentry";
    private static final String ACCT = "account";
    private static final String ACCTID = "accountid";
    private static final String AMT = "amount";
    private static final String INFO = "info";
    private static final String CFTYPE = "cftype";
    private static final String TYPE = "type";
    private static final String COUNT = "count";
    private static final String LEVEL = "level";
    private static final String LEVELRE = "levelre";
    private static final String CFITEMID = "cfitemid";
    public static final String TYPE_ACC = "1";
    public static final String TYPE_CF = "2";
    public static final int DEFAULT_BATCH_SIZE = 999;
    public static final String DESIGNATE_V1_PARAMS_CACHE = "designateV1Params";
    private static final String NUMBER = "number";
    private Map<Long, DynamicObject> cfItemMapCache = null;

    private static String getCash() {
        return ResManager.loadKDString("现金类", "MainDesignateEdit_0", "fi-gl-formplugin", new Object[0]);
    }

    private static String getUncash() {
        return ResManager.loadKDString("非现金类", "MainDesignateEdit_1", "fi-gl-formplugin", new Object[0]);
    }

    private static String getNonassgrp() {
        return ResManager.loadKDString("非核算项目", "MainDesignateEdit_2", "fi-gl-formplugin", new Object[0]);
    }

    private static String getUnhandle() {
        return ResManager.loadKDString("未处理现金流量", "MainDesignateEdit_3", "fi-gl-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
        optionColumn(ENTRY_D, "debit", "operationcolumnd");
        optionColumn(ENTRY_C, "credit", "operationcolumnc");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        // Both entry grids report hyperlink clicks to this plugin.
        EntryGrid entryc = this.getControl(ENTRY_C);
        entryc.addHyperClickListener(this);
        EntryGrid entryd = this.getControl(ENTRY_D);
        entryd.addHyperClickListener(this);
    }

    private void optionColumn(String entryKey, final String prefix, final String opCols) {
        EntryGrid entryGridd = getControl(entryKey);
        entryGridd.addPackageDataListener(pkEvent -> {
                // The six items are addressed by position, in the same order as the flags from
                // makeOperationColItems. The column must therefore carry at least six items.
                if (pkEvent.getSource() instanceof OperationColumn && opCols.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                    DynamicObject obj = (DynamicObject) pkEvent.getRowData();
                    boolean[] ocim = makeOperationColItems(obj, prefix);
                    List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    operationColItems.get(0).setVisible(ocim[0]);
                    operationColItems.get(1).setVisible(ocim[1]);
                    operationColItems.get(2).setVisible(ocim[2]);
                    operationColItems.get(3).setVisible(ocim[3]);
                    operationColItems.get(4).setVisible(ocim[4]);
                    operationColItems.get(5).setVisible(ocim[5]);
                }
            }
        );
    }

    // Decides which of the six operation column items are visible for a row
    private boolean[] makeOperationColItems(DynamicObject obj, String prefix) {
        boolean[] oci = new boolean[]{true, true, true, true, true, true};
        String cftype = obj.getString(prefix + CFTYPE);
        String type = obj.getString(prefix + TYPE);
        String level = obj.getString(prefix + LEVEL);
        String levelre = obj.getString(prefix + LEVELRE);
        int count = obj.getInt(prefix + COUNT);
        String acctInfo = obj.getString(prefix + ACCT);
        String inforKey = obj.getString(prefix + INFO);
        // Only the part before the first underscore is passed on as the account number.
        String acct = acctInfo.split("_")[0];
        // The checks run left to right, so the voucher existence query in isLastLevel only runs
        // for non-first-level rows of account type. A level value that is not numeric throws here
        // before any query runs.
        if (Integer.parseInt(level) != 1 && TYPE_ACC.equals(type) && isLastLevel(inforKey, acct)) {
            oci[0] = false;
        }
        if (TYPE_ACC.equals(cftype)) {
            oci[1] = false;
            oci[2] = false;
            oci[3] = false;
            oci[4] = false;
            if (count == 0) {
                oci[5] = false;
            }
        } else if (TYPE_CF.equals(cftype)) {
            // The cached new-row data is consumed by the first cash-flow row that is packaged, and
            // it is removed even when the account does not match. It therefore affects at most one
            // row per caching.
            String newrowdatamap = getPageCache().get("newrowdatamap");
            if (StringUtils.isNotEmpty(newrowdatamap)) {
                getPageCache().remove("newrowdatamap");
                Map<String, Object> rowData = SerializationUtils.fromJsonString(newrowdatamap, Map.class);
                String acctNew = (String) rowData.get(ACCT);
                if (acctInfo.equals(acctNew)) {
                    // Concatenating with an empty string turns a missing value into the text
                    // "null", which then matches neither "2" nor "3" below.
                    levelre = rowData.get(LEVELRE) + "";
                    count = (Integer) rowData.get(COUNT);
                    type = (String) rowData.get(TYPE);
                    oci[1] = false;
                }
            }
            if (count == 0) {
                oci[5] = false;
            }
            if (StringUtils.isNotEmpty(type)) {
                if (TYPE_ACC.equals(type)) {
                    if ("2".equals(levelre)) {
                        oci[1] = true;
                    }
                } else if ("2".equals(type)) {
                    oci[1] = false;
                } else if (type.startsWith("3")) {
                    oci[0] = false;
                    oci[1] = false;
                    oci[2] = false;
                    oci[5] = false;
                    if (acctInfo.equals(getNonassgrp())) {
                        oci[3] = false;
                        oci[4] = false;
                    }
                }
            }
            // This runs after the type branch. A "3" level result hides item 1 whatever was
            // decided above, and with type "2" it hides item 0 as well.
            if ("3".equals(levelre)) {
                oci[1] = false;
                if ("2".equals(type)) {
                    oci[0] = false;
                }
            }
            // These compare the row's display text with localized labels, so they match only when
            // both come from the same language resources.
            if (acctInfo.equals(getUnhandle())) {
                oci[2] = false;
            } else if (acctInfo.equals(getUncash())) {
                oci[2] = false;
                oci[3] = false;
                oci[4] = false;
            }
        }
        return oci;
    }

    /**
     * Returns true when no voucher under the current filter posts to a leaf account below acctNum,
     * excluding acctNum itself. With no such leaf accounts it returns true without querying.
     */
    private boolean isLastLevel(String infoKey, String acctNum) {
        long isLastLevelStart = System.currentTimeMillis();
        if (DebugTrace.enable()) {
            logger.info("[T_preset]isLastLevel_param, infoKey: {}, acctNum: {}", infoKey, acctNum);
        }
        boolean isLastLevel = true;
        Set<Long> leafAccountIds = getLeafAccountExSelf(acctNum);
        if (DebugTrace.enable()) {
            logger.info("[T_preset]isLastLevel_param, infoKey: {}, acctNum: {}, leafAccountIds: {}", infoKey, acctNum, leafAccountIds);
        }
        if (leafAccountIds.size() > 0) {
            DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
            QFilter qfilter = filterContext.getqFilter();
            Set<Long> cacheVoucherIds = this.getCacheVoucherIds(infoKey);
            // A null or empty cached id set leaves the query unrestricted by voucher id.
            if (cacheVoucherIds != null && cacheVoucherIds.size() > 0) {
                qfilter.and(new QFilter("id", "in", cacheVoucherIds));
            }
            qfilter.and(new QFilter("entries.account", "in", leafAccountIds));
            long start = System.currentTimeMillis();
            isLastLevel = !QueryServiceHelper.exists("gl_voucher", qfilter.toArray());
            long end = System.currentTimeMillis();
            logger.info("[T_preset]isLastLevel_exists_cost: {} ms", (end - start));
        }
        long isLastLevelEnd = System.currentTimeMillis();
        logger.info("[T_preset]isLastLevel:{}, isLastLevel_cost: {} ms", isLastLevel, (isLastLevelEnd - isLastLevelStart));
        return isLastLevel;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "refresh":
                DesignateCommonPlugin.FilterContext filterContext = this.getFilterContextFromPageCache();
                // Refresh reruns the query with the filter context held in the page cache.
                this.doQuery(filterContext);
                break;
            case "preset":
                showPreSetConfirmTip();
                break;
            default:
                break;
        }
    }

    private void showPreSetConfirmTip() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, "gl_accdesignate", "0YH1QK63ECUV");
        // A null result, or no permitted organization without all-organization permission, blocks
        // the preset before any confirmation is shown.
        if (null == hasPermOrg || (!hasPermOrg.hasAllOrgPerm() && hasPermOrg.getHasPermOrgs().size() == 0)) {
            this.getView().showErrorNotification(ResManager.loadKDString("无[T型账户指定]的操作[应用预设]的功能权限，请联系管理员。", "MainDesignateEdit_4", "fi-gl-formplugin", new Object[0]));
            return;
        }
        showConfirmTipForPreset("preset", ResManager.loadKDString("是否覆盖已指定的现金流量项目？", "MainDesignateEdit_5", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证现金流量主表项目不会被替换。", "MainDesignateEdit_26", "fi-gl-formplugin", new Object[0]));
    }

    /**
     * Each check below returns after a tip, before any cash flow item is designated, so a failed
     * check leaves every voucher unchanged.
     */
    private void preset(boolean coverDesigned) {
        long presetStart = System.currentTimeMillis();
        CashFlowItemHelper.logFacts.init();
        logFacts.init();
        // getSubAcct reads cfItemMapCache, which is declared null, for every entry that already
        // has a main item. This load has to stay ahead of getSubAcct.
        batchLoadCfItem();
        DesignateCommonPlugin.FilterContext filterContext = this.getFilterContextFromPageCache();
        QFilter filters = filterContext.getqFilter();
        Map<String, PresetCashFlowDesignate> subAcct = getSubAcct(filters, TYPE_ACC, coverDesigned);

        List<PresetCashFlowItemParam> paramList = new ArrayList<>(subAcct.size());
        Set<Long> voucherIdSet = new HashSet<>(subAcct.size());
        String checkMsg = null;
        checkMsg = initPresetParamAndVoucherIds(subAcct, paramList, voucherIdSet);
        if (checkMsg != null) {
            this.getView().showTipNotification(checkMsg, 2000);
            return;
        }
        AccountBookInfo book = filterContext.getBook();
        checkMsg = checkPeriod(book, voucherIdSet);
        if (checkMsg != null) {
            this.getView().showTipNotification(checkMsg, 2000);
            return;
        }
        if (checkModifyHisCf(voucherIdSet)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数。", "MainDesignateEdit_8", "fi-gl-formplugin", new Object[0]), 2000);
            return;
        }
        long orgId = book.getOrgId();
        long accountTableId = book.getAccountTableId();
        long batchGetCashFlowItemIdsStart = System.currentTimeMillis();
        Map<PresetCashFlowItemParam, Long> presetMap = PresetCashItemUtil.batchGetCashFlowItemIds(paramList, orgId, accountTableId);
        long batchGetCashFlowItemIdsEnd = System.currentTimeMillis();
        logger.info("[T_preset]batchGetCashFlowItemIds_cost: {} ms", (batchGetCashFlowItemIdsEnd - batchGetCashFlowItemIdsStart));
        // An empty mapping result means no entry can receive an item, so preset stops here.
        if (CollectionUtils.isEmpty(presetMap)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有设置科目映射关系。", "MainDesignateEdit_6", "fi-gl-formplugin", new Object[0]), 2000);
            return;
        }
        if (DebugTrace.enable()) {
            logger.info("[T_preset]mapping_pattern:acctId-acctLongnumber-assgrp-dc-itemType=value,map={}", presetMapToString(presetMap));
        }
        boolean isDesignateSuccess = false;
        for (Map.Entry<String, PresetCashFlowDesignate> entry : subAcct.entrySet()) {
            PresetCashFlowDesignate value = entry.getValue();
            // The key is rebuilt from the same designate object, so the lookup only hits when it
            // equals the parameter built for paramList.
            PresetCashFlowItemParam key = buildPresetParam(value);
            Long cfItem = presetMap.get(key);
            if (DebugTrace.enable()) {
                logger.info("[T_preset]preset_cfItem={}, key={}", cfItem, key);
            }
            // Groups without a mapped item are skipped and left as they were.
            if (cfItem == null) {
                continue;
            }
            boolean hasDesignate = designateV1(cfItem, value.getAssgrpId(), value.getVchIdEntriesIdMap());
            // The flag stays true once any group has been designated.
            if (!isDesignateSuccess) {
                isDesignateSuccess = hasDesignate;
            }
        }
        // Designations gathered in the thread cache during the loop are applied here in one pass.
        // Removing the key afterwards stops a later request on the same thread from applying them
        // again.
        Object designateV1ParamsCache = ThreadCache.get(DESIGNATE_V1_PARAMS_CACHE);
        if (null != designateV1ParamsCache) {
            DesignateV1Params designateV1Params = (DesignateV1Params) designateV1ParamsCache;
            boolean hasDesignate = designateV1Pack(designateV1Params);
            if (!isDesignateSuccess) {
                isDesignateSuccess = hasDesignate;
            }
            ThreadCache.remove(DESIGNATE_V1_PARAMS_CACHE);
        }
        // The success message and the refresh only appear when at least one designation happened.
        // Otherwise the view stays as it was, without a message.
        if (isDesignateSuccess) {
            this.getView().showSuccessNotification(ResManager.loadKDString("预设成功。", "MainDesignateEdit_9", "fi-gl-formplugin", new Object[0]), 2000);
            this.doQuery(filterContext);
        }
        long presetEnd = System.currentTimeMillis();
        if (DebugTrace.enable()) {
            logger.info("[T_preset]c_logFacts: {} ,logFacts:{} ", CashFlowItemHelper.logFacts, logFacts);
        }
        logger.info("[T_preset]preset_cost: {} ms", (presetEnd - presetStart));
    }

    private Map<String, PresetCashFlowDesignate> getSubAcct(QFilter filters, String key, boolean coverDesigned) {
        long getSubAcctStart = System.currentTimeMillis();
        // LinkedHashMap keeps query row order, so groups are designated in the order their rows
        // came back.
        Map<String, PresetCashFlowDesignate> map = new LinkedHashMap<>();
        if (DebugTrace.enable()) {
            logger.info("[T_preset]getSubAcct_doQuery qFilter: {}", filterToString(filters));
        }
        String selectFields = "id,period,billstatus,"
                + "entries.id entryid, entries.maincfitem maincfitem, entries.maincfamount maincfamount, entries.entrydc entrydc,"
                + "entries.assgrp assgrp, entries.account account, entries.debitlocal debitlocal," + "entries.creditlocal creditlocal";
        QFilter mainstatusQF;
        // Covering already designated entries widens the status set to include "3" and drops the
        // empty-main-item condition. Without covering, only entries whose main item is 0 are read.
        if (coverDesigned) {
            mainstatusQF = new QFilter("mainstatus", "in", Arrays.asList("3", "2", "1"));
        } else {
            mainstatusQF = new QFilter("mainstatus", "in", Arrays.asList("2", "1"));
            mainstatusQF.and(new QFilter("entries.maincfitem", "=", 0L));
        }
        mainstatusQF.and(filters);
        Set<Long> uncashAccIds = getCashAccIds(false);
        // accDO is null for any account outside the id set returned by getCashAccIds(false).
        Map<Long, DynamicObject> accMap = getAccDO(uncashAccIds);
        try (DataSet ds = getInitDataSet(mainstatusQF, selectFields, false);) {
            long getInitDataSetEnd = System.currentTimeMillis();
            logger.info("[T_preset]getSubAcct_getInitDataSet_cost: {} ms", (getInitDataSetEnd - getSubAcctStart));
            int buildNum = 0;
            for (Row row : ds) {
                buildNum++;
                Long accountId = row.getLong("account");
                DynamicObject accDO = accMap.get(accountId);
                Long entryItemId = row.getLong("maincfitem");
                // An entry that already has a main item contributes its main cash flow amount. For
                // example, 50 on an item with direction "o" counts as -50.
                if (entryItemId != 0) {
                    DynamicObject cfItem1 = cfItemMapCache.get(entryItemId);
                    // outflow items count with a negative sign
                    BigDecimal dc1 = BigDecimal.ONE;
                    if ("o".equals(cfItem1.getString("direction"))) {
                        dc1 = dc1.negate();
                    }
                    buildAcctRow(row.getBigDecimal("maincfamount").multiply(dc1), row, map, key, accDO);
                } else {
                    // An entry without a main item contributes credit minus debit in local
                    // currency. For example, debit 100 and credit 0 give -100.
                    buildAcctRow(row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal")), row, map, key, accDO);
                }
            }
            long getSubAcctEnd = System.currentTimeMillis();
            logger.info("[T_preset]getSubAcct_cost: {} ms, map.size: {}, buildNum: {}", (getSubAcctEnd - getSubAcctStart), map.size(), buildNum);
        }
        return map;
    }

    private Map<Long, DynamicObject> getAccDO(Set<Long> accIds) {
        // Ids that load no account are simply absent from the returned map.
        Map<Long, DynamicObject> vchMap = new HashMap<>(accIds.size());
        QFilter qFilter = new QFilter("id", "in", accIds);
        DynamicObject[] AccArr = BusinessDataServiceHelper.load("bd_accountview",
                "id, masterid, name, number, longnumber", new QFilter[]{qFilter});
        DynamicObject vch;
        for (int i = 0; i < AccArr.length; i++) {
            vch = AccArr[i];
            long id = vch.getLong("id");
            vchMap.put(id, vch);
        }

        return vchMap;
    }

}
