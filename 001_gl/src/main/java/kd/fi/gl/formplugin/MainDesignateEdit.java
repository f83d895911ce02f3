/*
 * Drives a cash flow designation page: it sums cash-account entries of vouchers matching the page
 * filter into cash and non-cash rows on a debit grid and a credit grid, expands rows by account,
 * cash flow item or assist group, and writes main-table cash flow items onto voucher entries. Each
 * row's info key maps, through the page cache, to its voucher ids, while the level, levelre, type,
 * cftype and count columns carry the tree shape. Single designation (setCFItem) and bulk preset
 * both end in designateV1In, which signs amounts, hands each voucher to CashFlowItemHelper, saves
 * and recalculates balances; preset buffers small groups in ThreadCache.
 */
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import java.util.ListIterator;
import java.util.regex.Pattern;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.gl.util.GLUtil;
import com.alibaba.fastjson.JSONObject;
import java.util.stream.Collectors;
import kd.fi.gl.dataset.TreeNode;
import java.util.Comparator;
import kd.bos.form.IClientViewProxy;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.GLApp;
import java.util.Date;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.fi.gl.formplugin.accoutdesignation.AccDesignateExportHelper;

/**
 * Helpers called here but not declared in this class (getCache, putCache, getCacheVoucherIds,
 * getFilterContextFromPageCache, batchGenGlobalIds, checkPeriod, checkModifyHisCf, getAccountMap
 * and the confirm dialogs) are inherited, so the info-key cache and filter context are shared with
 * the superclass.
 */
