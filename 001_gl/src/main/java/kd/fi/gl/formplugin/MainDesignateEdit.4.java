package kd.fi.gl.formplugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLUtil;

/**
 * Plugin for the main cash flow designation page, with a "debitentry" grid and a credit grid; any
 * other entry name is treated as credit. Rows carry cftype 1 (cash subject) or 2 (cash flow) and
 * type 1 (subject), 2 (cash flow item) or 3 (auxiliary).
 */
public class MainDesignateEdit extends DesignateCommonPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(MainDesignateEdit.class);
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
     * Returns the row index where a new cash flow item row is inserted, keeping items in number
     * order after the unassigned row. When the item is not among the loaded items, the unassigned
     * row index is returned.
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
                // Only the part before the first "_" is the number used for lookup and sorting.
                acctF = acctF.split("_")[0];
                cfitemNumMap.put(acctF, j);
            }
        }
        // 说明没有现金流量
        if (cfitemNumMap.size() == 0) {
            // No cash flow rows yet: the new row goes directly below the unassigned row.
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
        // Adds the target's number so the sorted query places it among the existing items. Its
        // stored index 0 is never read, because only the predecessor's index is looked up.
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
                    // Middle position: insert at the cash flow row that follows the item sorting
                    // just before the new one. That item's number came from the map keys, so the
                    // lookup finds a row.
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
        // Computed from the rows as they stand before insertion. The same index is returned as
        // targetIndex.
        int targetIndex = calculateCFItemIndex(entry, cfitemName);
        // 生成唯一标识
        long[] infoKey = batchGenGlobalIds(1);

        // 修改凭证分录缓存中key的值
        Map<Long, Set<Long>> voucherIdCache = getCache();
        // Registers the new row's info key with the designate's entry ids. getCacheVoucherIds
        // later resolves the row through this key, so the map is written back with putCache before
        // the row is created.
        voucherIdCache.put(infoKey[0], cashFlowDesignate.getEntryIds());
        putCache(voucherIdCache);
        Map<String, Object> rowData = new HashMap<String, Object>();
        rowData.put(KEY_AMOUNT, cashFlowDesignate.getAmt());
        rowData.put(KEY_LEVEL, level);
        rowData.put(KEY_ACCOUNT, cashFlowDesignate.getName());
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
        // Stops at 1, so row 0 is never examined. Returns 0 when no cash flow row is found above.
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
        // When no later cash flow row exists, the result is the last row index (col.size() - 1),
        // not col.size(). Callers then insert before the last row rather than after it.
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
        // Each field is set both on rowObj and through setValue at the insert index. A new field
        // has to be added to both lists.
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
        // Returns 0 when nothing matches, so a match on row 0 cannot be told apart from no match.
        // calculateCFItemIndex treats 0 as "not found".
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
        // to == 0 means "up to the last row", so a range ending at row 0 cannot be expressed.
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
            // Keeps an entry unless mainstatus is '3' and no main cash flow item is assigned.
            ds = ds.filter("mainstatus != '3' or maincfitem != 0L");
            if (entry.equals("debitentry")) {
                // Debit grid: unassigned entries take creditlocal minus debitlocal, and assigned
                // ones take maincfamount. For example, creditlocal 250 and debitlocal 0 give amt
                // 250. The credit grid reverses the subtraction.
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
                // Entry ids are batched per voucher only while rows of the same voucher arrive one
                // after another. A change of id flushes the previous voucher's batch to
                // calVoucherStatus. Skipped rows neither flush the batch nor change the current
                // voucher.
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

            // Flushes the last voucher, since no later id exists to trigger its flush. voucherId
            // stays 0 when every row was skipped or nothing matched.
            if (voucherId != 0L) {
                CashFlowItemHelper.calVoucherStatus(voucherId, entryIds, "1", bookIds, paramList,
                        vouList);
            }
            CashFlowItemHelper.saveData(paramList, vouList);
            if (!CollectionUtils.isEmpty(paramList)) {
                // True only when at least one voucher produced save parameters.
                isSucc = true;
            }
        } finally {
            // Runs even when saving throws, so balances are recalculated for every book collected
            // up to that point.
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
        // Auxiliary rows (type starting with "3") are walked upward until a subject or cash flow
        // row is reached. This relies on such a row always existing above.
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
                // The unhandled row stands for entries with no main cash flow item, matched as
                // maincfitem = 0.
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
            // Restricted to the vouchers cached for the owning row's info key.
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
        // The grid comes from page cache "entrykey", not from a parameter.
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
                // levelre 3 narrows the filter by the number getAcctNum returns for level 2. An
                // unhandled number becomes maincfitem = 0.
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
                if (levelre == 3) {
                    String acctNum = getAcctNum(model, prefix, curIndex, 2);
                    Set<String> result = new HashSet<>();
                    // 获取最底层的科目
                    getLeafAccount(this.getDataSetByNumber(acctNum), result, "number");
                    // Starts as an exact match on the number, so a subject without leaves still
                    // matches itself. It is replaced by the leaf set when that set is not empty.
                    facct = new QFilter("entries.account.number", "=", acctNum);
                    if (result.size() > 0) {
                        facct = new QFilter("entries.account.number", "in", result);
                    }
                }
            } else if (type.startsWith("3")) {
                // For types starting with "31", the subject sits at level 3 and the cash flow item
                // at level 2. For other "3" types the two levels are swapped.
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
                // The id after the first "_" is parsed as the group id. For example, type
                // "31_1001" filters entries.assgrp = 1001. Every other "3" type filters
                // entries.maincfassgrp instead.
                facctNum = new QFilter(exp, "=", GLUtil.transferStr2Long(types[1]));
            }

            fidQF.and(facctNum);

            if (facct != null) {
                fidQF.and(facct);
            }

        }
        return designateV1Single(fidQF, id, assgrpId, ids);
    }
}
