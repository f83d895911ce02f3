package kd.fi.gl.formplugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class MainDesignateEdit extends DesignateCommonPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(MainDesignateEdit.class);

    private void relodaCaseAcctFunc(String entry) {
        IDataModel model = this.getModel();
        model.getDataEntity(true);
        int curIndex = model.getEntryCurrentRowIndex(entry);
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String acctN = ((String)model.getValue(prefix + "account", curIndex)).trim();
        int targetIndex = 0;
        String cfitemName = "";
        // The cancel marker is used once. It applies only when it names the current row's account;
        // the row then goes to the unhandled bucket instead of the item from getCfitemName.
        String cancel = this.getPageCache().get("cancelcfitem");
        if (StringUtils.isNotEmpty(cancel) && acctN.equals(cancel)) {
            this.getPageCache().remove("cancelcfitem");
            cfitemName = this.getUnhandle();
            targetIndex = this.getUnhandleIndex(entry, prefix);
        } else {
            cfitemName = this.getCfitemName();
            targetIndex = this.getTargetCFIndex(entry, cfitemName);
        }

        int acctNumS = this.getAcctIndexS(entry, curIndex);
        boolean isTargetExpand = true;
        // 0 means no row exists for the target item, so newCFItemRow creates one. A failed result
        // stops the reload before any count, amount or cache change.
        if (0 == targetIndex) {
            Map<String, Object> newCFItemRowResult = this.newCFItemRow(entry, curIndex, cfitemName);
            Object success = newCFItemRowResult.get("success");
            if (false == (Boolean)success) {
                return;
            }

            targetIndex = (Integer)newCFItemRowResult.get("targetIndex");
            isTargetExpand = false;
            // A new item row inserted at or above the current row pushes that row down by one; for
            // example, curIndex 5 with targetIndex 3 becomes 6.
            curIndex = curIndex >= targetIndex ? curIndex + 1 : curIndex;
            model.updateCache();
        } else {
            int targetCount = (Integer)model.getValue(prefix + "count", targetIndex);
            String targetAcct = model.getValue(prefix + "account", targetIndex).toString();
            // A count above zero marks the target as expanded. Its count grows by one only when
            // the current top account is not already among its rows, and never for the unhandled
            // bucket.
            isTargetExpand = targetCount > 0;
            if (isTargetExpand && !targetAcct.equals(this.getUnhandle())) {
                boolean containsAcct = false;
                String curAcct = ((String)model.getValue(prefix + "account", acctNumS)).trim().split("_")[0];
                LinkedHashMap<String, Map<String, Object>> acctCurMap = this.getAcctCurIndexMap(entry, targetIndex, curIndex);

                for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap.entrySet()) {
                    String acct = acctCurMapEntry.getKey().split("_")[0];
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

        // Rows may have been inserted above, so the top account index is looked up again rather
        // than reused.
        acctNumS = this.getAcctIndexS(entry, curIndex);
        int uncashIndex = this.getUncashIndex(entry, prefix);
        Map<String, CashFlowDesignate> cfitmMap = this.buildCFItemData(entry, uncashIndex);
        String targetCfitem = (String)model.getValue(prefix + "account", targetIndex);
        CashFlowDesignate targetCfitemInfo = cfitmMap.get(targetCfitem);
        Map<Long, Set<Long>> key2Voucherids = this.getCache();
        long key;
        if (null != targetCfitemInfo) {
            key = Long.parseLong(model.getValue(prefix + "info", targetIndex).toString());
            // An info value of 0 means the row has no key yet, so one global id is generated. The
            // key maps to the voucher entry ids in the page cache, and the amount is rewritten
            // from the rebuilt item data.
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

        this.putCache(key2Voucherids);
        int acctNumNew = this.getAcctIndexS(entry, curIndex);
        LinkedHashMap<String, Map<String, Object>> acctCurMap;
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

        // The target item row is selected only after all rows have been reloaded.
        EntryGrid eg = (EntryGrid)this.getControl(entry);
        eg.selectRows(targetIndex);
        model.updateCache();
    }

    private LinkedHashMap<String, Map<String, Object>> getAcctCurIndexMap(String entry, int acctNumS, int curAcctIndex) {
        IDataModel model = this.getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        int assIndex = this.getAssIndex(entry, acctNumS);
        // Rows are kept in index order, which the backward walk in reloadEntryLastData depends on.
        // The level is read from the first child when the subtree has one. Rows at that level are
        // kept only when their number contains the current top account number; rows at any other
        // level, including the start row, are always kept. A repeated account string keeps the
        // later row's index.
        LinkedHashMap<String, Map<String, Object>> acctCurMap = new LinkedHashMap<>(assIndex - acctNumS + 1);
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

    private void reloadEntryTargetData(String entry, LinkedHashMap<String, Map<String, Object>> acctCurMap, int targetloopIndex) {
        IDataModel model = this.getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";

        for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap.entrySet()) {
            String acct = acctCurMapEntry.getKey();
            // Recomputed on each pass, because showAcct may add rows under the target.
            int assIndexTarget = this.getAssIndex(entry, targetloopIndex);
            int targetAcctIndex = this.getAcctIndexByNum(entry, prefix, acct, targetloopIndex, assIndexTarget);
            if (0 != targetAcctIndex) {
                int count = (Integer)acctCurMapEntry.getValue().get("count");
                // An account row with children is expanded directly. A leaf goes through
                // reloadEntryTargetDataShowAcct, which expands only the rows under it that have
                // children.
                if (count > 0) {
                    this.showAcct(entry, targetAcctIndex);
                } else {
                    this.reloadEntryTargetDataShowAcct(entry, targetAcctIndex);
                }
            }

            model.updateCache();
        }

    }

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

    private int reloadTopAcct(String entry, int curIndex, int targetIndex, int acctNumS) {
        // New rows go directly below the target row.
        int tc = targetIndex + 1;
        IDataModel model = this.getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String acctNew = (String)model.getValue(prefix + "account", acctNumS);
        int assIndexTarget = this.getAssIndex(entry, targetIndex);
        int targetAcctTopIndex = this.getAcctIndexByNum(entry, prefix, acctNew, targetIndex, assIndexTarget);
        // 0 means the top account is not yet under the target. The new row copies the account
        // fields from the top account row and the amount from the current row, and starts with
        // count 0. It gets a fresh info key mapped to the same voucher entry ids as the current
        // row's key.
        if (0 == targetAcctTopIndex) {
            Map<Long, Set<Long>> infoKey2Voucherids = this.getCache();
            long[] infoKeys = this.batchGenGlobalIds(1);
            Map<String, Object> rowData = new HashMap<>();
            rowData.put("amount", model.getValue(prefix + "amount", curIndex));
            rowData.put("level", model.getValue(prefix + "level", acctNumS));
            rowData.put("levelre", model.getValue(prefix + "levelre", acctNumS));
            rowData.put("account", model.getValue(prefix + "account", acctNumS));
            rowData.put("accountid", model.getValue(prefix + "accountid", acctNumS));
            infoKey2Voucherids.put(infoKeys[0], infoKey2Voucherids.get(Long.valueOf(model.getValue(prefix + "info", curIndex).toString())));
            rowData.put("info", infoKeys[0]);
            rowData.put("cftype", model.getValue(prefix + "cftype", acctNumS));
            rowData.put("type", model.getValue(prefix + "type", acctNumS));
            rowData.put("count", 0);
            this.addNewEntryRow(entry, prefix, tc, rowData);
            this.putCache(infoKey2Voucherids);
            // The insert lies at or above a current row that sits below the target, so that row
            // moves down by one. Callers whose current row is above the target ignore this value.
            ++curIndex;
        }

        model.updateCache();
        return curIndex;
    }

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
            // Each account's item data is built from the previous account's row, starting at the
            // cash flow item row, so the path is followed one level at a time.
            Map<String, CashFlowDesignate> acctMap = this.buildAcctCFitemData(entry, curloopIndex);

            for (Map.Entry<String, CashFlowDesignate> e : acctMap.entrySet()) {
                CashFlowDesignate cfitemInfo = e.getValue();
                // The first entry whose name equals the account key gets its voucher entry ids
                // stored under that row's info key, and its amount is written back.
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
        // The entries are copied to a list so they can be walked from the last one back. The map
        // is in row order, so the deepest rows are deleted first and the stored indexes of the
        // rows above them stay valid.
        ListIterator<Map.Entry<String, Map<String, Object>>> i = (new ArrayList<>(acctCurMap.entrySet())).listIterator(acctCurMap.size());

        // walk back from the deepest row, removing rows whose count drops to zero
        while(i.hasPrevious()) {
            Map.Entry<String, Map<String, Object>> acctCurMapEntry = i.previous();
            int loopIndex = (Integer)acctCurMapEntry.getValue().get("index");
            int oldAcctCount = (Integer)model.getValue(prefix + "count", loopIndex);
            model.setValue(prefix + "count", oldAcctCount - 1, loopIndex);
            // A row that had more than one child keeps itself and every row above it, so the walk
            // stops here. A row whose count falls to zero is deleted.
            if (oldAcctCount > 1) {
                break;
            }

            int acctNumTopIndex = this.getAcctIndexS(entry, loopIndex);
            // Only the last deletion decides this flag. It is true when the top account row itself
            // was removed, meaning the account no longer appears under its old cash flow item.
            isChangeCfIteme = loopIndex == acctNumTopIndex;
            model.deleteEntryRow(entry, loopIndex);
            model.updateCache();
        }

        if (isChangeCfIteme) {
            // oldCount was read before any deletion. When the item held only this account, its row
            // is deleted too. Otherwise its count drops by one, unless another remaining row under
            // it still matches the number in acctN.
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

    private String getCfitemName() {
        String cfitemName = "";
        // The id is read once and removed from the page cache, so a second call returns an empty
        // name. The name is built as number + "_" + name.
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
        // For example, levels 1, 2, 3, 2 starting at row 0 give 2. The walk follows levels that do
        // not drop, so a sibling at the same level is included. The last row returns itself.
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

    private int getAcctIndexS(String entry, int curIndex, int fromIndex) {
        // 0 also means not found. The scan stops above fromIndex, so with the default of 0, row 0
        // is never returned.
        int index = 0;
        IDataModel model = this.getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String acctId = (String)model.getValue(prefix + "accountid", this.getRightAcctNumIndex(prefix, curIndex));
        // A row with no account id is its own top account row.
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

    private int getRightAcctNumIndex(String prefix, int index) {
        // Every recursion steps one row up, so a negative index means no qualifying row exists
        // above. The page then shows a localized error asking for a refresh.
        if (index < 0) {
            logger.error("[T_preset]getRightAcctNumIndex_error, prefix: {}, index: {}", prefix, index);
            throw new KDBizException(ResManager.loadKDString("程序出现异常，请刷新页面后再尝试。", "MainDesignateEdit_24", "fi-gl-formplugin", new Object[0]));
        } else {
            IDataModel model = this.getModel();
            String type = (String)model.getValue(prefix + "type", index);
            // Rows whose type starts with "3", rows with levelre above 3, and rows whose account
            // id is not an optionally signed run of digits are skipped by moving one row up.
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

    private boolean isNumberMatches(String str) {
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

}