public class MainDesignateEdit extends DesignateCommonPlugin
        implements HyperLinkClickListener {

    // Collects voucher entries and their cash flow items so they can be designated in one batch
    private static class DesignateV1Params {
        /**
         * Set from the Multimap size after each add, so it counts voucher-entry pairs rather than
         * distinct vouchers; designateV1 flushes the buffer once it reaches 999.
         */
        private int vchIdCount;
        /**
         * Entry id to the cash flow item chosen for it, which lets one flush write a different
         * item to each entry; when the same entry is added twice, the later item wins.
         */
        private Map<Long, Long> entryidItemIdMap = new HashMap<>(999);
        /**
         * Voucher id to its entry ids; transToBatchList later cuts it into batches of up to 999
         * vouchers.
         */
        private Multimap<Long, Long> vchIdEntriesIdMap = ArrayListMultimap.create();

        /**
         * Merges the incoming pairs, recomputes the count and tags every incoming entry with
         * cfItem, so groups from several preset buckets can share one database pass.
         */
        public void add(Long cfItem, Multimap<Long, Long> vchIdEntriesIdMap) {
            this.vchIdEntriesIdMap.putAll(vchIdEntriesIdMap);
            this.vchIdCount = this.vchIdEntriesIdMap.size();
            Collection<Long> entriesIds = vchIdEntriesIdMap.values();
            for (Long entryid : entriesIds) {
                entryidItemIdMap.put(entryid, cfItem);
            }
        }
    }


    private static final Log logger = LogFactory.getLog(MainDesignateEdit.class);

    /**
     * Per-instance timing and row counters; preset and designateV1Single reset them, and preset
     * prints them at its end when debug tracing is on.
     */
    private LogFacts logFacts = new LogFacts();

    /**
     * Grid entity keys; throughout the class the field prefix is derived by comparing the entity
     * key with "debitentry", giving "debit" or otherwise "credit".
     */
    private static final String ENTRY_D = "debitentry";

    private static final String ENTRY_C = "creditentry";

    /**
     * Field-name suffixes appended to the "debit" or "credit" prefix, e.g. "debit" + CFTYPE gives
     * the column key "debitcftype".
     */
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

    /**
     * Codes shared by two columns: in cftype, "1" marks a row under the cash class and "2" one
     * under the non-cash class; in type, "1" marks an account row and "2" a cash flow item row,
     * while assist rows use types starting with "3".
     */
    public static final String TYPE_ACC = "1";

    public static final String TYPE_CF = "2";

    public static final int DEFAULT_BATCH_SIZE = 999;

    /**
     * ThreadCache key of the DesignateV1Params buffer; preset removes it after its final flush so
     * the next run on the same thread starts empty.
     */
    public static final String DESIGNATE_V1_PARAMS_CACHE = "designateV1Params";

    private static final String NUMBER = "number";


    /**
     * 现金流量项目缓存
     */
    private Map<Long, DynamicObject> cfItemMapCache = null;


    /**
     * These localized labels are both shown in the account column and used as markers: rows are
     * found and classified by comparing their trimmed account text with them, so they must match
     * what setModelValue and the build methods wrote.
     */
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
        EntryGrid entryc = this.getControl(ENTRY_C);
        entryc.addHyperClickListener(this);
        EntryGrid entryd = this.getControl(ENTRY_D);
        entryd.addHyperClickListener(this);
    }


    /**
     * The listener acts only on the operation column whose key equals opCols; it assumes the
     * column has six items in the same order as the boolean array, and hides or shows each by
     * position.
     */
    private void optionColumn(String entryKey, final String prefix, final String opCols) {
        EntryGrid entryGridd = getControl(entryKey);
        entryGridd.addPackageDataListener(pkEvent -> {
                if (pkEvent.getSource() instanceof OperationColumn && opCols.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                    // Row data and the formatted item list are supplied by the platform event; the
                    // cast of the format value to a list of OperationColItem is what allows
                    // per-row visibility.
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
        // Every item starts visible; the rules below hide items, and only the levelre "2" account
        // rule turns item 1 back on.
        boolean[] oci = new boolean[]{true, true, true, true, true, true};
        String cftype = obj.getString(prefix + CFTYPE);
        String type = obj.getString(prefix + TYPE);
        String level = obj.getString(prefix + LEVEL);
        String levelre = obj.getString(prefix + LEVELRE);
        int count = obj.getInt(prefix + COUNT);
        String acctInfo = obj.getString(prefix + ACCT);
        String inforKey = obj.getString(prefix + INFO);
        // Labels have the form "number_name", so the part before "_" is the number; class labels
        // without "_" are kept whole.
        String acct = acctInfo.split("_")[0];
        // For account rows below the top level, item 0 is hidden when isLastLevel finds no voucher
        // hitting a deeper leaf; this runs a query for each such row rendered.
        if (Integer.parseInt(level) != 1 && TYPE_ACC.equals(type) && isLastLevel(inforKey, acct)) {
            oci[0] = false;
        }
        // Cash class rows keep at most items 0 and 5, and item 5 also goes when the row has no
        // expanded children (count 0).
        if (TYPE_ACC.equals(cftype)) {
            oci[1] = false;
            oci[2] = false;
            oci[3] = false;
            oci[4] = false;
            if (count == 0) {
                oci[5] = false;
            }
        } else if (TYPE_CF.equals(cftype)) {
            // addNewEntryRow leaves the values of the row it just inserted here; when the rendered
            // row has the same label, those values replace levelre, count and type. The key is
            // removed on first read, so only one render consumes it.
            String newrowdatamap = getPageCache().get("newrowdatamap");
            if (StringUtils.isNotEmpty(newrowdatamap)) {
                getPageCache().remove("newrowdatamap");
                Map<String, Object> rowData = SerializationUtils.fromJsonString(newrowdatamap, Map.class);
                String acctNew = (String) rowData.get(ACCT);
                if (acctInfo.equals(acctNew)) {
                    levelre = rowData.get(LEVELRE) + "";
                    // JSON round-tripping leaves count as an Integer and levelre as whatever type
                    // was stored, hence the string concatenation for levelre.
                    count = (Integer) rowData.get(COUNT);
                    type = (String) rowData.get(TYPE);
                    oci[1] = false;
                }
            }
            if (count == 0) {
                oci[5] = false;
            }
            // Account rows regain item 1 only at levelre "2"; cash flow item rows lose it; assist
            // rows (types such as "31_..." or "32_...") lose items 0, 1, 2 and 5, and the group of
            // entries without assist also loses 3 and 4.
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
            // Rows at levelre "3" cannot be regrouped further through item 1, and cash flow item
            // rows at that depth also lose item 0.
            if ("3".equals(levelre)) {
                oci[1] = false;
                if ("2".equals(type)) {
                    oci[0] = false;
                }
            }
            // The unhandled-cash-flow row loses item 2; the non-cash class row loses items 2, 3
            // and 4.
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
     * True when no voucher of the row (its cached ids, narrowed by the page filter) has an entry
     * on a leaf account strictly below acctNum. For acctNum "1002" with leaves 100201 and 100202
     * the exists query checks those two ids; when the account is itself a leaf the set is empty
     * and no query runs.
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
            // A null or empty id set adds no id restriction, so the whole filter scope is checked
            // instead of the row's vouchers.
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
                this.doQuery(filterContext);
                break;
            case "preset":
                showPreSetConfirmTip();
                break;
            default:
                break;
        }
    }


    /**
     * Refuses when the user has no organization with the preset permission on gl_accdesignate and
     * lacks all-org permission; otherwise the dialog's Yes means overwrite existing items and No
     * means fill only empty ones.
     */
    private void showPreSetConfirmTip() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, "gl_accdesignate", "0YH1QK63ECUV");
        if (null == hasPermOrg || (!hasPermOrg.hasAllOrgPerm() && hasPermOrg.getHasPermOrgs().size() == 0)) {
            this.getView().showErrorNotification(ResManager.loadKDString("无[T型账户指定]的操作[应用预设]的功能权限，请联系管理员。", "MainDesignateEdit_4", "fi-gl-formplugin", new Object[0]));
            return;
        }
        showConfirmTipForPreset("preset", ResManager.loadKDString("是否覆盖已指定的现金流量项目？", "MainDesignateEdit_5", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证现金流量主表项目不会被替换。", "MainDesignateEdit_26", "fi-gl-formplugin", new Object[0]));
    }


    /**
     * Groups non-cash entries into buckets by account master id, side and assist group, maps each
     * bucket to a cash flow item through PresetCashItemUtil and designates the bucket's entries.
     * Validation failures (parameters, period, closed period, no mapping) show a tip and stop
     * before anything is written.
     */
    private void preset(boolean coverDesigned) {
        long presetStart = System.currentTimeMillis();
        // Both counter sets are reset so the debug log at the end covers only this run.
        CashFlowItemHelper.logFacts.init();
        logFacts.init();
        // Fills cfItemMapCache, which getSubAcct and designateV1In read without loading it
        // themselves.
        batchLoadCfItem();
        DesignateCommonPlugin.FilterContext filterContext = this.getFilterContextFromPageCache();
        QFilter filters = filterContext.getqFilter();
        Map<String, PresetCashFlowDesignate> subAcct = getSubAcct(filters, TYPE_ACC, coverDesigned);

        List<PresetCashFlowItemParam> paramList = new ArrayList<>(subAcct.size());
        Set<Long> voucherIdSet = new HashSet<>(subAcct.size());
        String checkMsg = null;
        // Fills paramList with one preset parameter per bucket and voucherIdSet with the vouchers
        // involved; a non-null message means the buckets cannot be mapped and ends the preset.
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
        // True blocks the change because a voucher lies in a closed period and changing
        // closed-period cash flow is not enabled.
        if (checkModifyHisCf(voucherIdSet)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数。", "MainDesignateEdit_8", "fi-gl-formplugin", new Object[0]), 2000);
            return;
        }
        long orgId = book.getOrgId();
        long accountTableId = book.getAccountTableId();
        long batchGetCashFlowItemIdsStart = System.currentTimeMillis();
        // One call resolves all buckets; the lookup in the loop below works only because
        // buildPresetParam rebuilds, for each bucket, a key equal to the one placed in paramList.
        Map<PresetCashFlowItemParam, Long> presetMap = PresetCashItemUtil.batchGetCashFlowItemIds(paramList, orgId, accountTableId);
        long batchGetCashFlowItemIdsEnd = System.currentTimeMillis();
        logger.info("[T_preset]batchGetCashFlowItemIds_cost: {} ms", (batchGetCashFlowItemIdsEnd - batchGetCashFlowItemIdsStart));
        if (CollectionUtils.isEmpty(presetMap)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有设置科目映射关系。", "MainDesignateEdit_6", "fi-gl-formplugin", new Object[0]), 2000);
            return;
        }
        if (DebugTrace.enable()) {
            logger.info("[T_preset]mapping_pattern:acctId-acctLongnumber-assgrp-dc-itemType=value,map={}", presetMapToString(presetMap));
        }
        boolean isDesignateSuccess = false;
        // Buckets without a mapped item are skipped silently; designateV1 either writes large
        // buckets at once or adds small ones to the thread buffer.
        for (Map.Entry<String, PresetCashFlowDesignate> entry : subAcct.entrySet()) {
            PresetCashFlowDesignate value = entry.getValue();
            PresetCashFlowItemParam key = buildPresetParam(value);
            Long cfItem = presetMap.get(key);
            if (DebugTrace.enable()) {
                logger.info("[T_preset]preset_cfItem={}, key={}", cfItem, key);
            }
            if (cfItem == null) {
                continue;
            }
            boolean hasDesignate = designateV1(cfItem, value.getAssgrpId(), value.getVchIdEntriesIdMap());
            if (!isDesignateSuccess) {
                isDesignateSuccess = hasDesignate;
            }
        }
        // Writes whatever small buckets are still buffered; without this flush groups under 999
        // pairs would never be saved.
        Object designateV1ParamsCache = ThreadCache.get(DESIGNATE_V1_PARAMS_CACHE);
        if (null != designateV1ParamsCache) {
            DesignateV1Params designateV1Params = (DesignateV1Params) designateV1ParamsCache;
            boolean hasDesignate = designateV1Pack(designateV1Params);
            if (!isDesignateSuccess) {
                isDesignateSuccess = hasDesignate;
            }
            ThreadCache.remove(DESIGNATE_V1_PARAMS_CACHE);
        }
        // Success needs at least one designateV1In call that processed an allowed row; only then
        // is the grid re-queried, otherwise no success message appears.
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


    /**
     * Returns buckets in insertion order keyed "masterid-d|c-1-assgrp". The signed amount of an
     * entry is its maincfamount, negated when its current item has direction "o", or credit minus
     * debit when it has no item; e.g. debit 100 with no item gives -100.
     */
    private Map<String, PresetCashFlowDesignate> getSubAcct(QFilter filters, String key, boolean coverDesigned) {
        long getSubAcctStart = System.currentTimeMillis();
        Map<String, PresetCashFlowDesignate> map = new LinkedHashMap<>();
        if (DebugTrace.enable()) {
            logger.info("[T_preset]getSubAcct_doQuery qFilter: {}", filterToString(filters));
        }
        String selectFields = "id,period,billstatus,"
                + "entries.id entryid, entries.maincfitem maincfitem, entries.maincfamount maincfamount, entries.entrydc entrydc,"
                + "entries.assgrp assgrp, entries.account account, entries.debitlocal debitlocal," + "entries.creditlocal creditlocal";
        QFilter mainstatusQF;
        // With overwrite, vouchers of status 1, 2 or 3 are all taken; without it status 3 is
        // excluded and only entries still lacking an item (maincfitem 0) count.
        if (coverDesigned) {
            mainstatusQF = new QFilter("mainstatus", "in", Arrays.asList("3", "2", "1"));
        } else {
            mainstatusQF = new QFilter("mainstatus", "in", Arrays.asList("2", "1"));
            mainstatusQF.and(new QFilter("entries.maincfitem", "=", 0L));
        }
        mainstatusQF.and(filters);
        // The account map is built from the same non-cash account set getInitDataSet uses as its
        // filter, so each returned row's account is found in it.
        Set<Long> uncashAccIds = getCashAccIds(false);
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
                if (entryItemId != 0) {
                    // Only entries that already carry an item reach this lookup, and it depends on
                    // batchLoadCfItem having run.
                    DynamicObject cfItem1 = cfItemMapCache.get(entryItemId);
                    // outflow items count with a negative sign
                    BigDecimal dc1 = BigDecimal.ONE;
                    if ("o".equals(cfItem1.getString("direction"))) {
                        dc1 = dc1.negate();
                    }
                    buildAcctRow(row.getBigDecimal("maincfamount").multiply(dc1), row, map, key, accDO);
                } else {
                    buildAcctRow(row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal")), row, map, key, accDO);
                }
            }
            long getSubAcctEnd = System.currentTimeMillis();
            logger.info("[T_preset]getSubAcct_cost: {} ms, map.size: {}, buildNum: {}", (getSubAcctEnd - getSubAcctStart), map.size(), buildNum);
        }
        return map;
    }


    /**
     * Loads account rows by id with master id, name, number and long number, keyed by id, for
     * buildAcctRow.
     */
    private Map<Long, DynamicObject> getAccDO(Set<Long> accIds) {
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


    /**
     * The first row of a key creates the bucket with type and item type "1" and level newL; later
     * rows add their amount and ids. entryIds holds voucher ids, while voucherEntryIds and the
     * multimap hold entry ids, e.g. key "5001-d-1-0" for master 5001, a debit entry and no assist
     * group.
     */
    private void buildAcctRow(BigDecimal amt, Row row,
                              Map<String, PresetCashFlowDesignate> map,
                              String newL,
                              DynamicObject accDO) {
        String name = accDO.getString("number") + "_" + accDO.getString("name");
        Long account = accDO.getLong("masterid");
        String longnumber = accDO.getString("longnumber");
        String entrydc = row.getString("entrydc");
        // entrydc "1" is the debit side; every other value is treated as credit in the key, while
        // the raw value is stored as dc.
        String entryDc = "1".equals(entrydc) ? "d" : "c";
        Long assgrp = row.getLong("assgrp");
        String idKey = account + "-" + entryDc + "-1-" + assgrp;
        Long id = row.getLong("id");
        Long entryid = row.getLong("entryid");
        if (map.get(idKey) == null) {
            Set<Long> ids = new HashSet(16);
            ids.add(id);
            PresetCashFlowDesignate cf = new PresetCashFlowDesignate();
            map.put(idKey, cf);
            cf.setAmt(amt);
            cf.setName(name);
            cf.setEntryIds(ids);
            cf.setType("1");
            cf.setLevel(newL);
            List<Long> entryIds = new ArrayList<Long>(16);
            entryIds.add(entryid);
            cf.setVoucherEntryIds(entryIds);
            Multimap<Long, Long> vchIdEntriesIdMap = ArrayListMultimap.create();
            vchIdEntriesIdMap.put(id, entryid);
            cf.setVchIdEntriesIdMap(vchIdEntriesIdMap);
            cf.setAcctId(account);
            cf.setAcctLongNumber(longnumber);
            cf.setItemType("1");
            cf.setAssgrpId(assgrp);
            cf.setDc(entrydc);
        } else {
            PresetCashFlowDesignate cf = map.get(idKey);
            cf.setAmt(cf.getAmt().add(amt));
            cf.getEntryIds().add(id);
            cf.getVoucherEntryIds().add(entryid);
            Multimap<Long,Long> vchIdEntriesIdMap = cf.getVchIdEntriesIdMap();
            vchIdEntriesIdMap.put(id, entryid);
        }

    }


    /**
     * Queries account view rows carrying exactly this number, limited by the organization's base
     * data filter and the account table of the current period, so a number can yield several rows;
     * callers only iterate the result.
     */
    private DataSet getDataSetByNumber(String acctNum) {
        DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
        AccountBookInfo book = filterContext.getBook();
        long org = book.getOrgId();
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(filterContext.getOrgId(), book.getBookTypeId(), book.getPeriodTypeId());
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);
        QFilter atFilter = new QFilter("accounttable", "=", accountTableId);
        QFilter numFilter = new QFilter("number", "=", acctNum);
        String sel = "id,isleaf,number,level,masterid";
        DataSet dataSet = QueryServiceHelper.queryDataSet("",
                "bd_accountview",
                sel,
                new QFilter[]{orgFilter, atFilter, numFilter},null);
        return dataSet;
    }


    /**
     * Leaf rows matching the number itself are remembered and removed at the end, so a leaf
     * account yields an empty set; for non-leaf rows the descent continues through
     * getLeafAccountId. E.g. 1002 with leaf 100201 and non-leaf 100202 over leaf 10020201 yields
     * the ids of 100201 and 10020201.
     */
    private Set<Long> getLeafAccountExSelf(String acctNum) {
        DataSet dataSetByNumber = getDataSetByNumber(acctNum);
        Set<Long> result = new HashSet(8);
        Set<Long> self = new HashSet(8);
        Set<Long> parentIds = new HashSet(8);;
        for(Row row : dataSetByNumber)
        {
            if(row.getBoolean("isleaf"))
            {
                result.add(row.getLong("id"));
                self.add(row.getLong("id"));
                continue;
            }
            // Both id and master id go into the parent filter so children linked to either value
            // are found.
            parentIds.add(row.getLong("masterid"));
            parentIds.add(row.getLong("id"));

        }

        if(parentIds.size()!=0){
            QFilter pFilter = new QFilter("parent","in",parentIds);
            DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
            AccountBookInfo book = filterContext.getBook();
            long org = book.getOrgId();
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);

            DataSet children = QueryServiceHelper.queryDataSet(this.getClass().getName()+".account",
                    "bd_accountview",
                    "id,number,isleaf,masterid",
                    new QFilter[]{pFilter,orgFilter},null);

            Set<Long> childrenResult = getLeafAccountId(children);
            result.addAll(childrenResult);

        }

        if(self.size()>0)
        {
            result.removeAll(self);
        }
        return result;
    }


    /**
     * Recursive descent, one query per tree level: leaf ids are collected and non-leaf rows feed
     * the next query; it ends when a level has no non-leaf row.
     */
    private Set<Long> getLeafAccountId(DataSet dyn) {
        Set<Long> result = new HashSet(8);
        Set<Long> parentIds = new HashSet(8);;
        for(Row row : dyn)
        {
            if(row.getBoolean("isleaf"))
            {
                result.add(row.getLong("id"));
                continue;
            }
            parentIds.add(row.getLong("masterid"));
            parentIds.add(row.getLong("id"));

        }

        if(parentIds.size()!=0){
            QFilter pFilter = new QFilter("parent","in",parentIds);
            DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
            AccountBookInfo book = filterContext.getBook();
            long org = book.getOrgId();
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);

            DataSet children = QueryServiceHelper.queryDataSet(this.getClass().getName()+".account",
                    "bd_accountview",
                    "id,number,isleaf,masterid",
                    new QFilter[]{pFilter,orgFilter},null);

            Set<Long> childrenResult = getLeafAccountId(children);
            result.addAll(childrenResult);

        }

        return result;
    }


    /**
     * Same descent as getLeafAccountId but it collects the given field (number or id) as strings
     * into the caller's set; a starting row that is itself a leaf is included.
     */
    private void getLeafAccount(DataSet dyn, Set<String> result,String field) {
        Set<Long> parentIds = new HashSet();
        for(Row row : dyn)
        {
            if(row.getBoolean("isleaf"))
            {
                result.add(row.getString(field));
                continue;
            }
            parentIds.add(row.getLong("masterid"));
            parentIds.add(row.getLong("id"));

        }

        if(parentIds.size()!=0){
            QFilter pFilter = new QFilter("parent","in",parentIds);
            DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
            AccountBookInfo book = filterContext.getBook();
            long org = book.getOrgId();
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);

            DataSet children = QueryServiceHelper.queryDataSet(this.getClass().getName()+".account",
                    "bd_accountview",
                    "id,number,isleaf,masterid",
                    new QFilter[]{pFilter,orgFilter},null);

            getLeafAccount(children,result,field);

        }


    }



    /**
     * Debug-only dump of the grid; any exception is logged and swallowed so tracing cannot break
     * the operation that called it.
     */
    private void printEntryInfos(String entry,String key)
    {
        if(DebugTrace.enable())
        {
            try {
                String prefix = entry.equals("debitentry") ? "debit" : "credit";
                IDataModel model = getModel();
                int  curri = model.getEntryCurrentRowIndex(entry);
                int entryRowCount = model.getEntryRowCount(entry);
                logger.info("[T_preset]printEntryInfos, key: {},entry: {},curri: {},entryRowCount: {}",key,
                        entry,curri,entryRowCount);
                for (int i = 0; i < entryRowCount; i++) {
                    String info =  (String)model.getValue(prefix + "info", i);
                    String cftype =  (String)model.getValue(prefix + "cftype", i);
                    String type =  (String)model.getValue(prefix + "type", i);
                    int count =  (Integer)model.getValue(prefix + "count", i);
                    int levelre =  (Integer)model.getValue(prefix + "levelre", i);
                    int level =  (Integer)model.getValue(prefix + "level", i);
                    String accountid =  (String)model.getValue(prefix + "accountid", i);
                    String account =  (String)model.getValue(prefix + "account", i);
                    BigDecimal amt =  (BigDecimal)model.getValue(prefix + "amount", i);
                    logger.info("[T_preset]printEntryInfos, i: {},info: {}, cftype: {}, type: {}, count: {}, levelre: {}, level: {}, accountid: {}, account: {}, amt: {}",i,
                            info,cftype,type,count,levelre,level,accountid,
                            account,amt);

                }

            }
            catch(Exception e)
            {
                logger.error("[T_preset]printEntryInfos error, entry: {}",entry,e);
            }
        }


    }


    /**
     * Regroups the current row's vouchers by assist group. Account rows (type "1") keep entries on
     * that exact account number and group by assgrp with marker type "31"; cash flow rows (type
     * "2") keep entries on items of that number and group by maincfassgrp with "32".
     */
    private void showAssgrp(String entry) {
        IDataModel model = getModel();
        int curIndex = getModel().getEntryCurrentRowIndex(entry);
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String infoKey = (String) model.getValue(prefix + "info", curIndex);
        Set<Long> ids = getCacheVoucherIds(infoKey);
        DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
        QFilter qfilter = filterContext.getqFilter();
        QFilter idQFilter = new QFilter("id", "in", ids);
        idQFilter.and(qfilter);
        DataSet ds = null;
        String assgrpField = null;
        String assgrptype = null;
        String selectedFields = "id" +
                ",mainstatus" +
                ",entries.id entryid" +
                ",entries.account account" +
                ",entries.account.number number" +
                ",entries.debitlocal debitlocal" +
                ",entries.creditlocal creditlocal" +
                ",entries.maincfitem maincfitem" +
                ",entries.maincfamount maincfamount" +
                ",entries.assgrp assgrp" +
                ",entries.maincfassgrp mcfassgrp";
        try {
            ds = getInitDataSet(idQFilter,selectedFields,false);
            // Drops rows of status 3 vouchers unless the entry already carries a cash flow item.
            ds = ds.filter("mainstatus != '3' or maincfitem != 0L");
            String type = (String) model.getValue(prefix + "type", curIndex);
            String acct = (String) model.getValue(prefix + "account", curIndex);
            if ("1".equals(type)) {
                String acctnumber = acct.split("_")[0];
                acctnumber = acctnumber.trim();
                String exp = "number='" + acctnumber + "'";
                ds = ds.filter(exp);
                assgrpField = "assgrp";
                if(prefix.equals("debit"))
                {
                    // Signs follow the grid: the debit side counts credit minus debit, the credit
                    // side debit minus credit.
                    ds = ds.addField("creditlocal-debitlocal","amt");
                }
                else
                {
                    ds = ds.addField("debitlocal-creditlocal","amt");
                }
                assgrptype = "31";
            }
            else if ("2".equals(type)) {
                String maincfnumber = acct.split("_")[0];
                String maincfIdExp = createMaincfIdExp(maincfnumber);
                ds = ds.filter(maincfIdExp);
                assgrpField = "mcfassgrp";
                if(prefix.equals("debit"))
                {
                    // Entries that already carry an item contribute their maincfamount as stored;
                    // the rest use the side-dependent difference.
                    ds = ds.addField("case when maincfitem!=0 then maincfamount else (creditlocal-debitlocal) end","amt");
                }
                else
                {
                    ds = ds.addField("case when maincfitem!=0 then maincfamount else (debitlocal-creditlocal) end","amt");
                }
                assgrptype = "32";
            }
            Map<String, CashFlowDesignate> map = buildAssgrpItem(ds,assgrpField,assgrptype);
            // The new child rows are written with cftype "2", under the non-cash class.
            updateModel(entry, prefix, model, curIndex, map, "2");
        }
        finally{
            if(null!=ds)
            {
                ds.close();
            }
        }

    }


    /**
     * Sets the non-cash row's count to the number of level-2 rows after it, since rows below the
     * non-cash row belong to its subtree; the cash row is created before it in doQuery.
     */
    private void reloadCount(String entry) {
        IDataModel model = getModel();
        model.updateCache();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        int uncashIndex = getUncashIndex(entry, prefix);
        int entryRowCount = model.getEntryRowCount(entry);
        int count = 0;
        for (int i = uncashIndex + 1; i < entryRowCount; i++) {
            int lever = (Integer) model.getValue(prefix + "level", i);
            if (2 == lever) {
                count++;
            }
        }
        model.setValue(prefix + "count", count, uncashIndex);
        logger.info("reloadCount count : " + count);
        model.updateCache();
    }


    /**
     * Rebuilds the part of the grid affected after a designate or cancel. Depending on where the
     * current row sits (non-cash row, deep cash flow or assist row, level-2 account row, assist
     * row under account grouping) it folds and re-expands, or moves the account subtree via
     * relodaCaseAcctFunc, then recounts the non-cash row.
     */
    private void reload(String entry) {
        IDataModel model = getModel();
        int curIndex = model.getEntryCurrentRowIndex(entry);
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String type = (String) model.getValue(prefix + "type", curIndex);
        String acctInfo = (String) model.getValue(prefix + "account", curIndex);
        // On the non-cash class row the whole subtree is folded and re-expanded by cash flow item.
        if (acctInfo.trim().equals(getUncash())) {
            fold(entry, curIndex);
            showCashFlowItem(entry, curIndex);
        } else {
            String typeAcctOrCfByUncashIndex = checkEntryTypeAcctOrCfByUncashIndex(entry);
            int levelre = (Integer) model.getValue(prefix + "levelre", curIndex);
            // When the row after the non-cash row is a cash flow item, the tree is grouped by item
            // first, so deep rows are moved between items.
            if (levelre >= 3 && (type.equals("2") || type.startsWith("3")) && "2".equals(typeAcctOrCfByUncashIndex)) {
                reloadByTypeExpandCf(entry);

            } else if (levelre >= 3 && (type.equals("2") || type.startsWith("3")) ) {
                /*按科目归集*/
                for (int i = curIndex; i > 0; i--) {
                    levelre = (Integer) model.getValue(prefix + "level", i);
                    if (levelre == 2) {
                        curIndex = i;
                        break;
                    } else {
                        String prefixtype = (String) model.getValue(prefix + "type", i - 1);
                        String infoKey = (String) model.getValue(prefix + "info", i - 1);
                        String acct = (String) model.getValue(prefix + "account", i - 1);
                        acct = acct.split("_")[0];
                        if ("1".equals(prefixtype)   && isLastLevel(infoKey, acct)) {
                            curIndex = i - 1;
                            break;
                        }
                    }
                }
                fold(entry, curIndex);
                showCashFlowItem(entry, curIndex);
            } else if (levelre == 2 && type.equals("1")) {
                //折叠再展开
                fold(entry, curIndex);
                updateAccountAmt(entry, curIndex);
                showCashFlowItem(entry, curIndex);
            } else if ("1".equals(typeAcctOrCfByUncashIndex) ) {
                if (type.startsWith("3")) {
                    fold(entry, curIndex - 1);
                    updateAccountAmt(entry, curIndex - 1);
                    showCashFlowItem(entry, curIndex - 1);
                }
            } else if (levelre == 3 && type.equals("1")) {
                relodaCaseAcctFunc(entry);
            }else if(levelre <= 3) {
                DynamicObjectCollection col = model.getEntryEntity(entry);
                int i=0;
                for(DynamicObject obj:col)
                {
                    if(obj.getString(prefix + "account").trim().equals(getUncash()))
                    {
                        curIndex = i;
                        break;
                    }
                    i++;
                }


                showCashFlowItem(entry, curIndex);
            }else {
                relodaCaseAcctFunc(entry);
            }
            reloadCount(entry);
        }


    }


    /**
     * Re-reads the current row and passes only deep cash flow or assist rows on to
     * relodaCaseAcctFunc.
     */
    private void reloadByTypeExpandCf(String entry) {
        IDataModel model = getModel();
        int curIndex = model.getEntryCurrentRowIndex(entry);
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String type = (String) model.getValue(prefix + "type", curIndex);
        int levelre = (Integer) model.getValue(prefix + "levelre", curIndex);
        if (levelre >= 3 && (type.equals("2") || type.startsWith("3")) ) {
            /*按现金流量项归集*/
            relodaCaseAcctFunc(entry);
        }
    }


    // Type of the row right after the uncash row: "1" account, "2" cash flow item
    private String checkEntryTypeAcctOrCfByUncashIndex(String entry)
    {
        IDataModel model = getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        int uncashIndex = getUncashIndex(entry, prefix);
        int nextIndex = uncashIndex+1;
        String type = (String) model.getValue(prefix+ "type", nextIndex);
        return type;

    }


    /**
     * Moves the current account subtree under the cash flow item just designated, or under the
     * unhandled row after a cancel. It finds or creates the target item row, refreshes amounts and
     * info keys of the target and the old item row, then reshapes rows with reloadTopAcct,
     * reloadEntryTargetData and reloadEntryLastData.
     */
    private void relodaCaseAcctFunc(String entry) {
        IDataModel model = this.getModel();
        model.getDataEntity(true);
        int curIndex = model.getEntryCurrentRowIndex(entry);
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String acctN = ((String)model.getValue(prefix + "account", curIndex)).trim();
        int targetIndex = 0;
        String cfitemName = "";
        // cancelCFItem stores the trimmed label of the cancelled row under this key; it is
        // consumed only when it matches the current row.
        String cancel = this.getPageCache().get("cancelcfitem");
        if (StringUtils.isNotEmpty(cancel) && acctN.equals(cancel)) {
            this.getPageCache().remove("cancelcfitem");
            cfitemName = this.getUnhandle();
            targetIndex = this.getUnhandleIndex(entry, prefix);
        } else {
            // Consumes the addCFItem key set by closedCallBack and turns the item id into its
            // "number_name" label.
            cfitemName = this.getCfitemName();
            targetIndex = this.getTargetCFIndex(entry, cfitemName);
        }

        int acctNumS = this.getAcctIndexS(entry, curIndex);
        boolean isTargetExpand = true;
        // Zero doubles as not found: row 0 holds a class row written by doQuery, never an item
        // row.
        if (0 == targetIndex) {
            Map<String, Object> newCFItemRowResult = this.newCFItemRow(entry, curIndex, cfitemName);
            Object success = newCFItemRowResult.get("success");
            if (false == (Boolean)success) {
                return;
            }

            targetIndex = (Integer)newCFItemRowResult.get("targetIndex");
            isTargetExpand = false;
            // Inserting at or above the current row shifts it down by one, e.g. current 7 with the
            // new row at 5 becomes 8.
            curIndex = curIndex >= targetIndex ? curIndex + 1 : curIndex;
            model.updateCache();
        } else {
            int targetCount = (Integer)model.getValue(prefix + "count", targetIndex);
            String targetAcct = model.getValue(prefix + "account", targetIndex).toString();
            isTargetExpand = targetCount > 0;
            if (isTargetExpand && !targetAcct.equals(this.getUnhandle())) {
                boolean containsAcct = false;
                String curAcct = ((String)model.getValue(prefix + "account", acctNumS)).trim().split("_")[0];
                LinkedHashMap<String, Map<String, Object>> acctCurMap = this.getAcctCurIndexMap(entry, targetIndex, curIndex);

                for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap.entrySet()) {
                    String acct = acctCurMapEntry.getKey().split("_")[0];
                    // Matches by number containment, so a current number 100201 counts as already
                    // under a target child labelled 1002; only otherwise does the target gain a
                    // child.
                    if (curAcct.split("_")[0].contains(acct)) {
                        containsAcct = true;
                        break;
                    }
                }

                if (!containsAcct) {
                    model.setValue(prefix + "count", targetCount + 1, targetIndex);
                }
            }
        }

        acctNumS = this.getAcctIndexS(entry, curIndex);
        int uncashIndex = this.getUncashIndex(entry, prefix);
        Map<String, CashFlowDesignate> cfitmMap = this.buildCFItemData(entry, uncashIndex);
        String targetCfitem = (String)model.getValue(prefix + "account", targetIndex);
        CashFlowDesignate targetCfitemInfo = cfitmMap.get(targetCfitem);
        Map<Long, Set<Long>> key2Voucherids = this.getCache();
        long key;
        if (null != targetCfitemInfo) {
            // An info key of 0 gets a fresh global id; the key then maps to the voucher ids of the
            // freshly built group and the row amount is replaced.
            key = Long.parseLong(model.getValue(prefix + "info", targetIndex).toString());
            if (key == 0L) {
                key = this.batchGenGlobalIds(1)[0];
            }

            key2Voucherids.put(key, targetCfitemInfo.getEntryIds());
            model.setValue(prefix + "info", Long.toString(key), targetIndex);
            model.setValue(prefix + "amount", targetCfitemInfo.getAmt(), targetIndex);
        }

        int cfItemeIndex = this.getCFItemeIndex(entry, acctNumS);
        String cfItemeCur = (String)model.getValue(prefix + "account", cfItemeIndex);
        CashFlowDesignate cfitemCurInfo = cfitmMap.get(cfItemeCur);
        if (null != cfitemCurInfo) {
            key = Long.parseLong(model.getValue(prefix + "info", cfItemeIndex).toString());
            if (key == 0L) {
                key = this.batchGenGlobalIds(1)[0];
            }

            key2Voucherids.put(key, cfitemCurInfo.getEntryIds());
            model.setValue(prefix + "info", Long.toString(key), cfItemeIndex);
            model.setValue(prefix + "amount", cfitemCurInfo.getAmt(), cfItemeIndex);
        }

        // Writes both refreshed mappings back to the page cache before rows are inserted or
        // deleted.
        this.putCache(key2Voucherids);
        int acctNumNew = this.getAcctIndexS(entry, curIndex);
        LinkedHashMap<String, Map<String, Object>> acctCurMap;
        // Three layouts: target just created (old rows only need shrinking), target above the
        // current row (copy the path under it, then shrink the old rows), or target below (copy
        // first, then shrink, so indexes above stay valid).
        if (!isTargetExpand) {
            acctCurMap = this.getAcctCurIndexMap(entry, acctNumNew, curIndex);
            this.reloadEntryLastData(entry, curIndex, acctNumNew, acctCurMap);
        } else if (curIndex > targetIndex) {
            String targetAcct = model.getValue(prefix + "account", targetIndex).toString();
            if (!targetAcct.equals(this.getUnhandle())) {
                curIndex = this.reloadTopAcct(entry, curIndex, targetIndex, acctNumS);
                acctNumNew = this.getAcctIndexS(entry, curIndex);
                acctCurMap = this.getAcctCurIndexMap(entry, acctNumNew, curIndex);
                Map<String, Object> row = new HashMap<>();
                row.put("index", curIndex);
                row.put("count", model.getValue(prefix + "count", curIndex));
                String acct = ((String)model.getValue(prefix + "account", curIndex)).trim();
                acctCurMap.put(acct, row);
                this.reloadEntryLastData(entry, curIndex, acctNumNew, acctCurMap);
                int targetloopIndex = targetIndex;
                this.reloadEntryTargetData(entry, acctCurMap, targetloopIndex);
            }
        } else {
            this.reloadTopAcct(entry, curIndex, targetIndex, acctNumS);
            int targetloopIndex = targetIndex;
            acctCurMap = this.getAcctCurIndexMap(entry, acctNumS, curIndex);
            this.reloadEntryTargetData(entry, acctCurMap, targetloopIndex);
            acctCurMap = this.getAcctCurIndexMap(entry, acctNumS, curIndex);
            this.reloadEntryLastData(entry, curIndex, acctNumNew, acctCurMap);
        }

        // Selecting the target row makes later row-based operations act on it.
        EntryGrid eg = (EntryGrid)this.getControl(entry);
        eg.selectRows(targetIndex);
        model.updateCache();
    }


    /**
     * Collects, from acctNumS through its subtree end, rows deeper than the first child level plus
     * first-level rows whose number contains the current top account number, keyed by trimmed
     * label with their index and count in top-down order; a repeated label keeps the last index.
     */
    private LinkedHashMap<String, Map<String, Object>> getAcctCurIndexMap(String entry, int acctNumS, int curAcctIndex) {
        IDataModel model = this.getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        int assIndex = this.getAssIndex(entry, acctNumS);
        LinkedHashMap<String, Map<String, Object>> acctCurMap = new LinkedHashMap<>(assIndex - acctNumS + 1);
        // The reference level is that of the first child, or of the start row when it has no
        // children below.
        int level = (Integer)model.getValue(prefix + "level", assIndex > acctNumS ? acctNumS + 1 : acctNumS);
        int curAcctNumS = this.getAcctIndexS(entry, curAcctIndex);
        String curAcct = ((String)model.getValue(prefix + "account", curAcctNumS)).trim().split("_")[0];

        for(int i = acctNumS; i <= assIndex; ++i) {
            String acct = ((String)model.getValue(prefix + "account", i)).trim();
            int levelLoop = (Integer)model.getValue(prefix + "level", i);
            if (levelLoop != level || acct.split("_")[0].contains(curAcct)) {
                Map<String, Object> row = new HashMap<>();
                row.put("index", i);
                row.put("count", model.getValue(prefix + "count", i));
                acctCurMap.put(acct, row);
            }
        }

        return acctCurMap;
    }


    /**
     * For each label of the source path, looks for the same label inside the target's subtree; a
     * match is expanded with showAcct when the source row was expanded (count above 0), otherwise
     * only its expanded children are copied one level down. The subtree end is recomputed each
     * time because expansion inserts rows.
     */
    private void reloadEntryTargetData(String entry, LinkedHashMap<String, Map<String, Object>> acctCurMap, int targetloopIndex) {
        IDataModel model = this.getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";

        for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap.entrySet()) {
            String acct = acctCurMapEntry.getKey();
            int assIndexTarget = this.getAssIndex(entry, targetloopIndex);
            int targetAcctIndex = this.getAcctIndexByNum(entry, prefix, acct, targetloopIndex, assIndexTarget);
            if (0 != targetAcctIndex) {
                int count = (Integer)acctCurMapEntry.getValue().get("count");
                if (count > 0) {
                    this.showAcct(entry, targetAcctIndex);
                } else {
                    this.reloadEntryTargetDataShowAcct(entry, targetAcctIndex);
                }
            }

            model.updateCache();
        }

    }


    /**
     * Expands, inside the subtree starting at targetStartIndex, only those rows that are expanded
     * (count above 0) in the same subtree's path map.
     */
    private void reloadEntryTargetDataShowAcct(String entry, int targetStartIndex) {
        IDataModel model = this.getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        LinkedHashMap<String, Map<String, Object>> acctTargetMap = this.getAcctCurIndexMap(entry, targetStartIndex, targetStartIndex);

        for (Map.Entry<String, Map<String, Object>> acctTargetMapEntry : acctTargetMap.entrySet()) {
            String acct = acctTargetMapEntry.getKey();
            int assIndexTarget = this.getAssIndex(entry, targetStartIndex);
            int targetAcctIndex = this.getAcctIndexByNum(entry, prefix, acct, targetStartIndex, assIndexTarget);
            if (0 != targetAcctIndex) {
                int count = (Integer)acctTargetMapEntry.getValue().get("count");
                if (count > 0) {
                    this.showAcct(entry, targetAcctIndex);
                }
            }

            model.updateCache();
        }

    }


    /**
     * Ensures the current account's top row exists under the target; if missing, inserts it right
     * after the target with the current row's amount, count 0 and a fresh info key mapped to the
     * current row's voucher ids, and returns curIndex plus one.
     */
    private int reloadTopAcct(String entry, int curIndex, int targetIndex, int acctNumS) {
        int tc = targetIndex + 1;
        IDataModel model = this.getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String acctNew = (String)model.getValue(prefix + "account", acctNumS);
        int assIndexTarget = this.getAssIndex(entry, targetIndex);
        int targetAcctTopIndex = this.getAcctIndexByNum(entry, prefix, acctNew, targetIndex, assIndexTarget);
        if (0 == targetAcctTopIndex) {
            Map<Long, Set<Long>> infoKey2Voucherids = this.getCache();
            long[] infoKeys = this.batchGenGlobalIds(1);
            Map<String, Object> rowData = new HashMap<>();
            rowData.put("amount", model.getValue(prefix + "amount", curIndex));
            rowData.put("level", model.getValue(prefix + "level", acctNumS));
            rowData.put("levelre", model.getValue(prefix + "levelre", acctNumS));
            rowData.put("account", model.getValue(prefix + "account", acctNumS));
            rowData.put("accountid", model.getValue(prefix + "accountid", acctNumS));
            // The new key points to the same voucher id set as the current row's key.
            infoKey2Voucherids.put(infoKeys[0], infoKey2Voucherids.get(Long.valueOf(model.getValue(prefix + "info", curIndex).toString())));
            rowData.put("info", infoKeys[0]);
            rowData.put("cftype", model.getValue(prefix + "cftype", acctNumS));
            rowData.put("type", model.getValue(prefix + "type", acctNumS));
            rowData.put("count", 0);
            this.addNewEntryRow(entry, prefix, tc, rowData);
            this.putCache(infoKey2Voucherids);
            ++curIndex;
        }

        model.updateCache();
        return curIndex;
    }


    /**
     * First refreshes amounts and info keys of every old path row from per-level queries, then
     * walks the path bottom-up decrementing counts and deleting rows that become empty; if the top
     * account row itself goes, the old item row loses a child or, when it had only one, is
     * deleted.
     */
    private void reloadEntryLastData(String entry, int curIndex, int acctNumS, LinkedHashMap<String, Map<String, Object>> acctCurMap) {
        IDataModel model = this.getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String acctN = (String)model.getValue(prefix + "account", acctNumS);
        int cfItemeIndex = this.getCFItemeIndex(entry, acctNumS);
        int oldCount = (Integer)model.getValue(prefix + "count", cfItemeIndex);
        int oldCFItemIndex = this.getCFItemeIndex(entry, curIndex);
        int curloopIndex = this.getCFItemeIndex(entry, acctNumS);
        Map<Long, Set<Long>> infoKey2Voucherids = this.getCache();

        for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap.entrySet()) {
            String acct = acctCurMapEntry.getKey();
            Integer acctIndexOld = (Integer)acctCurMapEntry.getValue().get("index");
            // Each level is rebuilt from its parent row, starting from the old item row and then
            // following the path indexes.
            Map<String, CashFlowDesignate> acctMap = this.buildAcctCFitemData(entry, curloopIndex);

            for (Map.Entry<String, CashFlowDesignate> e : acctMap.entrySet()) {
                CashFlowDesignate cfitemInfo = e.getValue();
                if (null != cfitemInfo && acct.equals(cfitemInfo.getName())) {
                    infoKey2Voucherids.put(Long.valueOf(model.getValue(prefix + "info", acctIndexOld).toString()), cfitemInfo.getEntryIds());
                    model.setValue(prefix + "amount", cfitemInfo.getAmt(), acctIndexOld);
                    break;
                }
            }

            curloopIndex = acctIndexOld;
        }

        this.putCache(infoKey2Voucherids);
        boolean isChangeCfIteme = false;
        // Iterates a reversed copy so deletions start at the deepest row and shallower indexes
        // stay valid.
        ListIterator<Map.Entry<String, Map<String, Object>>> i = (new ArrayList<>(acctCurMap.entrySet())).listIterator(acctCurMap.size());

        // walk back from the deepest row, removing rows whose count drops to zero
        while(i.hasPrevious()) {
            Map.Entry<String, Map<String, Object>> acctCurMapEntry = i.previous();
            int loopIndex = (Integer)acctCurMapEntry.getValue().get("index");
            int oldAcctCount = (Integer)model.getValue(prefix + "count", loopIndex);
            model.setValue(prefix + "count", oldAcctCount - 1, loopIndex);
            // A row that still has other children keeps itself and its ancestors, so the walk
            // stops.
            if (oldAcctCount > 1) {
                break;
            }

            int acctNumTopIndex = this.getAcctIndexS(entry, loopIndex);
            isChangeCfIteme = loopIndex == acctNumTopIndex;
            model.deleteEntryRow(entry, loopIndex);
            model.updateCache();
        }

        if (isChangeCfIteme) {
            // oldCount was read before any deletion; e.g. an item row with count 1 loses its only
            // account and is removed.
            if (1 != oldCount) {
                boolean containsAcct = false;
                int assIndex = this.getAssIndex(entry, cfItemeIndex);
                LinkedHashMap<String, Map<String, Object>> acctCurMap2 = this.getAcctCurIndexMap(entry, cfItemeIndex, assIndex);

                for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap2.entrySet()) {
                    String acct = acctCurMapEntry.getKey().split("_")[0];
                    if (acctN.split("_")[0].contains(acct)) {
                        containsAcct = true;
                        break;
                    }
                }

                if (!containsAcct) {
                    model.setValue(prefix + "count", oldCount - 1, oldCFItemIndex);
                }
            } else {
                model.deleteEntryRow(entry, cfItemeIndex);
                model.updateCache();
            }
        }

        model.updateCache();
    }


    /**
     * Reads and removes the addCFItem key, returning "" when absent; the "number_name" form
     * matches the labels produced by buildCFItem.
     */
    private String getCfitemName() {
        String cfitemName = "";
        String addCFItem = this.getPageCache().get("addCFItem");
        this.getPageCache().remove("addCFItem");
        logger.info("getCfitemName():addCFItem(指定的现金流量id) -> " + addCFItem);
        if (null != addCFItem) {
            DynamicObject cashflowitem = BusinessDataServiceHelper.loadSingle(Long.valueOf(addCFItem), "gl_cashflowitem");
            String number = cashflowitem.getString("number");
            String name = cashflowitem.getString("name");
            cfitemName = number + "_" + name;
        }

        logger.info("getCfitemName():cfitemName(指定的现金流量名称) -> " + cfitemName);
        return cfitemName;
    }


    // last row index of the subtree starting at curIndex (rows whose level does not drop)
    private int getAssIndex(String entry, int curIndex) {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount(entry);
        if (curIndex == entryRowCount - 1) {
            return curIndex;
        } else {
            String prefix = entry.equals("debitentry") ? "debit" : "credit";
            int index = curIndex;
            int level = (Integer)model.getValue(prefix + "level", index);

            for(int i = curIndex; i < entryRowCount; ++i) {
                int levelN = (Integer)model.getValue(prefix + "level", i);
                if (levelN < level) {
                    break;
                }

                index = i;
                level = levelN;
            }

            return index;
        }
    }


    private int getAcctIndexS(String entry, int curIndex) {
        return this.getAcctIndexS(entry, curIndex, 0);
    }


    /**
     * Finds, scanning up from curIndex and stopping before fromIndex, the row whose number equals
     * the root ancestor number of the nearest account row's account; returns curIndex when that
     * account id is empty and 0 when nothing matches.
     */
    private int getAcctIndexS(String entry, int curIndex, int fromIndex) {
        int index = 0;
        IDataModel model = this.getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String acctId = (String)model.getValue(prefix + "accountid", this.getRightAcctNumIndex(prefix, curIndex));
        if (StringUtils.isEmpty(acctId)) {
            return curIndex;
        } else {
            String topAcct = this.getTopAcct(Long.parseLong(acctId));

            for(int i = curIndex; i > fromIndex; --i) {
                String acctN = ((String)model.getValue(prefix + "account", i)).split("_")[0].trim();
                if (topAcct.equals(acctN)) {
                    index = i;
                    break;
                }
            }

            return index;
        }
    }


    /**
     * Climbs recursively past assist rows, rows with levelre above 3 and rows whose accountid is
     * not numeric, since item rows store a label there; e.g. an assist row under account row 8
     * yields 8. A negative index raises a refresh-the-page error.
     */
    private int getRightAcctNumIndex(String prefix, int index) {
        if (index < 0) {
            logger.error("[T_preset]getRightAcctNumIndex_error, prefix: {}, index: {}", prefix, index);
            throw new KDBizException(ResManager.loadKDString("程序出现异常，请刷新页面后再尝试。", "MainDesignateEdit_24", "fi-gl-formplugin", new Object[0]));
        } else {
            IDataModel model = this.getModel();
            String type = (String)model.getValue(prefix + "type", index);
            if (type.startsWith("3")) {
                index = this.getRightAcctNumIndex(prefix, index - 1);
            }

            int levelre = (Integer)this.getModel().getValue(prefix + "levelre", index);
            if (levelre > 3) {
                index = this.getRightAcctNumIndex(prefix, index - 1);
            }

            String acctId = (String)this.getModel().getValue(prefix + "accountid", index);
            if (!this.isNumberMatches(acctId)) {
                index = this.getRightAcctNumIndex(prefix, index - 1);
            }

            return index;
        }
    }


    /**
     * Accepts an optional sign followed by digits; the empty string also matches.
     */
    private boolean isNumberMatches(String str) {
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    /**
     * Item key passed to itemClick to force a full refresh when the grid no longer matches the
     * data.
     */
    private static final String EVENT_ITEM_CLICK = "refresh";

    private static final String KEY_BILLSTATUS = "billstatus";

    private static final String KEY_AMOUNT = "amount";

    private static final String KEY_LEVEL = "level";

    private static final String KEY_ACCOUNT = "account";

    private static final String KEY_ACCOUNTID = "accountid";

    private static final String KEY_INFO = "info";

    private static final String KEY_CFTYPE = "cftype";

    private static final String KEY_TYPE = "type";

    private static final String KEY_LEVELRE = "levelre";

    private static final String KEY_COUNT = "count";


    /**
     * Returns the insertion index that keeps item rows ordered by number after the unhandled row.
     * With item rows 1101 and 1103 and new item 1102, loading by number gives 1101, 1102, 1103;
     * 1102 is in the middle, so the index is that of the next item row after 1101, i.e. the 1103
     * row.
     */
    private int calculateCFItemIndex(String entry, String cfitemName) {
        IDataModel model = getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        DynamicObjectCollection col = model.getEntryEntity(entry);

        // 获取未指定现金流量项目行的下标
        int moveToIndex = getUncashIndex(entry, prefix);

        if (MainDesignateEdit.getUnhandle().equals(cfitemName)) {
            return moveToIndex;
        }
        // 到此说明不是选择的未处理的分录行,则判断当前分录中是否含有现金流量
        Map<String, Integer> cfitemNumMap = new HashMap<String, Integer>();
        for (int j = 0; j < col.size(); j++) {
            DynamicObject obj = (DynamicObject) col.get(j);
            String typeF = obj.getString(prefix + KEY_TYPE);
            String cftypeF = obj.getString(prefix + KEY_CFTYPE);
            // cftype 1--现金科目 2--现金流量
            // type 1--科目 2--现金流量科目 3-辅助项目
            if (("2".equals(cftypeF)) && ("2".equals(typeF))) {
                String acctF = obj.getString(prefix + KEY_ACCOUNT);
                acctF = acctF.split("_")[0];
                cfitemNumMap.put(acctF, j);
            }
        }
        // 说明没有现金流量
        if (cfitemNumMap.size() == 0) {
            return moveToIndex + 1;
        } else if (cfitemNumMap.size() == 1) {
            // 判断现金流量是否是未处理
            String cfitemNameEntryOne = cfitemNumMap.keySet().iterator().next().split("_")[0];
            if (MainDesignateEdit.getUnhandle().equals(cfitemNameEntryOne)) {
                // 定位到末尾
                moveToIndex = col.size();
                return moveToIndex;
            }
        }
        // 去掉未处理
        cfitemNumMap.remove(getUnhandle());
        // The new item's map value is never read as an index, since only the item preceding it in
        // number order is looked up.
        cfitemNumMap.put(cfitemName.split("_")[0], 0);
        // 按编码顺序查询现金流量项目
        QFilter itemNumberFilter = new QFilter("number", "in", cfitemNumMap.keySet().toArray());
        DynamicObject[] cashflowitems =
                BusinessDataServiceHelper.load("gl_cashflowitem", "number", new QFilter[] {itemNumberFilter}, "number");

        for (int j = 0; j < cashflowitems.length; j++) {
            DynamicObject cashflowitem = cashflowitems[j];
            if (cashflowitem.getString("number").equals(cfitemName.split("_")[0])) {
                // 排在第一位
                if (j == 0 || cashflowitems.length == 1) {

                    // 找到未处理行
                    int unhandleIndex = getUnhandleIndex(entry, prefix);
                    // 没有未处理行时直接定位到未指定现金流量行
                    if (0 == unhandleIndex) {
                        moveToIndex = getUncashIndex(entry, prefix);
                    } else {
                        moveToIndex = getNextCFItemeIndex(entry, unhandleIndex);
                    }
                } else if (j == cashflowitems.length - 1) { // 排在最后一位
                    // 定位到末尾
                    moveToIndex = col.size();

                } else {
                    DynamicObject lastCashflowitem = cashflowitems[j - 1];
                    int lastCFIndex = cfitemNumMap.get(lastCashflowitem.getString("number"));
                    moveToIndex = getNextCFItemeIndex(entry, lastCFIndex);
                }
                break;
            }
        }
        return moveToIndex;
    }


    /***********************************************
     *
     * 描述：生成新的现金流量的行
     *
     * @param entry
     * @param curIndex
     * @param cfitemName
     * @return Map<String,Object>
     ***********************************************/
    private Map<String, Object> newCFItemRow(String entry, int curIndex, String cfitemName) {
        Map<String, Object> result = new HashMap<String, Object>(2);
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        Map<String, CashFlowDesignate> map = getCollCashFlowDesignate(entry, curIndex);
        CashFlowDesignate cashFlowDesignate = map.get(cfitemName);
        if (null == cashFlowDesignate) {
            // 说明不存在，刷新页面
            itemClick(new ItemClickEvent(this, EVENT_ITEM_CLICK, null));
            logger.error("newCFItemRow（）,新增现金流量时找不到现金流量项目，现金流量：" + cfitemName);
            result.put("success", Boolean.FALSE);
            return result;
        }
        // 重新计算index
        int level = 2;
        int targetIndex = calculateCFItemIndex(entry, cfitemName);
        // 生成唯一标识
        long[] infoKey = batchGenGlobalIds(1);

        // 修改凭证分录缓存中key的值
        Map<Long, Set<Long>> voucherIdCache = getCache();
        voucherIdCache.put(infoKey[0], cashFlowDesignate.getEntryIds());
        putCache(voucherIdCache);
        Map<String, Object> rowData = new HashMap<String, Object>();
        rowData.put(KEY_AMOUNT, cashFlowDesignate.getAmt());
        rowData.put(KEY_LEVEL, level);
        rowData.put(KEY_ACCOUNT, cashFlowDesignate.getName());
        // accountid receives the label, which is non-numeric, so getRightAcctNumIndex skips item
        // rows.
        rowData.put(KEY_ACCOUNTID, cashFlowDesignate.getName());
        rowData.put(KEY_INFO, infoKey[0]);
        rowData.put(KEY_CFTYPE, "2");// 1--现金科目 2--现金流量
        rowData.put(KEY_TYPE, cashFlowDesignate.getType()); // 1--科目 2--现金流量科目 3-辅助项目
        rowData.put(KEY_LEVELRE, level);
        rowData.put(KEY_COUNT, 0);
        addNewEntryRow(entry, prefix, targetIndex, rowData);
        result.put("success", Boolean.TRUE);
        result.put("targetIndex", targetIndex);
        return result;
    }


    /***********************************************
     *
     * 描述：取得目标现金流量应该在的位置
     *
     * @param entry
     * @param cfitemName
     * @return int
     ***********************************************/
    private int getTargetCFIndex(String entry, String cfitemName) {
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        int index = getAcctIndexByNum(entry, prefix, cfitemName);
        return index;
    }


    /***********************************************
     *
     * 描述：取得当前分录现金流量行的位置
     *
     * @param entry
     * @param curIndex
     * @return int
     ***********************************************/
    private int getCFItemeIndex(String entry, int curIndex) {
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        int index = 0;
        IDataModel model = getModel();
        for (int i = curIndex; i > 0; i--) {
            if ("2".equals(model.getValue(prefix + KEY_CFTYPE, i)) && "2".equals(model.getValue(prefix + KEY_TYPE, i))) {
                index = i;
                break;
            }
        }
        return index;
    }


    /***********************************************
     *
     * 描述：取得下一现金流量行的位置
     *
     * @param entry
     * @param curIndex
     * @return int
     ***********************************************/
    private int getNextCFItemeIndex(String entry, int curIndex) {
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        IDataModel model = getModel();
        DynamicObjectCollection col = model.getEntryEntity(entry);
        int index = col.size() - 1;
        for (int i = curIndex + 1; i < col.size(); i++) {
            // cftype 1--现金科目 2--现金流量
            // type 1--科目 2--现金流量科目 3-辅助项目
            if ("2".equals((String) model.getValue(prefix + KEY_CFTYPE, i))
                    && "2".equals((String) model.getValue(prefix + KEY_TYPE, i))) {
                index = i;
                break;
            }
        }
        return index;
    }


    /***********************************************
     *
     * 描述：获取符合编码的所有的最底层科目成集合
     *
     * @param acctNum
     * @return Set<String>
     ***********************************************/
    private Set<String> getAcct(String acctNum) {
        Set<String> result = new HashSet<String>();
        getLeafAccount(getDataSetByNumber(acctNum), result, "number");
        return result;
    }


    /***********************************************
     *
     * 描述：新增分录行
     *
     * @param entry
     * @param prefix
     * @param index
     * @return void
     ***********************************************/
    private void addNewEntryRow(String entry, String prefix, int index, Map<String, Object> rowData) {
        DynamicObject rowObj = new DynamicObject(
            (DynamicObjectType) getModel().getDataEntityType().getAllEntities().get(entry));
        rowObj.set(prefix + KEY_ACCOUNT, rowData.get(KEY_ACCOUNT));
        rowObj.set(prefix + KEY_ACCOUNTID, rowData.get(KEY_ACCOUNTID));
        rowObj.set(prefix + KEY_AMOUNT, rowData.get(KEY_AMOUNT));
        rowObj.set(prefix + KEY_INFO, rowData.get(KEY_INFO));
        rowObj.set(prefix + KEY_LEVEL, rowData.get(KEY_LEVEL));
        rowObj.set(prefix + KEY_LEVELRE, rowData.get(KEY_LEVELRE));
        rowObj.set(prefix + KEY_CFTYPE, rowData.get(KEY_CFTYPE));
        rowObj.set(prefix + KEY_TYPE, rowData.get(KEY_TYPE));
        rowObj.set(prefix + KEY_COUNT, rowData.get(KEY_COUNT));
        // 缓存新增行的数据
        getPageCache().put("newrowdatamap", SerializationUtils.toJsonString(rowData));

        getModel().createNewEntryRow(entry, index, rowObj);
        getModel().setValue(prefix + KEY_AMOUNT, rowData.get(KEY_AMOUNT), index);
        getModel().setValue(prefix + KEY_LEVEL, rowData.get(KEY_LEVEL), index);
        getModel().setValue(prefix + KEY_ACCOUNT, rowData.get(KEY_ACCOUNT), index);
        getModel().setValue(prefix + KEY_ACCOUNTID, rowData.get(KEY_ACCOUNTID), index);
        getModel().setValue(prefix + KEY_INFO, rowData.get(KEY_INFO), index);
        getModel().setValue(prefix + KEY_CFTYPE, rowData.get(KEY_CFTYPE), index);
        getModel().setValue(prefix + KEY_TYPE, rowData.get(KEY_TYPE), index);
        getModel().setValue(prefix + KEY_LEVELRE, rowData.get(KEY_LEVELRE), index);
        getModel().setValue(prefix + KEY_COUNT, rowData.get(KEY_COUNT), index);
        getModel().updateCache();
    }


    /***********************************************
     *
     * 描述：找到未处理现金流量分录
     *
     * @param entry
     * @param prefix
     * @return int
     ***********************************************/
    private int getUnhandleIndex(String entry, String prefix) {
        return getAcctIndexByNum(entry, prefix, getUnhandle());
    }


    /***********************************************
     *
     * 描述：找到未指定现金流量的分录
     *
     * @param entry
     * @param prefix
     * @return int
     ***********************************************/
    private int getUncashIndex(String entry, String prefix) {
        return getAcctIndexByNum(entry, prefix, getUncash());
    }


    /***********************************************
     *
     * 描述:根据科目编码获取科目的分录索引 如果找不到则返回0
     *
     * @param acctNo
     * @return int
     ***********************************************/
    private int getAcctIndexByNum(String entry, String prefix, String acctNo) {
        // 重新取的分录对象,并不是旧的对象
        DynamicObjectCollection col = getModel().getEntryEntity(entry);
        int index = 0;
        for (int i = 0; i <= col.size() - 1; i++) {
            DynamicObject obj = (DynamicObject) col.get(i);
            // 找到第一个匹配的行就返回
            if (obj.getString(prefix + KEY_ACCOUNT).trim().equals(acctNo)) {
                index = i;
                break;
            }
        }
        return index;
    }


    /***********************************************
     *
     * 描述:在指定范围内根据科目编码获取科目的分录索引 如果找不到则返回0
     *
     * @param acctNo
     * @return int
     ***********************************************/
    private int getAcctIndexByNum(String entry, String prefix, String acctNo, int from, int to) {
        DynamicObjectCollection col = getModel().getEntryEntity(entry);
        if (to == 0) {
            to = col.size() - 1;
        }
        int index = 0;
        for (int i = from; i <= to; i++) {
            DynamicObject obj = (DynamicObject) col.get(i);
            if (obj.getString(prefix + KEY_ACCOUNT).trim().equals(acctNo)) {
                index = i;
                break;
            }
        }
        return index;
    }


    /***********************************************
     *
     * 描述:获取现金流量集合
     *
     * @param entry
     * @param curIndex
     * @return Map<String,CashFlowDesignate>
     ***********************************************/
    private Map<String, CashFlowDesignate> getCollCashFlowDesignate(String entry, int curIndex) {
        Map<String, CashFlowDesignate> map = null;
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        IDataModel model = getModel();
        String infoKey = (String) model.getValue(prefix + KEY_INFO, curIndex);
        Set<Long> ids = getCacheVoucherIds(infoKey);
        FilterContext filterContext = getFilterContextFromPageCache();
        QFilter qfilter = (QFilter) filterContext.getqFilter();
        QFilter idQFilter = new QFilter("id", "in", ids);
        idQFilter.and(qfilter);

        DataSet ds = null;
        String selectedFields =
                "id,mainstatus,entries.id entryid,entries.account account,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.maincfitem maincfitem,entries.maincfamount maincfamount";

        try {
            ds = getInitDataSet(idQFilter, selectedFields, false);
            ds = ds.filter("mainstatus != '3' or maincfitem != 0L");
            if (entry.equals("debitentry")) {
                ds = ds.addField("case when maincfitem!=0 then maincfamount else (creditlocal-debitlocal) end", "amt");
            } else {
                ds = ds.addField("case when maincfitem!=0 then maincfamount else (debitlocal-creditlocal) end", "amt");
            }
            map = buildCFItem(ds);
        } finally {
            if (null != ds) {
                ds.close();
            }
        }
        return map;
    }


    /***********************************************
     *
     *
     * 描述: 单个取消辅助的范围将选择的辅助范围内全部清空
     *
     * @param entry
     * @return boolean
     ***********************************************/
    private boolean cancelCFItem(String entry) {
        boolean isSucc = false;
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        IDataModel model = getModel();
        // 当前分录
        int curIndex = model.getEntryCurrentRowIndex(entry);
        // 当前分录所在的现金流量

        getPageCache().put("cancelcfitem", ((String) model.getValue(prefix + KEY_ACCOUNT, curIndex)).trim());

        QFilter qfilter = this.cancelCFItemQFilter(entry, curIndex);
        Set<String> bookIds = new HashSet<>();
        List<DynamicObject> vouList = new ArrayList<>();
        List<Object[]> paramList = new ArrayList<>();
        checkParam(qfilter);
        boolean hasAuditVchs = false;
        long orgId = this.getFilterValue("org.id");
        long bookTypeId = this.getFilterValue("booktype.id");
        try (DataSet ds = QueryServiceHelper.queryDataSet("fi.gl.MainDesignate.cancelCF", "gl_voucher",
                "id, billstatus, entries.id, period", qfilter.toArray(), null)) {
            List<Long> entryIds = new ArrayList<>();
            long voucherId = 0L;
            for (Row r : ds) {
                // 如果不允许则跳过
                if (!GLUtil.isCurrentVoucherAllowModifyCF(orgId, bookTypeId, r.getLong("period"),
                        r.getString(KEY_BILLSTATUS))) {
                    hasAuditVchs = true;
                    continue;
                }
                // A voucher id change closes the previous voucher's group before the new row
                // starts one.
                if (voucherId != 0L && r.getLong("id").longValue() != voucherId) {
                    CashFlowItemHelper.calVoucherStatus(voucherId, entryIds, "1", bookIds, paramList,
                            vouList);
                    entryIds.clear();
                }
                voucherId = r.getLong("id");
                if (r.getLong("entries.id").longValue() != 0L) {
                    entryIds.add(r.getLong("entries.id"));
                }
            }

            if (voucherId != 0L) {
                CashFlowItemHelper.calVoucherStatus(voucherId, entryIds, "1", bookIds, paramList,
                        vouList);
            }
            CashFlowItemHelper.saveData(paramList, vouList);
            if (!CollectionUtils.isEmpty(paramList)) {
                // Success means at least one parameter row was produced.
                isSucc = true;
            }
        } finally {
            if (!bookIds.isEmpty()) {
                CashFlowItemHelper.calBal(bookIds);
            }
        }

        if (hasAuditVchs) {
            this.getView()
                    .showTipNotification(
                        ResManager.loadKDString(
                            "“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改现金流量项目。",
                            "MainDesignateEdit_27", "fi-gl-formplugin"));
        }
        return isSucc;
    }


    /***********************************************
     *
     * 描述：取消辅助的循环索引
     *
     * @param entry
     * @param index
     * @return int
     ***********************************************/
    private int cancelCFItemLoopRightIndex(String entry, int index) {
        int rightIndex = index;
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String type = (String) getModel().getValue(prefix + KEY_TYPE, index);
        if (type.startsWith("3")) {
            rightIndex = cancelCFItemLoopRightIndex(entry, index - 1);
        }
        return rightIndex;
    }


    /***********************************************
     *
     * 描述：单个取消的过滤条件
     *
     * @param entry
     * @param index
     * @return QFilter
     ***********************************************/
    private QFilter cancelCFItemQFilter(String entry, int index) {
        IDataModel model = getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        QFilter qfilter = null;
        String acctN = ((String) model.getValue(prefix + KEY_ACCOUNT, index)).trim();

        // 如果是未指定现金流量
        if (acctN.equals(getUncash())) {
            FilterContext filterContext = getFilterContextFromPageCache();
            qfilter = (QFilter) filterContext.getqFilter();
        } else {
            // 辅助项目行需向上找到所属的科目或现金流量行
            index = cancelCFItemLoopRightIndex(entry, index);

            acctN = ((String) model.getValue(prefix + KEY_ACCOUNT, index)).trim();
            String type = (String) model.getValue(prefix + KEY_TYPE, index);

            // 区分成科目编码和现金流量编码
            String item = null;
            if (type.equals("1")) {
                item = "entries.account.number";
            } else if (type.equals("2")) {
                item = "entries.maincfitem.number";
            }
            QFilter facctNum = null;
            if (acctN.equals(getUnhandle())) {
                facctNum = new QFilter("entries.maincfitem", "=", 0);
            } else {
                String acctNum = acctN.split("_")[0];
                String cftype = (String) model.getValue(prefix + KEY_CFTYPE, index);
                // 现金流量行按编码精确匹配
                if (("2".equals(cftype)) && ("2".equals(type))) {
                    facctNum = new QFilter(item, "=", acctNum);
                } else {
                    // 获取最底层的科目
                    Set<String> acctCol = getAcct(acctNum);
                    facctNum = new QFilter(item, "in", acctCol);
                }
            }

            String infoKey = (String) model.getValue(prefix + KEY_INFO, index);
            Set<Long> ids = getCacheVoucherIds(infoKey);
            QFilter fid = new QFilter("id", "in", ids);
            qfilter = fid.and(facctNum);
        }
        return qfilter;
    }


    /***********************************************
     *
     * 描述:将当前行范围内的分录指定为相应的现金流量项
     *
     * @param id
     * @param assgrpId
     * @return boolean
     ***********************************************/
    private boolean setCFItem(long id, long assgrpId) {
        FilterContext filterContext;
        // Set by afterDoOperation before the confirm dialog, so it names the grid the user acted
        // on.
        String entry = getPageCache().get("entrykey");
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        IDataModel model = getModel();
        // 当前分录
        int curIndex = model.getEntryCurrentRowIndex(entry);
        String acctN = ((String) model.getValue(prefix + KEY_ACCOUNT, curIndex)).trim();
        String infoKey = (String) model.getValue(prefix + KEY_INFO, curIndex);
        Set<Long> ids = getCacheVoucherIds(infoKey);
        filterContext = getFilterContextFromPageCache();
        QFilter qfilter = filterContext.getqFilter();
        QFilter fidQF = new QFilter("id", "in", ids);
        fidQF.and(qfilter);
        // 如果不是未指定现金流量
        if (!acctN.equals(getUncash())) {
            // 当前分录的类型
            String type = (String) model.getValue(prefix + KEY_TYPE, curIndex);

            // 区分成科目编码和现金流量编码
            String item = null;
            QFilter facct = null;
            if ("1".equals(type)) {
                item = "entries.account.number";
                // 需要向左寻找账表过滤条件
                int levelre = (Integer) model.getValue(prefix + KEY_LEVELRE, curIndex);
                // An account row at levelre 3 sits under an item row, so the item, or no item for
                // the unhandled row, narrows the entries.
                if (levelre == 3) {
                    String num = getAcctNum(model, prefix, curIndex, 2);
                    if (!getUnhandle().equals(num)) {
                        facct = new QFilter("entries.maincfitem.number", "=", num);
                    } else {
                        facct = new QFilter("entries.maincfitem", "=", 0);
                    }
                }
            } else if ("2".equals(type)) {
                item = "entries.maincfitem.number";
                // 需要向左寻找账表过滤条件
                int levelre = (Integer) model.getValue(prefix + KEY_LEVELRE, curIndex);
                // An item row at levelre 3 sits under an account row, so the account's leaves, or
                // its own number when there are none, narrow the entries.
                if (levelre == 3) {
                    String acctNum = getAcctNum(model, prefix, curIndex, 2);
                    Set<String> result = new HashSet<>();
                    // 获取最底层的科目
                    getLeafAccount(this.getDataSetByNumber(acctNum), result, "number");
                    facct = new QFilter("entries.account.number", "=", acctNum);
                    if (result.size() > 0) {
                        facct = new QFilter("entries.account.number", "in", result);
                    }
                }
            } else if (type.startsWith("3")) {
                if (type.startsWith("31")) {
                    // 取出账表过滤条件
                    int levelre = (Integer) model.getValue(prefix + KEY_LEVELRE, curIndex);
                    if (levelre == 3) {
                        facct = new QFilter("entries.account.number", "=", getAcctNum(model, prefix, curIndex, 2));
                    } else if (levelre == 4) {
                        String _acct = getAcctNum(model, prefix, curIndex, 3);
                        String _cfitem = getAcctNum(model, prefix, curIndex, 2);
                        facct = new QFilter("entries.account.number", "=", _acct);
                        if (getUnhandle().equals(_cfitem)) {
                            facct = facct.and(new QFilter("entries.maincfitem", "=", 0));
                        } else {
                            facct = facct.and(new QFilter("entries.maincfitem.number", "=", _cfitem));
                        }
                    }

                } else {
                    // 取出账表过滤条件
                    int levelre = (Integer) model.getValue(prefix + KEY_LEVELRE, curIndex);
                    if (levelre == 3) {
                        String num = getAcctNum(model, prefix, curIndex, 2);
                        if (!getUnhandle().equals(num)) {
                            facct = new QFilter("entries.maincfitem.number", "=", num);
                        } else {
                            facct = new QFilter("entries.maincfitem", "=", 0);
                        }
                    } else if (levelre == 4) {
                        String _acct = getAcctNum(model, prefix, curIndex, 2);
                        String _cfitem = getAcctNum(model, prefix, curIndex, 3);
                        facct = new QFilter("entries.account.number", "=", _acct);
                        if (getUnhandle().equals(_cfitem)) {
                            facct = facct.and(new QFilter("entries.maincfitem", "=", 0));
                        } else {
                            facct = facct.and(new QFilter("entries.maincfitem.number", "=", _cfitem));
                        }
                    }
                }
            }

            QFilter facctNum = null;
            if (acctN.equals(getUnhandle())) {
                facctNum = new QFilter("entries.maincfitem", "=", 0);
            } else if (!type.startsWith("3") && type.equals("1")) {
                String acctNum = acctN.split("_")[0];
                Set<String> accts = getAcct(acctNum);
                facctNum = new QFilter(item, "in", accts);
            } else if (!type.startsWith("3")) {
                String acctNum = acctN.split("_")[0];
                facctNum = new QFilter(item, "=", acctNum);
            } else if (type.startsWith("3")) {
                String exp = null;
                String[] types = type.split("_");
                if (type.startsWith("31")) {
                    exp = "entries.assgrp";
                } else {
                    exp = "entries.maincfassgrp";
                }
                facctNum = new QFilter(exp, "=", GLUtil.transferStr2Long(types[1]));
            }

            fidQF.and(facctNum);

            if (facct != null) {
                fidQF.and(facct);
            }

        }
        // Designation runs in voucher-id chunks with this filter.
        return designateV1Single(fidQF, id, assgrpId, ids);
    }


  /**
   *  获取当前行上方指定科目级次对应的科目编码
   * @param m dataModel
   * @param prefix 前缀
   * @param curIndex 当前行号
   * @param expectLevel 目标级次
   * @return 科目编码
   */
  private String getAcctNum(IDataModel m, String prefix, int curIndex, int expectLevel) {
    for (int i = curIndex - 1; i > 0; i--) {
      int level = (int) m.getValue(prefix + "levelre", i);
      if (level == expectLevel) {
        String acctN = ((String) m.getValue(prefix + "account", i)).trim();
        String acctNum = acctN.split("_")[0];
        return acctNum;
      }
    }
    return null;
  }


  /**
   * 合并收缩
   *
   * @param entry
   *          分录值
   * @param curIndex
   *          当前行
   */
  private void fold(String entry, int curIndex) {
    String prefix = entry.equals("debitentry") ? "debit" : "credit";
    IDataModel model = getModel();
    int level = (int) model.getValue(prefix + "level", curIndex);
    int count = (int) model.getValue(prefix + "count", curIndex);
    count += getDisplayCount(model, curIndex, entry, prefix, level);
    for (int i = count + curIndex; i > curIndex; i--) {
      model.deleteEntryRow(entry, i);
    }
    model.setValue(prefix + "count", 0, curIndex);
    model.updateCache();
  }


  /**
   * 获取当前行下显示的行数
   *
   * @param model
   *          模型
   * @param curIndex
   *          当前行
   * @param entry
   *          分录
   * @param prefix
   *          前缀
   * @param curLevel
   *          当前等级
   * @return 显示的行数
   */
  private int getDisplayCount(IDataModel model, int curIndex, String entry, String prefix, int curLevel) {
    int size = model.getEntryRowCount(entry);
    int num = 0;
    for (int i = curIndex + 1; i < size; i++) {
      if (curLevel < (int) model.getValue(prefix + "level", i)) {
        num += (int) model.getValue(prefix + "count", i);
        continue;
      }
      break;
    }
    return num;
  }


  /**
   * 更新当前行至科目起始行之间各行的金额
   *
   * @param entry
   *          借或贷
   * @param curIndex
   *          当前行
   */
  private void updateAccountAmt(String entry, int curIndex) {
    String prefix = entry.equals("debitentry") ? "debit" : "credit";
    IDataModel model = getModel();
    int acctIndexS = getAcctIndexS(entry, curIndex, 0);
    // TODO 循环查库
    for (int i = curIndex; i >= acctIndexS; i--) {
      BigDecimal amt = BigDecimal.ZERO;
      Map<String, CashFlowDesignate> stringCashFlowDesignateMap = buildCFItemData(entry, i);
      for (Map.Entry<String, CashFlowDesignate> stringCashFlowDesignateEntry : stringCashFlowDesignateMap.entrySet()) {
        CashFlowDesignate value = stringCashFlowDesignateEntry.getValue();
        amt = amt.add(value.getAmt());
      }
      model.setValue(prefix + "amount", amt, i);
    }
  }


  /**
   * 根据不同的分录和当前行 展示相应的现金流量表的详细信息
   *
   * @param entry
   *          分录
   * @param curIndex
   *          当前行
   */
  private void showCashFlowItem(String entry, int curIndex) {
    String prefix = entry.equals("debitentry") ? "debit" : "credit";
    IDataModel model = getModel();
    // 现金流量项目注意分先后，所以使用的是Map<String, CashFlowDesignate>
    Map<String, CashFlowDesignate> map = buildCFItemData(entry, curIndex);

    updateModel(entry, prefix, model, curIndex, map, "2");
  }


  /**
   * 主表现金流量数据创建
   *
   * @param entry
   *          entry key value
   * @param curIndex
   *          当前行值
   * @return map 返回主表现金流创建数据
   */
  private Map<String, CashFlowDesignate> buildCFItemData(String entry, int curIndex) {
    // 主表现金流量类型:2
    Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
    String prefix = entry.equals("debitentry") ? "debit" : "credit";
    IDataModel model = getModel();
    String infoKey = (String) model.getValue(prefix + "info", curIndex);
    Set<Long> ids = getCacheVoucherIds(infoKey);
    FilterContext filterContext = getFilterContextFromPageCache();
    QFilter qfilter = filterContext.getqFilter();
    QFilter idQFilter = new QFilter("id", "in", ids);
    DataSet ds = null;
    String selectedFields =
        "id,mainstatus,entries.id entryid,entries.account account,entries.account.number number,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.maincfitem maincfitem,entries.maincfamount maincfamount";
    try {
      idQFilter.and(qfilter);
      ds = getInitDataSet(idQFilter, selectedFields, false);
      // 过滤不需要生成现金流量项目的记录：已注销的且没有记录主表现金流量项目
      ds = ds.filter("mainstatus != '3' or maincfitem != 0L");
      // 根据科目过滤某些分录
      String acct = (String) model.getValue(prefix + "account", curIndex);
      if (!getUncash().equals(acct)) {
        String acctnumber = ((String) model.getValue(prefix + "account", curIndex)).split("_")[0];
        acctnumber = acctnumber.trim();
        DataSet dataSet = getDataSetByNumber(acctnumber);
        Set<String> result = new HashSet<>();
        getLeafAccount(dataSet, result, "number");
        String exp = "number=" + "'" + acctnumber + "'";
        if (result.size() > 0) {
          exp = "number in ( " + "\'" + String.join("\',\'", result) + "\'" + " ) ";
          ds = ds.filter(exp);
        }
      }

      if (entry.equals("debitentry")) {
        // 未指定主表现金流量项目时，借方取 贷-借，贷方取 借-贷
        ds = ds.addField("case when maincfitem!=0 then maincfamount else (creditlocal-debitlocal) end", "amt");
      } else {
        ds = ds.addField("case when maincfitem!=0 then maincfamount else (debitlocal-creditlocal) end", "amt");
      }
      map = buildCFItem(ds);

    } finally {
      if (null != ds) {
        ds.close();
      }
    }
    return map;
  }


  /**
   * 获取辅助项的金额
   * 
   * @param ds
   *          数据集
   * @param assgrpField
   *          辅助项字段
   * @param assgrptype
   *          entrytype标志
   * @return 计算结果map<assgrp,cfItem>
   */
  private Map<String, CashFlowDesignate> buildAssgrpItem(DataSet ds, String assgrpField, String assgrptype) {

    // 辅助项类型：3
    Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
    List<Long> assgrpId = new ArrayList<>(16);

    for (Row row : ds) {
      // 获取单条辅助项id
      String key = row.getLong(assgrpField) != 0L ? row.getString(assgrpField) : getNonassgrp();
      CashFlowDesignate cf = null;
      if (map.get(key) == null) {
        if (!getNonassgrp().equals(key)) {
          assgrpId.add(Long.valueOf(key));
        }
        // 第一个辅助项的现金流量项目金额：辅助项id的借方金额或贷方金额
        Set<Long> set = new HashSet<>(16);
        set.add(row.getLong("id"));
        cf = new CashFlowDesignate();
        map.put(key, cf);
        cf.setAmt(row.getBigDecimal("amt"));
        cf.setName(key);
        cf.setEntryIds(set);
      } else {
        cf = map.get(key);
        cf.setAmt(cf.getAmt().add(row.getBigDecimal("amt")));
        cf.getEntryIds().add(row.getLong("id"));
      }
    }
    // 更新名称
    DynamicObjectCollection col = QueryServiceHelper.query("gl_assist", "id,assvals", new QFilter[] {new QFilter("id", "in", assgrpId)});
    Map<String, String> newName = new HashMap<>(col.size());
    for (DynamicObject obj : col) {
      StringBuilder itemsStr = new StringBuilder();
      JSONObject vauleJson = JSONObject.parseObject(obj.getString("assvals"));
      for (Map.Entry<String, Object> entry : vauleJson.entrySet()) {
        QFilter q = new QFilter("flexfield", "=", entry.getKey());
        Map<Object, DynamicObject> asstacttypes =
            BusinessDataServiceHelper.loadFromCache("bd_asstacttype", "number,valuetype,valuesource,assistanttype", new QFilter[] {q});
        // Flex fields with no dimension type are skipped; more than one is treated as corrupt data
        // and aborts the expansion.
        if (asstacttypes.isEmpty()) {
          continue;
        } else if (asstacttypes.size() > 1) {
          throw new KDBizException(String.format("%1$s%2$s%3$s",
              ResManager.loadKDString("核算维度数据异常,flexfield = ", "MainDesignateEdit_14", "fi-gl-formplugin", new Object[0]), entry.getKey(),
              ResManager.loadKDString(" 重复", "MainDesignateEdit_15", "fi-gl-formplugin", new Object[0])));
        }
        DynamicObject asstacttype = asstacttypes.values().iterator().next();
        // Value types 1 and 3 print either the raw value, when no value source is set, or the name
        // of the referenced base data record; type 2 prints the name of assistant data.
        if ("1".equals(asstacttype.getString("valuetype")) || "3".equals(asstacttype.getString("valuetype"))) {
          String flexName = asstacttype.getString("name");
          String formid = asstacttype.getString("valuesource.id");
          // 自由核算项或者自有的基础资料类型
          if (formid == null) {
            itemsStr.append(flexName).append(':').append(entry.getValue()).append(" \n");
          } else {
            DynamicObject valueDyn = BusinessDataServiceHelper.loadSingle(entry.getValue(), formid, "number,name");
            itemsStr.append(flexName).append(':').append(valueDyn.getString("name")).append(" \n");
          }
        }
        if ("2".equals(asstacttype.getString("valuetype"))) {
          DynamicObject assistantdata = BusinessDataServiceHelper.loadSingleFromCache(entry.getValue(), "bos_assistantdata_detail", "number,name");
          itemsStr.append(asstacttype.getString("name")).append(':').append(assistantdata.getString("name")).append(" \n");
        }
        newName.put(obj.getString("id"), itemsStr.toString());
      }
    }
    // 找到名称的辅助项类型为 assgrptype_辅助项id，其余为 assgrptype_0
    for (Map.Entry<String, CashFlowDesignate> c : map.entrySet()) {
      String key = c.getKey();
      CashFlowDesignate value = c.getValue();
      if (newName.get(key) != null) {
        value.setName(newName.get(key));
        value.setType(assgrptype + "_" + key);
      } else {
        value.setType(assgrptype + "_" + 0);
      }
    }
    return map;
  }


  /**
   * 获取主表现金流量项目的金额
   *
   * @param ds
   *          数据集
   * @return 计算结果map<cfitem编码_名称,cfItem>
   */
  private Map<String, CashFlowDesignate> buildCFItem(DataSet ds) {
    // 主表现金流量类型:2
    Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
    Map<Long, DynamicObject> cfItemMap = batchLoadCfItem();
    for (Row row : ds) {
      Long maincfitemId = row.getLong("maincfitem");

      String key;
      if (maincfitemId != 0L) {
        // 键由现金流量项目的编码和名称组成
        DynamicObject cfItem = cfItemMap.get(maincfitemId);
        if (cfItem == null) {
          throw new KDBizException("cfItem is null , maincfitemId: " + maincfitemId);
        }
        String maincfnumber = cfItem.getString("number");
        String maincfname = cfItem.getString("name");
        key = maincfnumber + "_" + maincfname;
      } else {
        key = getUnhandle();
      }

      CashFlowDesignate cf = null;
      if (map.get(key) == null) {
        // 第一个现金流量项目金额：本位币借方金额或者本位币贷方金额
        Set<Long> set = new HashSet<>(16);
        set.add(row.getLong("id"));
        cf = new CashFlowDesignate();
        map.put(key, cf);
        cf.setAmt(row.getBigDecimal("amt"));
        cf.setName(key);
        cf.setEntryIds(set);
        cf.setType("2");
      } else {
        cf = map.get(key);
        cf.setAmt(cf.getAmt().add(row.getBigDecimal("amt")));
        cf.getEntryIds().add(row.getLong("id"));
      }
    }
    return map;
  }



  /**
   * 根据不同的分录和当前行 展示相应的明细信息
   *
   * @param entry 分录
   */
  private void showAcct(String entry) {
    IDataModel model = getModel();
    int index = model.getEntryCurrentRowIndex(entry);
    showAcct(entry, index);
  }


  /**
   * 根据当前行展示相关数据 用于编辑态展开的方法
   *
   * @param entry
   *          分录
   * @param index
   *          当前行
   */
  private void showAcct(String entry, int index) {
    String prefix = entry.equals("debitentry") ? "debit" : "credit";
    IDataModel model = getModel();
    String cftype = (String) model.getValue(prefix + "cftype", index);
    Map<String, CashFlowDesignate> map = buildAcctCFitemData(entry, index);
    if (DebugTrace.enable()) {
      logger.info("[T_preset]buildAcctCFitemData_map.size:{}, map:{}", map.size(), map);
    }
    updateModel(entry, prefix, model, index, map, cftype);
  }


  /**
   * 明细科目现金流量数据创建
   * 
   * @param entry
   *          分录
   * @param index
   *          行索引
   * @return 计算结果
   */
  private Map<String, CashFlowDesignate> buildAcctCFitemData(String entry, int index) {
    String prefix = entry.equals("debitentry") ? "debit" : "credit";
    IDataModel model = getModel();
    String infoKey = (String) model.getValue(prefix + "info", index);
    String acct = (String) model.getValue(prefix + "account", index);
    Map<String, CashFlowDesignate> map = null;
    String cftype = (String) model.getValue(prefix + "cftype", index);
    int level = (int) model.getValue(prefix + "levelre", index);
    String type = (String) model.getValue(prefix + "type", index);
    FilterContext filterContext = getFilterContextFromPageCache();
    QFilter qfilter = filterContext.getqFilter();
    Set<Long> cacheVoucherIds = getCacheVoucherIds(infoKey);
    QFilter idQFilter = new QFilter("id", "in", cacheVoucherIds);
    // 将主条件+凭证id放入查询中过滤
    idQFilter.and(qfilter);

    logger.info("[T_preset]cacheVoucherIds.size: {}, buildAcctCFitemData_qfilter: {}", cacheVoucherIds.size(), filterToString(idQFilter));

    String selectFields =
        "id,mainstatus,entries.id entryid,entries.account account,entries.entrydc entrydc,entries.account.number number,entries.account.name name,entries.account.masterid,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.maincfitem maincfitem,entries.maincfamount maincfamount";
    boolean isCashAccount = "1".equals(cftype.trim());
    DataSet ds = getInitDataSet(idQFilter, selectFields, isCashAccount);
    // 如果是现金科目，需要查出现金流量项目
    if ("1".equals(cftype.trim())) {
      // Sorts by voucher id and then the grid's local amount descending, so buildCashAcctMap sees
      // each voucher's rows together.
      String amtfield = prefix + "local  desc";
      ds = ds.orderBy(new String[] {"id", amtfield});
      map = buildCashAcctMap(ds, prefix);
      if (level > 1 && "1".equals(type)) {
        // TODO 判断map中是不是含有非当前明细节点的
        Set<String> leafAccount = new HashSet<>(8);
        getLeafAccount(getDataSetByNumber(acct.split("_")[0]), leafAccount, "id");
        map.entrySet().stream().filter(e -> leafAccount.contains(e));
      }
    }
    // 非现金科目，按主表现金流量项目和科目过滤
    else {
      if (!getUncash().equals(acct)) {
        acct = acct.trim();
        if (acct.equals(getUnhandle())) {
          ds = ds.filter("maincfitem = 0");
        } else if ("1".equals(type)) {
          int levelre = (int) model.getValue(prefix + "levelre", index);
          // An account row at levelre 3 sits under an item row, whose item, or no item for the
          // unhandled row, narrows the entries.
          if (3 == levelre) {
            // 找到上方对应的现金流量项目行
            int cfItemeIndex = getCFItemeIndex(entry, index);
            String cfIteme = (String) model.getValue(prefix + "account", cfItemeIndex);
            if (cfIteme.equals(getUnhandle())) {
              ds = ds.filter("maincfitem = 0");
            } else {
              String maincfnumber = cfIteme.split("_")[0];
              String maincfIdExp = createMaincfIdExp(maincfnumber);
              ds = ds.filter(maincfIdExp);
            }
          }

          Set<String> result = new HashSet<>();
          getLeafAccount(getDataSetByNumber(acct.split("_")[0]), result, "number");
          if (result.size() > 0) {
            ds = ds.filter("number in ( " + "\'" + String.join("\',\'", result) + "\'" + " ) ");
          }
        } else if ("2".equals(type)) {
          String maincfnumber = acct.split("_")[0];
          String maincfIdExp = createMaincfIdExp(maincfnumber);
          ds = ds.filter(maincfIdExp);
        }
      }

      // 过滤不需要生成现金流量项目的记录：已注销的且没有记录主表现金流量项目
      ds = ds.filter("mainstatus != '3' or maincfitem != 0L");
      if (prefix.equals("debit")) {
        // 未指定主表现金流量项目时，借方取 贷-借，贷方取 借-贷
        ds = ds.addField("case when maincfitem != 0 " + "then maincfamount else creditlocal - debitlocal end", "amt");
      } else {
        ds = ds.addField("case when maincfitem != 0 " + "then maincfamount else debitlocal - creditlocal end", "amt");
      }
      map = buildUnCashAcctMap(ds, prefix);
    }
    // Item rows pass a label without "_", so accounts roll up to level 1.
    if ("2".equals(type)) {
      map = computeCashFlowAccount("cftype", map);
    } else {
      map = computeCashFlowAccount(acct, map);
    }
    return map;
  }


  /**
   * 根据现金流量项目编码查出其id，生成过滤表达式
   * @param maincfnumber 现金流项目number
   * @return maincfitem 的过滤表达式
   */
  private String createMaincfIdExp(String maincfnumber) {
    Set<Long> cfItemIdSet = getCFItemIdByNumber(maincfnumber);
    Set<String> cfItemIds = cfItemIdSet.stream().map(e -> String.valueOf(e)).collect(Collectors.toSet());
    if (DebugTrace.enable()) {
      logger.info("[T_preset]createMaincfIdExp, maincfnumber: {}, cfItemIds: {}", maincfnumber, cfItemIds);
    }
    if (cfItemIds.size() == 0) {
      throw new KDBizException("cfItemIds is empty, maincfnumber: " + maincfnumber);
    }

    String exp = " maincfitem in ( " + String.join(",", cfItemIds) + " ) ";
    if (DebugTrace.enable()) {
      logger.info("[T_preset]createMaincfIdExp, maincfnumber: {}, exp: {}", maincfnumber, exp);
    }
    return exp;
  }


  /**
   * 根据number拿到cfitem id
   * @param maincfnumber 现金流项目number
   * @return 编码相同的现金流量项目id
   */
  private Set<Long> getCFItemIdByNumber(String maincfnumber) {
    Map<Long, DynamicObject> cfItemMap = batchLoadCfItem();
    if (DebugTrace.enable()) {
      logger.info("[T_preset]getCFItemIdByNumber, maincfnumber: {}, exp: {}", maincfnumber, cfItemMap.size());
    }

    Set<Long> cfItemIds = new HashSet<>(1);

    for (DynamicObject cfItem : cfItemMap.values()) {
      String number = cfItem.getString("number");
      if (maincfnumber.equals(number)) {
        Long itemId = cfItem.getLong("id");
        cfItemIds.add(itemId);
      }
    }

    return cfItemIds;
  }


  /**
   * Keys of map are account ids. The target level is one below the ancestor whose number equals
   * acct's number, taken from the first account that has such an ancestor, or 1 for labels without
   * "_". Each account is lifted to its ancestor at that level and merged by master id; e.g.
   * expanding 1002 turns entries on 100201 and 10020101 into one 100201 row.
   */
  private Map<String, CashFlowDesignate> computeCashFlowAccount(String acct, Map<String, CashFlowDesignate> map) {
    long computeCashFlowAccountStart = System.currentTimeMillis();

    Map<Object, TreeNode> accIdMap = getAccountMap();
    Map<String, CashFlowDesignate> newMap = new LinkedHashMap<>();
    String[] s = acct.split("_");

    // 计算出目标层级, 主要用于后续找parent层级
    int level = 0;
    if (s.length != 1) {
      for (Map.Entry<String, CashFlowDesignate> entry : map.entrySet()) {
        Long id = Long.valueOf(entry.getKey());
        TreeNode node = accIdMap.get(id);
        TreeNode nodeL = getNodeByLevel(node, s[0]);
        if (null == nodeL) {
          continue;
        }
        level = (int) nodeL.getPropValue("level") + 1;
        break;
      }
    } else {
      level = 1; // 默认层级为1
    }

    if (DebugTrace.enable()) {
      logger.info("[T_preset]print cashFlowDesignate map keySet: " + map.keySet());
    }

    for (Map.Entry<String, CashFlowDesignate> entry : map.entrySet()) {
      Long id = Long.valueOf(entry.getKey());
      TreeNode node = accIdMap.get(id);
      // TODO 此方法会多次遍历, 可设置缓存记忆避免
      node = getNodeByLevel(node, level);
      // Accounts with no ancestor at the target level are left out of the result.
      if (node == null) {
        logger.info(String.format("getNodeByLevel() return null! node=%s,level=%s", node, level));
        continue;
      }
      CashFlowDesignate value = entry.getValue();
      String name = node.getPropValue("number") + "_" + node.getPropValue("name");
      value.setName(name);
      value.setLevel(((int) node.getPropValue("level")) + "");

      String idKey = node.getMasterId() + "";
      // Merging reuses the first value, adding the later entry ids and amount into it.
      newMap.compute(idKey, (k, v) -> {
        if (v == null) {
          return value;
        }
        Set<Long> entryIds = v.getEntryIds();
        entryIds.addAll(value.getEntryIds());
        v.setAmt(v.getAmt().add(value.getAmt()));
        return v;
      });
    }

    if (DebugTrace.enable()) {
      logger.info("[T_preset]print cashFlowDesignate newmap keySet: " + newMap.keySet());
    }

    long computeCashFlowAccountEnd = System.currentTimeMillis();
    logger.info("[T_preset]computeCashFlowAccount_cost: {} ms", computeCashFlowAccountEnd - computeCashFlowAccountStart);

    return newMap;
  }


  /**
   * Climbs parents until a node's number equals acct; null when the root is passed without a
   * match.
   */
  private TreeNode getNodeByLevel(TreeNode node, String acct) {
    String number = (String) node.getPropValue("number");
    if (number.equals(acct)) {
      return node;
    } else {
      if (null != node.getParent()) {
        return getNodeByLevel(node.getParent(), acct);
      } else {
        return null;
      }
    }
  }


  /**
   * Climbs while the node is deeper than level; null when it is shallower or absent.
   */
  private TreeNode getNodeByLevel(TreeNode node, int level) {
    if (node == null) {
      return null;
    }
    int nodeLevel = (int) node.getPropValue("level");
    if (nodeLevel == level) {
      return node;
    } else if (nodeLevel > level) {
      return getNodeByLevel(node.getParent(), level);
    } else {
      return null;
    }
  }


  private TreeNode getParentNode(TreeNode node) {
    if (null != node.getParent()) {
      return getParentNode(node.getParent());
    } else {
      return node;
    }
  }


  /**
   * Number of the account's root ancestor in the account tree from getAccountMap.
   */
  private String getTopAcct(Long acctId) {
    Map<Object, TreeNode> accIdMap = getAccountMap();
    TreeNode nodeCur = accIdMap.get(acctId);
    TreeNode node = getParentNode(nodeCur);
    return (String) node.getPropValue("number");
  }


    /**
     * Child of a levelre 1 row gets 2. Otherwise, with max the largest levelre among rows 0 to
     * index, it reuses the levelre of the nearest row above with the same cftype and type, or max
     * plus 1; e.g. the first account rows under an item row at 2 get 3, later account rows reuse
     * 3.
     */
    private int calculateLevelre(String entry, String prefix, int index, String cftype, String type) {
        IDataModel model = this.getModel();
        model.getEntryEntity(entry).size();
        int levelre = 0;
        if ((Integer)model.getValue(prefix + "levelre", index) == 1) {
            return 2;
        } else {
            for(int i = index; i >= 0; --i) {
                int levelreOth = (Integer)model.getValue(prefix + "levelre", i);
                if (levelreOth > levelre) {
                    levelre = levelreOth;
                }
            }

            if (levelre == 1) {
                return ++levelre;
            } else {
                for(int i = index; i > 0; --i) {
                    String cftypeold = (String)model.getValue(prefix + "cftype", i);
                    String typeold = (String)model.getValue(prefix + "type", i);
                    if (cftypeold.equals(cftype) && typeold.equals(type)) {
                        return (Integer)model.getValue(prefix + "levelre", i);
                    }
                }

                return ++levelre;
            }
        }
    }


    /**
     * Deletes the row's descendants and their cache keys, or, when the page cache flag
     * issuperiorcf is "true", resets it and replaces the row itself one level up. It then sets
     * count to the map size, inserts children sorted by name with fresh info keys, refreshes the
     * parent's operation column and selects the last inserted row.
     */
    private void updateModel(String entry, String prefix, IDataModel model, int index, Map<String, CashFlowDesignate> map, String cftype) {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entry);
        EntryGrid entryGrid = (EntryGrid)this.getControl(entry);
        int[] selectRows = entryGrid.getSelectRows();
        logger.info("[T_preset]detected_indexOutOfBound: entry: {}, index: {}, entryCurrentRowIndex: {}, selectRows: {}", new Object[]{entry, index, entryCurrentRowIndex, selectRows == null ? "null" : Arrays.stream(selectRows).boxed().collect(Collectors.toList())});
        if (map != null && map.size() > 0) {
            int level = (Integer)model.getValue(prefix + "level", index);
            model.getDataEntity(true);
            int count = (Integer)model.getValue(prefix + "count", index);
            count += this.getDisplayCount(model, index, entry, prefix, level);
            Map<Long, Set<Long>> keyToVoucherIds = this.getCache();
            String updatesuperiorcf = this.getPageCache().get("issuperiorcf");
            if (StringUtils.isNotEmpty(updatesuperiorcf) && Boolean.parseBoolean(updatesuperiorcf)) {
                this.getPageCache().put("issuperiorcf", Boolean.FALSE.toString());
                keyToVoucherIds.remove(Long.valueOf(model.getValue(prefix + "info", index).toString()));
                model.deleteEntryRow(entry, index);
                --level;
                --index;
            } else {
                for(int i = count + index; i > index; --i) {
                    keyToVoucherIds.remove(Long.valueOf(model.getValue(prefix + "info", i).toString()));
                    model.deleteEntryRow(entry, i);
                }
            }

            model.setValue(prefix + "count", 0, index);
            // Count is set to the number of new children before they are inserted.
            model.setValue(prefix + "count", map.size(), index);
            ++level;
            int lastIndex = index;
            List<Map.Entry<String, CashFlowDesignate>> list = new ArrayList<>(map.entrySet());
            // Sorting by display label orders "number_name" children by number.
            list.sort(Comparator.comparing((e) -> {
                return ((CashFlowDesignate)e.getValue()).getName();
            }));
            // All keys are generated and cached before any row is inserted, so each new row's info
            // resolves as soon as it exists.
            long[] infoKey = this.batchGenGlobalIds(list.size());
            int keyIndex = 0;

            for(Map.Entry<String, CashFlowDesignate> entryMap : list) {
                CashFlowDesignate c = entryMap.getValue();
                keyToVoucherIds.put(infoKey[keyIndex], c.getEntryIds());
                ++keyIndex;
            }

            this.putCache(keyToVoucherIds);
            keyIndex = 0;

            for(Map.Entry<String, CashFlowDesignate> entryMap : list) {
                CashFlowDesignate c = entryMap.getValue();
                Map<String, Object> rowData = new HashMap<>();
                rowData.put("amount", c.getAmt());
                rowData.put("level", level);
                // index moves with each insert, so each child's levelre is computed from the row
                // inserted just before it.
                rowData.put("levelre", this.calculateLevelre(entry, prefix, index, cftype, c.getType()));
                rowData.put("account", c.getName());
                rowData.put("accountid", entryMap.getKey());
                rowData.put("info", Long.toString(infoKey[keyIndex]));
                rowData.put("cftype", cftype);
                rowData.put("type", c.getType());
                rowData.put("count", 0);
                ++index;
                this.addNewEntryRow(entry, prefix, index, rowData);
                ++keyIndex;
            }

            // The parent's count changed after it was rendered, so its button visibility is pushed
            // to the client again.
            this.flushLashtoptionColumn(entry, lastIndex);
        }

        model.updateCache();
        EntryGrid eg = (EntryGrid)this.getControl(entry);
        eg.selectRows(index);
    }


    /**
     * Sends the six visibility flags of one row straight to the client as a "u" action with
     * fieldstates; since it calls makeOperationColItems it can also consume a pending
     * newrowdatamap entry.
     */
    private void flushLashtoptionColumn(String entryKey, int lastIndex) {
        IDataModel model = this.getModel();
        String opCols = entryKey.equals("debitentry") ? "operationcolumnd" : "operationcolumnc";
        String prefix = entryKey.equals("debitentry") ? "debit" : "credit";
        OperationColumn operationColum = (OperationColumn)this.getControl(opCols);
        List<OperationColItem> operationColItems = operationColum.getOperationColItems();
        DynamicObject obj = model.getEntryRowEntity(entryKey, lastIndex);
        boolean[] ocim = this.makeOperationColItems(obj, prefix);
        Set<Map<String, Object>> itemspropSet = new HashSet<>(operationColItems.size());
        itemspropSet.add(this.itemsprops(operationColItems.get(0).getOperationKey(), ocim[0]));
        itemspropSet.add(this.itemsprops(operationColItems.get(1).getOperationKey(), ocim[1]));
        itemspropSet.add(this.itemsprops(operationColItems.get(2).getOperationKey(), ocim[2]));
        itemspropSet.add(this.itemsprops(operationColItems.get(3).getOperationKey(), ocim[3]));
        itemspropSet.add(this.itemsprops(operationColItems.get(4).getOperationKey(), ocim[4]));
        itemspropSet.add(this.itemsprops(operationColItems.get(5).getOperationKey(), ocim[5]));
        Map<String, Object> columnp = new HashMap<>();
        columnp.put("k", opCols);
        columnp.put("r", lastIndex);
        columnp.put("v", itemspropSet);
        List<Map<String, Object>> kList = new ArrayList<>(1);
        kList.add(columnp);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("k", entryKey);
        dataMap.put("fieldstates", kList);
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", dataMap);
    }


    private Map<String, Object> itemsprops(String opk, boolean visible) {
        Map<String, Object> map = new HashMap<>();
        map.put("opk", opk);
        map.put("visible", visible);
        return map;
    }


    /**
     * Per voucher (rows sorted by id), rows on the other side become candidates keyed by account
     * with their opposite-side amount, while same-side rows add to cdamt, which compute then
     * spreads. Debit grid example: cdamt 300 with candidates A 200 and B 150 gives A 200 and B
     * 100. Vouchers with a zero total are dropped before compute.
     */
    private Map<String, CashFlowDesignate> buildCashAcctMap(DataSet ds, String prefix) {
        Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
        List<CashFlowDesignate> list = new ArrayList<>();
        CashFlowDesignate cf = null;
        BigDecimal cdamt = BigDecimal.ZERO;
        long voucherId = 0L;
        String DC = prefix.equals("debit") ? "1" : "-1";
        String sumField = prefix.equals("debit") ? "creditlocal" : "debitlocal";

        for(Row row : ds) {
            // a new voucher starts: allocate the collected entries of the previous one
            if (voucherId != 0L && row.getLong("id") != voucherId) {
                if (cdamt.signum() != 0) {
                    this.compute(list, cdamt, map);
                    cdamt = BigDecimal.ZERO;
                }

                list.clear();
            }

            voucherId = row.getLong("id");
            if (!row.getString("entrydc").equals(DC)) {
                String key = String.valueOf(row.getLong("account"));
                cf = new CashFlowDesignate();
                cf.setAmt(row.getBigDecimal(sumField));
                cf.setName(key);
                Set<Long> ids = new HashSet<>(16);
                ids.add(row.getLong("id"));
                cf.setEntryIds(ids);
                list.add(cf);
                cf.setType("1");
                continue;
            }

            cdamt = cdamt.add(row.getBigDecimal(prefix + "local"));
        }

        // The last voucher has no id change after it, so it is allocated here.
        this.compute(list, cdamt, map);
        return map;
    }


    /**
     * Greedy allocation in list order: each candidate is merged whole until one reaches the
     * remaining total, which is capped and ends the loop; when dcamt is zero every candidate is
     * merged whole.
     */
    private void compute(List<CashFlowDesignate> list, BigDecimal dcamt, Map<String, CashFlowDesignate> map) {
        for(CashFlowDesignate c : list) {
            if (dcamt.compareTo(BigDecimal.ZERO) == 0) {
                this.mergeMap(map, c);
            } else {
                if (c.getAmt().compareTo(dcamt) >= 0) {
                    c.setAmt(dcamt);
                    this.mergeMap(map, c);
                    break;
                }

                this.mergeMap(map, c);
                dcamt = dcamt.subtract(c.getAmt());
            }
        }

    }


    /**
     * Merges by name, adding ids and amount into the first stored object.
     */
    private void mergeMap(Map<String, CashFlowDesignate> map, CashFlowDesignate c) {
        if (map.get(c.getName()) == null) {
            map.put(c.getName(), c);
        } else {
            CashFlowDesignate cf = map.get(c.getName());
            cf.getEntryIds().addAll(c.getEntryIds());
            cf.setAmt(cf.getAmt().add(c.getAmt()));
        }
    }


    private String transfterStr(Set<Long> entryIds, boolean getFirst) {
        if (getFirst) {
            return entryIds.iterator().next().toString();
        } else {
            StringBuilder s = new StringBuilder();

            for(Long l : entryIds) {
                long id = l;
                s.append(id).append(',');
            }

            if (s.length() > 1) {
                s.setLength(s.length() - 1);
            }

            return s.toString();
        }
    }


    /**
     * Groups by account id with label "number_name". Without an item the amount is amt; with one
     * it is multiplied by -1 for direction "o" and by -1 on the credit side, so on the credit grid
     * an inflow item with maincfamount 80 counts -80 and an outflow item 80.
     */
    private Map<String, CashFlowDesignate> buildUnCashAcctMap(DataSet ds, String prefix) {
        Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
        Map<Long, DynamicObject> cfItemMap = this.batchLoadCfItem();

        for(Row row : ds) {
            String name = row.getString("number") + "_" + row.getString("name");
            String key = String.valueOf(row.getLong("account"));
            CashFlowDesignate cf = null;
            BigDecimal amt = row.getBigDecimal("amt");
            Long maincfitemId = row.getLong("maincfitem");
            BigDecimal realAmt;
            if (maincfitemId == 0L) {
                realAmt = amt;
            } else {
                BigDecimal dc = BigDecimal.ONE;
                if (prefix.equals("credit")) {
                    dc = dc.negate();
                }

                DynamicObject cfItem = cfItemMap.get(maincfitemId);
                if (cfItem == null) {
                    throw new KDBizException("cfItem is null, maincfitemId: " + maincfitemId);
                }

                BigDecimal cfDc = BigDecimal.ONE;
                if ("o".equals(cfItem.getString("direction"))) {
                    cfDc = cfDc.negate();
                }

                realAmt = amt.multiply(cfDc).multiply(dc);
            }

            if (map.get(key) == null) {
                Set<Long> set = new HashSet<>();
                set.add(row.getLong("id"));
                cf = new CashFlowDesignate();
                map.put(key, cf);
                cf.setAmt(realAmt);
                cf.setName(name);
                cf.setEntryIds(set);
                cf.setType("1");
            } else {
                cf = map.get(key);
                cf.setAmt(cf.getAmt().add(realAmt));
                cf.getEntryIds().add(row.getLong("id"));
            }
        }

        if (DebugTrace.enable()) {
            logger.info("[T_preset]buildAcctMap map keyset: " + map.keySet());
        }

        return map;
    }


    @Override
    protected void doQuery(FilterContext filterContext) {
        long doqueryStart = System.currentTimeMillis();
        QFilter qFilter = filterContext.getqFilter();
        // Without a filter the grids are left untouched.
        if (qFilter == null) {
            logger.error("filterContext.getqFilter() return null!");
            return;
        }

        logger.info("[T_preset]doQuery qFilter: {}", this.filterToString(qFilter));
        String selectFields = "id, mainstatus, entries.debitlocal debitlocal,entries.creditlocal creditlocal";
        DataSet ds = this.getInitDataSet(qFilter, selectFields, true);
        ds = ds.groupBy(new String[]{"id", "mainstatus"}).sum("debitlocal").sum("creditlocal").finish();
        BigDecimal[] cash = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        Set<Long> allCashVoucherIds = new HashSet<>(16);
        Set<Long> notCashDebitVoucherIds = new HashSet<>(16);
        Set<Long> notCashCreditVoucherIds = new HashSet<>(16);
        long time = System.currentTimeMillis();
        int i = 0;
        long groupEnd = 0L;

        for(Row row : ds) {
            if (i == 0) {
                groupEnd = System.currentTimeMillis();
                logger.info("[T_preset]dataset group sum cost : {} ms", groupEnd - time);
            }

            BigDecimal debit = row.getBigDecimal("debitlocal");
            BigDecimal credit = row.getBigDecimal("creditlocal");
            if (debit.signum() == 0) {
                cash[3] = cash[3].add(credit);
                notCashCreditVoucherIds.add(row.getLong("id"));
            } else if (credit.signum() == 0) {
                cash[2] = cash[2].add(debit);
                notCashDebitVoucherIds.add(row.getLong("id"));
            } else if (debit.compareTo(credit) == 0) {
                String mainStatus = row.getString("mainstatus");
                if (mainStatus.equals("0")) {
                    cash[0] = cash[0].add(debit);
                    cash[1] = cash[1].add(credit);
                    allCashVoucherIds.add(row.getLong("id"));
                } else {
                    cash[0] = cash[0].add(credit);
                    cash[1] = cash[1].add(credit);
                    allCashVoucherIds.add(row.getLong("id"));
                    notCashDebitVoucherIds.add(row.getLong("id"));
                }
            } else if (debit.compareTo(credit) > 0) {
                cash[0] = cash[0].add(credit);
                cash[1] = cash[1].add(credit);
                cash[2] = cash[2].add(debit.subtract(credit));
                allCashVoucherIds.add(row.getLong("id"));
                notCashDebitVoucherIds.add(row.getLong("id"));
            } else {
                cash[0] = cash[0].add(debit);
                cash[1] = cash[1].add(debit);
                cash[3] = cash[3].add(credit.subtract(debit));
                allCashVoucherIds.add(row.getLong("id"));
                notCashCreditVoucherIds.add(row.getLong("id"));
            }

            ++i;
        }

        long foreachEnd = System.currentTimeMillis();
        logger.info("[T_preset]for each cost : {} ms, count: {}", foreachEnd - groupEnd, i);
        // Three keys: one shared by both cash rows and one per non-cash row.
        long[] genClobalids = this.batchGenGlobalIds(3);
        Map<Long, Set<Long>> voucherIdCache = this.getCache();
        if (voucherIdCache == null) {
            voucherIdCache = new HashMap<>(3);
        }

        // Clears every earlier info key, so keys from the previous grid no longer resolve.
        voucherIdCache.clear();
        IDataModel model = this.getModel();
        model.deleteEntryData("debitentry");
        model.deleteEntryData("creditentry");
        if (cash[0].signum() != 0) {
            voucherIdCache.put(genClobalids[0], allCashVoucherIds);
            this.setModelValue("1", cash[0], Long.toString(genClobalids[0]), "debitentry");
        }

        if (cash[2].signum() != 0) {
            voucherIdCache.put(genClobalids[1], notCashDebitVoucherIds);
            this.setModelValue("2", cash[2], Long.toString(genClobalids[1]), "debitentry");
        }

        if (cash[1].signum() != 0) {
            voucherIdCache.put(genClobalids[0], allCashVoucherIds);
            this.setModelValue("1", cash[1], Long.toString(genClobalids[0]), "creditentry");
        }

        if (cash[3].signum() != 0) {
            voucherIdCache.put(genClobalids[2], notCashCreditVoucherIds);
            this.setModelValue("2", cash[3], Long.toString(genClobalids[2]), "creditentry");
        }

        this.putCache(voucherIdCache);
        this.getView().updateView("creditentry");
        this.getView().updateView("debitentry");
        long doqueryEnd = System.currentTimeMillis();
        logger.info("[T_preset]doquery_cost: {} ms", doqueryEnd - doqueryStart);
    }


    @Override
    protected void doUpdateView() {
    }


    /**
     * Appends a top-level row at level and levelre 1 with the class label chosen by cftype, inside
     * beginInit and endInit of the model.
     */
    private void setModelValue(String cftype, BigDecimal amt, String infoKey, String entry) {
        IDataModel model = this.getModel();
        model.beginInit();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        int index = model.createNewEntryRow(entry);
        if ("1".equals(cftype)) {
            model.setValue(prefix + "account", getCash(), index);
        } else if ("2".equals(cftype)) {
            model.setValue(prefix + "account", getUncash(), index);
        }

        model.setValue(prefix + "cftype", cftype, index);
        model.setValue(prefix + "amount", amt, index);
        model.setValue(prefix + "info", infoKey, index);
        model.setValue(prefix + "level", 1, index);
        model.setValue(prefix + "levelre", 1, index);
        model.endInit();
    }


    /**
     * Combines the given filter with entries on cash or non-cash accounts of the book and requests
     * no row limit; callers close the dataset.
     */
    private DataSet getInitDataSet(QFilter qFilter, String selectedFields, boolean isCashAccount) {
        Set<Long> filterAccIds = this.getCashAccIds(isCashAccount);
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(qFilter);
        filters.add(new QFilter("entries.account", "in", filterAccIds));
        return VoucherQueryUtils.queryDataSet(selectedFields, filters.toArray(new QFilter[0]), null, -1);
    }


    /**
     * No account restriction; rows follow the given order, which designateV1In needs to group
     * entries per voucher.
     */
    private DataSet getInitDataSetV1(QFilter qFilter, String selectFields, String orders) {
        DataSet ds = VoucherQueryUtils.queryDataSet(selectFields, qFilter.toArray(), orders, -1);
        return ds;
    }


    /**
     * Needs itemId or entryidItemIdMap. Adds non-cash and status 1, 2, 3 conditions, reads entries
     * ordered by voucher id and collects entry amounts per voucher for calVoucherStatusV1. With an
     * outflow new item, an entry with debit 100 and no item gives (0 - 100) x -1 = 100; with an
     * existing item its maincfamount is signed by both items' directions.
     */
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
        if (null == itemId && null == entryidItemIdMap) {
            throw new KDBizException("itemId & entryidItemIdMap is null");
        }
        checkParam(qfilter);
        Set<String> bookIds = new HashSet<>();
        List<DynamicObject> vouList = new ArrayList<>();
        List<Object[]> paramList = new ArrayList<>();
        // Full voucher objects for all ids are loaded once up front and passed to every
        // calVoucherStatusV1 call.
        Map<Long, DynamicObject> vchMap = this.batchLoadVch(vchIds); // 批量加载凭证数据，key: 凭证id, value: 凭证

        String selectedFields = "id,period,billstatus,entries.id,entries.maincfitem,entries.maincfamount,entries.creditlocal,entries.debitlocal";
        Set<Long> unCashAccIds = getCashAccIds(false);
        qfilter.and(new QFilter("entries.account", "in", unCashAccIds));
        qfilter.and(new QFilter("mainstatus", "in", Arrays.asList("3", "2", "1")));

        boolean hasAuditVchs = false;   // 不可修改的已审核凭证
        boolean hasDesignate = false;   // 是否现金流量项目设置成功

        long orgId = getFilterValue("org.id");
        long bookTypeId = getFilterValue("booktype.id");

        try (DataSet ds = getInitDataSetV1(qfilter, selectedFields, "id")) {   // 查询凭证
            if (ds.hasNext()) {
                Map<Long, BigDecimal> map = new HashMap(); //entryid,amount
                Long voucherId = 0L;
                for (Row row : ds) {
                    if (!GLUtil.isCurrentVoucherAllowModifyCF(orgId, bookTypeId, row.getLong("period"), row.getString("billstatus"))) {
                        hasAuditVchs = true;
                        continue;
                    }
                    logFacts.designateEntriesRows++;

                    // An id change closes the previous voucher's amounts before the current row is
                    // taken.
                    if (voucherId != 0L) {
                        if (row.getLong("id").longValue() != voucherId.longValue()) {
                            CashFlowItemHelper.calVoucherStatusV1(voucherId, map, "1", bookIds, paramList, vouList, this.cfItemMapCache, entryidItemIdMap, itemId, assgrpId, vchMap);
                            map.clear();
                        }
                    }

                    voucherId = row.getLong("id");
                    Long entryId = row.getLong("entries.id");
                    Long itemIdParam = itemId;
                    // In buffered mode the item comes per entry from the map; an entry missing
                    // from it aborts the whole call.
                    if (itemIdParam == null) {
                        itemIdParam = entryidItemIdMap.get(entryId);
                        if (itemIdParam == null) {
                            throw new KDBizException("itemId is null, entryId: " + entryId);
                        }
                    }
                    DynamicObject cfItem = this.cfItemMapCache.get(itemIdParam);
                    if (cfItem == null) {
                        throw new KDBizException("item is null, itemId: " + itemIdParam);
                    }
                    BigDecimal dc = BigDecimal.ONE;
                    if ("o".equals(cfItem.getString("direction"))) {
                        dc = dc.negate();
                    }

                    Long entryItemId = row.getLong("entries.maincfitem");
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
                        map.put(row.getLong("entries.id"), row.getBigDecimal("entries.creditlocal").subtract(row.getBigDecimal("entries.debitlocal")).multiply(dc));
                    }
                }

                // Any allowed row means something was designated; the last voucher is handed over
                // here.
                if (voucherId != 0L) {
                    hasDesignate = true;
                    CashFlowItemHelper.calVoucherStatusV1(voucherId, map, "1", bookIds, paramList, vouList, this.cfItemMapCache, entryidItemIdMap, itemId, assgrpId, vchMap);
                }
            }
            CashFlowItemHelper.saveData(paramList, vouList);
        } finally {
            // Balances of the touched books are recalculated even when saving fails.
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


    /**
     * Groups with 999 or more pairs are split by voucher and written at once; smaller ones join
     * the thread buffer, which is flushed and removed when its count reaches 999 and otherwise
     * kept for the next call or preset's final flush.
     */
    private boolean designateV1(Long cfItem, Long assgrpId, Multimap<Long, Long> vchIdEntriesIdMap) {

        boolean result = false;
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

            if (designateV1Params.vchIdCount >= 999) {
                result = designateV1Pack(designateV1Params);
                ThreadCache.remove("designateV1Params");
            } else {
                ThreadCache.put("designateV1Params", designateV1Params);
            }
        }
        return result;
    }


    /**
     * Writes the buffered groups in batches of up to 999 vouchers, taking each entry's item from
     * entryidItemIdMap.
     */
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
            boolean hasDesignate = designateV1In(entryIdFilter, null, null, tuple.item1, designateV1Params.entryidItemIdMap);
            if (!result) {
                result = hasDesignate;
            }
        }
        return result;
    }


    /**
     * Splits voucher ids into IN lists of at most 999, each combined with qfilter; 2100 ids run as
     * 999, 999 and 102. Counters are reset and the item cache filled before the first chunk.
     */
    private boolean designateV1Single(QFilter qfilter, long itemId, long assgrpId, Set<Long> vids) {

        boolean result = false;
        logFacts.init();
        batchLoadCfItem();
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
                long id = (Long) row.get(0).getPrimaryKeyValue();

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
                    // The assist form gets the voucher ids of the current row.
                    show.setCustomParam("voucherid", getCacheVoucherIds((String) this.getModel().getValue(prefix + "info", entryCurrentRowIndex)));

                    String type = (String) getModel().getValue(prefix + "type", entryCurrentRowIndex);
                    if (!"1".equals(type))
                        entryCurrentRowIndex = getRightAcctNumIndex(prefix, entryCurrentRowIndex);
                    // The account id is sent only when the resolved row index is above 1.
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
        String prefix = fieldName.startsWith("credit") ? "credit" : "debit";

        if (fieldName.endsWith("account")) {
            int index = evt.getRowIndex();
            String type = (String) this.getModel().getValue(prefix + "type", index);
            if ("1".equals(type)) {
                String infoKey = (String) this.getModel().getValue(prefix + "info", index);
                Set<Long> ids = getCacheVoucherIds(infoKey);
                QFilter fid = new QFilter("id", "in", ids);
                hyperVoucher(fid);
            } else if ("2".equals(type)) {
                String itemName = (String) this.getModel().getValue(prefix + "account", index);
                itemName = itemName.trim();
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


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        String entry = key.endsWith("_d") ? "debitentry" : "creditentry";
        printEntryInfos(entry, key);
        IDataModel model = this.getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String infoKey = (String) model.getValue(prefix + "info", model.getEntryCurrentRowIndex(entry));
        final Set<Long> voucherIdList = getCacheVoucherIds(infoKey);
        switch (key) {
            case "byacct_d":
            case "byacct_c":
                showAcct(entry);
                break;
            case "bycf_d":
            case "bycf_c":
                int curIndex = this.getModel().getEntryCurrentRowIndex(entry);
                showCashFlowItem(entry, curIndex);
                break;
            case "byassgrp_d":
            case "byassgrp_c":
                showAssgrp(entry);
                break;
            case "designatecf_d":
            case "designatecf_c":
                FilterContext filterContext = getFilterContextFromPageCache();
                AccountBookInfo book = filterContext.getBook();
                if ("0".equals(book.getEnable())) { // 账簿已禁用
                    this.getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作。", "MainDesignateEdit_12",
                            "fi-gl-formplugin"));
                    return;
                }
                String checkMsg = checkPeriod(book, voucherIdList);
                if (checkMsg != null) {
                    this.getView().showTipNotification(checkMsg, 2000);
                    return;
                }
                if (checkModifyHisCf(voucherIdList)) {
                    // 当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数
                    this.getView().showTipNotification(ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数", "MainDesignateEdit_8",
                            "fi-gl-formplugin"), 2000);
                    return;
                }
                this.getPageCache().put("entrykey", entry);
                // 此操作将会用选择的现金流量主表项目替换已选行的现金流量主表项目，是否继续？
                // 提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证现金流量主表项目不会被替换。
                showConfirmTip("designate", ResManager.loadKDString("此操作将会用选择的现金流量主表项目替换已选行的现金流量主表项目，是否继续？", "MainDesignateEdit_13",
                                "fi-gl-formplugin"),
                        ResManager.loadKDString("提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证现金流量主表项目不会被替换。", "MainDesignateEdit_26",
                                "fi-gl-formplugin"));
                break;
            case "cancelcf_d":
            case "cancelcf_c":
                filterContext = getFilterContextFromPageCache();
                book = filterContext.getBook();
                if ("0".equals(book.getEnable())) { // 账簿已禁用
                    this.getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作。", "MainDesignateEdit_12",
                            "fi-gl-formplugin"));
                    return;
                }
                if (checkModifyHisCf(voucherIdList)) {
                    // 当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数
                    this.getView().showTipNotification(ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数",
                            "CashFlowDesignatePlugin_17", "fi-gl-formplugin"), 2000);
                    return;
                }
                this.getPageCache().put("entrykey", entry);
                // 此操作将会取消已选行的现金流量主表项目，是否继续？
                // 提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证现金流量主表项目不会被替换。
                showConfirmTip("cancelcf", ResManager.loadKDString("此操作将会取消已选行的现金流量主表项目，是否继续？", "MainDesignateEdit_13",
                                "fi-gl-formplugin"),
                        ResManager.loadKDString("提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证现金流量主表项目不会被替换。", "MainDesignateEdit_26",
                                "fi-gl-formplugin"));
                break;
            case "fold_d":
            case "fold_c":
                fold(entry, this.getModel().getEntryCurrentRowIndex(entry));
                this.getView().updateView(entry);
                break;
            case "exportexcel":
                // 判断用户是否有引出的功能权限
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                String appId = AppMetadataCache.getAppInfo("gl").getId();
                HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId.longValue(), "10", appId,
                        "gl_accdesignate", "0YH1MN9OTQ4J");
                if (null == hasPermOrg || (!hasPermOrg.hasAllOrgPerm() && hasPermOrg.getHasPermOrgs().size() == 0)) {
                    // 无[T型账户指定]的操作[引出]的功能权限，请联系管理员。
                    this.getView().showErrorNotification(ResManager.loadKDString("无[T型账户指定]的操作[引出]的功能权限，请联系管理员。", "MainDesignateEdit_19", "fi-gl-formplugin"));
                    return;
                }
                AccDesignateExportHelper accDesignateExportHelper = new AccDesignateExportHelper(this.getView());
                accDesignateExportHelper.exportEntry();
                break;
            default:
                break;
        }
    }


    /**
     * 批量查询凭证对象，并转换成Map对象返回
     *
     * @param vchIds 凭证id
     * @return Map[凭证Id,凭证数据对象]
     */
    private Map<Long, DynamicObject> batchLoadVch(Set<Long> vchIds) {
        long batchLoadVchStart = System.currentTimeMillis();
        Map<Long, DynamicObject> vchMap = new HashMap<>(vchIds.size());
        DynamicObject[] vchArr = BusinessDataServiceHelper.load(vchIds.toArray(), EntityMetadataCache.getDataEntityType("gl_voucher"));
        for (int i = 0; i < vchArr.length; i++) {
            DynamicObject vch = vchArr[i];
            long id = vch.getLong("id");
            vchMap.put(id, vch);
        }
        long batchLoadVchEnd = System.currentTimeMillis();
        logFacts.batchLoadTotal += vchIds.size();
        logFacts.batchLoadTotalCost += (batchLoadVchEnd - batchLoadVchStart);
        return vchMap;
    }


    /**
     * 获取现金流量项目，并转换成Map对象返回
     *
     * @return Map[现金流量id,现金流量数据对象]
     */
    private Map<Long, DynamicObject> batchLoadCfItem() {
        if (cfItemMapCache == null) {
            long batchLoadCFStart = System.currentTimeMillis();
            Map<Long, DynamicObject> cfItemMap = new HashMap<>(8);
            Map<Object, DynamicObject> resMap = BusinessDataServiceHelper.loadFromCache("gl_cashflowitem", null);
            for (Map.Entry<Object, DynamicObject> entry : resMap.entrySet()) {
                long id = (Long) entry.getKey();
                cfItemMap.put(id, entry.getValue());
            }
            this.cfItemMapCache = cfItemMap;
            long batchLoadCFEnd = System.currentTimeMillis();
            logFacts.batchLoadCFTotal += cfItemMap.size();
            logFacts.batchLoadCFTotalCost += (batchLoadCFEnd - batchLoadCFStart);
        }

        return this.cfItemMapCache;
    }


    /**
     * 转换成按999条凭证数据打包
     *
     * @param vchIdEntriesIdMap (凭证id,多条分录id)
     * @return List[vchIdSet凭证id,veIdSet多条分录id]
     */
    private List<Tuple<Set<Long>, Set<Long>>> transToBatchList(Multimap<Long, Long> vchIdEntriesIdMap) {
        List<Tuple<Set<Long>, Set<Long>>> batchList = new ArrayList<>(8);
        Set<Long> vchIdSet = new HashSet<>(999);
        Set<Long> veIdSet = new HashSet<>(999);
        for (Map.Entry<Long, Collection<Long>> entry : vchIdEntriesIdMap.asMap().entrySet()) {
            vchIdSet.add(entry.getKey());
            veIdSet.addAll(entry.getValue());
            // 每满999张凭证打包一批
            if (vchIdSet.size() >= 999) {
                batchList.add(Tuple.create(vchIdSet, veIdSet));
                vchIdSet = new HashSet<>(999);
                veIdSet = new HashSet<>(999);
            }
        }
        if (vchIdSet.size() > 0) {
            batchList.add(Tuple.create(vchIdSet, veIdSet));
        }

        return batchList;
    }


    /**
     * 检索当前账簿现金科目/非现金科目
     *
     * @param isCash true为现金类科目，false为非现金类科目
     * @return 现金/非现金科目
     */
    private Set<Long> getCashAccIds(boolean isCash) {
        FilterContext filterContext = getFilterContextFromPageCache();
        AccountBookInfo book = filterContext.getBook();

        Set<Long> accountIdSet = new HashSet<>(8);
        getAcctAllVersion(filterContext, book, isCash, accountIdSet, "T_BD_ACCOUNT_U");
        getAcctAllVersion(filterContext, book, isCash, accountIdSet, "T_BD_ACCOUNTUSEREG");

        SqlBuilder shareAccSql = new SqlBuilder();
        if (book.isBudget()) {
            // 预算账簿：排除A、B、C类科目
            shareAccSql.append(
                    "SELECT distinct(c.fid) id FROM T_BD_ACCOUNT AS c INNER JOIN T_bd_accounttype AS ct ON c.faccounttypeid = ct.fid WHERE ct.faccounttype not in ('A','B','C') and ");
        } else {
            // 共享科目
            shareAccSql.append(
                    "SELECT distinct(c.fid) id FROM T_BD_ACCOUNT AS c WHERE ");
        }
        appendCashCondition(shareAccSql, isCash);
        appendPeriodCondition(shareAccSql, filterContext);
        // 控制策略为5的科目
        shareAccSql.append(" AND c.fctrlstrategy = '5' ");

        // 账簿对应科目表
        shareAccSql.append(" AND c.faccounttableid = ? ", book.getAccountTableId());

        DataSet dataSet = DB.queryDataSet(MainDesignateEdit.class.getName(), DBRoute.of("gl"),
                shareAccSql);
        try {
            for (Row row : dataSet) {
                accountIdSet.add(row.getLong("id"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        if (DebugTrace.enable()) {
            logger.info(
                    "[T_preset]getCashAccIds, isCash:{}, orgId:{}, PeriodId:{}, PeriodIds:{}, accountIdSet:{}",
                    isCash, book.getOrgId(), filterContext.getPeriodId(),
                    filterContext.getPeriodIds(), accountIdSet);
        }

        return accountIdSet;
    }


    // 查询分配给账簿核算组织的科目（所有版本）
    private void getAcctAllVersion(FilterContext filterContext, AccountBookInfo book,
                                   boolean isCash, Set<Long> accountIdSet, String table) {
        SqlBuilder commonAccSql = new SqlBuilder();
        if (book.isBudget()) {
            // 预算账簿：排除A、B、C类科目
            commonAccSql.append("SELECT distinct(u.fdataid) id FROM ");
            commonAccSql.append(table + " AS u ");
            commonAccSql.append(
                    "INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid INNER JOIN T_bd_accounttype AS ct ON c.faccounttypeid = ct.fid WHERE ct.faccounttype not in ('A','B','C') and ");
        } else {
            commonAccSql.append("SELECT distinct(u.fdataid) id FROM ");
            commonAccSql.append(table + " AS u ");
            commonAccSql.append(
                    "INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid WHERE ");
        }
        appendCashCondition(commonAccSql, isCash);
        appendPeriodCondition(commonAccSql, filterContext);
        // 已分配科目
        commonAccSql.append(" AND u.fuseorgid = ? ", book.getOrgId());
        // 账簿对应科目表
        commonAccSql.append(" AND c.faccounttableid = ? ", book.getAccountTableId());
        DataSet dataSet = DB.queryDataSet(MainDesignateEdit.class.getName(), DBRoute.of("gl"),
                commonAccSql);
        try {
            for (Row row : dataSet) {
                accountIdSet.add(row.getLong("id"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }


    // 生效期间和失效期间判断
    private void appendPeriodCondition(SqlBuilder sqlBuilder, FilterContext filterContext) {
        if (filterContext.getPeriodId() != null) {
            final DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache(
                    "bd_period", new QFilter("id", "=", filterContext.getPeriodId()).toArray());
            if (null != periodDO) {
                Date periodEndDate = periodDO.getDate("enddate");
                // 生效期间
                sqlBuilder.append(" and c.fstartdate <= ? ", periodEndDate);
                // 失效日期
                sqlBuilder.append(" and c.fenddate > ? ", periodEndDate);
            }
        } else if (filterContext.getPeriodIds() != null) {
            // 生效期间和失效期间
            int i = 0;
            for (Long periodId : filterContext.getPeriodIds()) {
                final DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache(
                        "bd_period", new QFilter("id", "=", periodId).toArray());
                if (null != periodDO) {
                    if (++i == 1) {
                        sqlBuilder.append("  and ( ");
                    } else {
                        sqlBuilder.append("  or ");
                    }
                    Date periodEndDate = periodDO.getDate("enddate");
                    // 生效期间
                    sqlBuilder.append(" ( c.fstartdate <= ? ", periodEndDate);
                    // 失效日期
                    sqlBuilder.append(" and c.fenddate > ? ", periodEndDate);
                    sqlBuilder.append("  ) ");
                }
            }
            if (i > 0) {
                sqlBuilder.append("  ) ");
            }
        }
    }


    // 现金/非现金科目
    private void appendCashCondition(SqlBuilder sqlBuilder, boolean isCash) {
        if (isCash) {
            // 是银行科目，是现金科目，是现金等价物
            sqlBuilder.append(" (c.fiscash = '1' or c.fisbank = '1' or c.fiscashequivalent = '1' )");
        } else {
            // !(是银行科目，是现金科目，是现金等价物)
            sqlBuilder
                    .append(" (c.fiscash != '1' and c.fisbank != '1' and c.fiscashequivalent != '1' )");
        }
    }


    /**
     * Recombines the filter and cuts each part to 100 characters so log lines stay short.
     */
    private String filterToString(QFilter qfilter) {
        QFilter[] qFilters = qfilter.recombine();
        StringBuilder sb = new StringBuilder(16);
        for (QFilter qf : qFilters) {
            String qfs = qf.toString();
            if (qfs.length() > 100) {
                String substring = qfs.substring(0, 100);
                sb.append(substring);
            } else {
                sb.append(qfs);
            }
            sb.append(';');
        }
        return sb.toString();
    }


    /**
     * Plain counters for timing logs; init sets all of them to zero.
     */
    private static class LogFacts {
        private Long designateEntriesRows;
        private Long designateTotalCost;
        private Long cfItem1loadSingleFromCacheTotalCost;
        private Long cfItem1loadSingleFromCacheTotalTimes;
        private Long batchLoadTotal;
        private Long batchLoadTotalCost;
        private Long batchLoadCFTotal;
        private Long batchLoadCFTotalCost;

        public LogFacts() {
            this.init();
        }

        public final void init() {
            this.designateEntriesRows = 0L;
            this.designateTotalCost = 0L;
            this.cfItem1loadSingleFromCacheTotalCost = 0L;
            this.cfItem1loadSingleFromCacheTotalTimes = 0L;
            this.batchLoadTotal = 0L;
            this.batchLoadTotalCost = 0L;
            this.batchLoadCFTotal = 0L;
            this.batchLoadCFTotalCost = 0L;
        }

        @Override
        public String toString() {
            return "LogFacts{" +
                    "designateEntriesRows=" + designateEntriesRows +
                    ", designateTotalCost=" + designateTotalCost +
                    ", cfItem1loadSingleFromCacheTotalCost=" + cfItem1loadSingleFromCacheTotalCost +
                    ", cfItem1loadSingleFromCacheTotalTimes=" + cfItem1loadSingleFromCacheTotalTimes +
                    ", batchLoadTotal=" + batchLoadTotal +
                    ", batchLoadTotalCost=" + batchLoadTotalCost +
                    ", batchLoadCFTotal=" + batchLoadCFTotal +
                    ", batchLoadCFTotalCost=" + batchLoadCFTotalCost +
                    '}';
        }
    }
}
