package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.DebugTrace;

public class MainDesignateEdit extends DesignateCommonPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(MainDesignateEdit.class);

    /**
     * Top rows with levelre 1 give 2. Otherwise a row with the same cftype and type is reused,
     * searching from index down to row 1 only, and failing that the highest levelre up to index
     * plus one is used.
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

    private void updateModel(String entry, String prefix, IDataModel model, int index, Map<String, CashFlowDesignate> map, String cftype) {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entry);
        EntryGrid entryGrid = (EntryGrid)this.getControl(entry);
        int[] selectRows = entryGrid.getSelectRows();
        logger.info("[T_preset]detected_indexOutOfBound: entry: {}, index: {}, entryCurrentRowIndex: {}, selectRows: {}", new Object[]{entry, index, entryCurrentRowIndex, selectRows == null ? "null" : Arrays.stream(selectRows).boxed().collect(Collectors.toList())});
        if (map != null && map.size() > 0) {
            int level = (Integer)model.getValue(prefix + "level", index);
            model.getDataEntity(true);
            int count = (Integer)model.getValue(prefix + "count", index);
            // The count covers displayed descendants as well, so nested rows are deleted too.
            count += this.getDisplayCount(model, index, entry, prefix, level);
            Map<Long, Set<Long>> keyToVoucherIds = this.getCache();
            String updatesuperiorcf = this.getPageCache().get("issuperiorcf");
            // The superior flag is reset so it applies once, and the current row itself is
            // replaced: level and index drop by one so new rows take its place.
            if (StringUtils.isNotEmpty(updatesuperiorcf) && Boolean.parseBoolean(updatesuperiorcf)) {
                this.getPageCache().put("issuperiorcf", Boolean.FALSE.toString());
                keyToVoucherIds.remove(Long.valueOf(model.getValue(prefix + "info", index).toString()));
                model.deleteEntryRow(entry, index);
                --level;
                --index;
            } else {
                // Descendant rows are deleted from the bottom up so that removing a row does not
                // shift the indexes still to be deleted; their cache keys go with them.
                for(int i = count + index; i > index; --i) {
                    keyToVoucherIds.remove(Long.valueOf(model.getValue(prefix + "info", i).toString()));
                    model.deleteEntryRow(entry, i);
                }
            }

            model.setValue(prefix + "count", 0, index);
            model.setValue(prefix + "count", map.size(), index);
            ++level;
            int lastIndex = index;
            List<Map.Entry<String, CashFlowDesignate>> list = new ArrayList<>(map.entrySet());
            // Rows are sorted by name, and ids are generated and used in this same order, so
            // infoKey[keyIndex] matches the row built at that position.
            list.sort(Comparator.comparing((e) -> {
                return ((CashFlowDesignate)e.getValue()).getName();
            }));
            long[] infoKey = this.batchGenGlobalIds(list.size());
            int keyIndex = 0;

            for(Map.Entry<String, CashFlowDesignate> entryMap : list) {
                CashFlowDesignate c = entryMap.getValue();
                keyToVoucherIds.put(infoKey[keyIndex], c.getEntryIds());
                ++keyIndex;
            }

            // The cache is written before rows are added, so every new row's info key already
            // resolves to voucher ids.
            this.putCache(keyToVoucherIds);
            keyIndex = 0;

            for(Map.Entry<String, CashFlowDesignate> entryMap : list) {
                CashFlowDesignate c = entryMap.getValue();
                Map<String, Object> rowData = new HashMap<>();
                rowData.put("amount", c.getAmt());
                rowData.put("level", level);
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

            // lastIndex is the parent row, or the row above it after a superior replacement, and
            // only its operation column is refreshed.
            this.flushLashtoptionColumn(entry, lastIndex);
        }

        model.updateCache();
        EntryGrid eg = (EntryGrid)this.getControl(entry);
        // After inserting, index points at the last new row; with an empty map the original row
        // stays selected.
        eg.selectRows(index);
    }

    /**
     * The operation column must have at least six items, and makeOperationColItems must return at
     * least six flags.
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
        // The "u" action pushes the visibility of each operation item for this one row to the
        // client.
        proxy.addAction("u", dataMap);
    }

    private Map<String, Object> itemsprops(String opk, boolean visible) {
        Map<String, Object> map = new HashMap<>();
        map.put("opk", opk);
        map.put("visible", visible);
        return map;
    }

    private Map<String, CashFlowDesignate> buildCashAcctMap(DataSet ds, String prefix) {
        Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
        List<CashFlowDesignate> list = new ArrayList<>();
        CashFlowDesignate cf = null;
        BigDecimal cdamt = BigDecimal.ZERO;
        long voucherId = 0L;
        String DC = prefix.equals("debit") ? "1" : "-1";
        String sumField = prefix.equals("debit") ? "creditlocal" : "debitlocal";

        // Rows of one voucher must come in one contiguous run, since a change of "id" ends the
        // current voucher.
        for(Row row : ds) {
            // a new voucher starts: allocate the collected entries of the previous one
            if (voucherId != 0L && row.getLong("id") != voucherId) {
                // When a voucher's same-side total is zero, its candidates are cleared without
                // being merged.
                if (cdamt.signum() != 0) {
                    this.compute(list, cdamt, map);
                    cdamt = BigDecimal.ZERO;
                }

                list.clear();
            }

            voucherId = row.getLong("id");
            // Entries on the opposite side become candidates carrying their opposite-side amount,
            // while same-side amounts are summed into cdamt as the total to allocate.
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

        // The last voucher is allocated even when cdamt is zero, and compute then merges every
        // candidate with its full amount.
        this.compute(list, cdamt, map);
        return map;
    }

    /**
     * Candidates take their full amount in list order until the remainder is reached, then the
     * last one is capped and the rest are skipped, e.g. dcamt 100 and candidates 60, 70 give 60
     * and 40.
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
     * The first object stored for a name becomes the accumulator and is changed in place by later
     * merges.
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

    /**
     * With getFirst an empty set throws NoSuchElementException; otherwise ids are joined by commas
     * and the trailing comma is removed.
     */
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
     * Rows are merged by account id, and the name comes from the first row of each account.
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
            // Without a main cash flow item the amount is kept as is; otherwise it is negated once
            // for the credit side and once for direction "o", e.g. credit side, direction "o", 50
            // stays 50.
            if (maincfitemId == 0L) {
                realAmt = amt;
            } else {
                BigDecimal dc = BigDecimal.ONE;
                if (prefix.equals("credit")) {
                    dc = dc.negate();
                }

                DynamicObject cfItem = cfItemMap.get(maincfitemId);
                // Each main cash flow item must be found in the batch load, or the query fails.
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
        // Without a filter the grids are left as they were.
        if (qFilter == null) {
            logger.error("filterContext.getqFilter() return null!");
            return;
        }

        logger.info("[T_preset]doQuery qFilter: {}", this.filterToString(qFilter));
        String selectFields = "id, mainstatus, entries.debitlocal debitlocal,entries.creditlocal creditlocal";
        DataSet ds = this.getInitDataSet(qFilter, selectFields, true);
        // Summing per voucher and status gives one row per voucher with its total cash debit and
        // credit.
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
            // Rows are already summed per voucher, so the split compares cash debit and cash
            // credit of one voucher; amounts that offset each other count as cash-to-cash and the
            // rest as non-cash.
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
        long[] genClobalids = this.batchGenGlobalIds(3);
        Map<Long, Set<Long>> voucherIdCache = this.getCache();
        if (voucherIdCache == null) {
            voucherIdCache = new HashMap<>(3);
        }

        // Entries from the previous query are dropped so keys of deleted rows do not stay in the
        // cache.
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

        // The credit cash-to-cash row reuses genClobalids[0] and the same voucher id set as the
        // debit row, so both rows resolve to one cache entry.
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

    private void setModelValue(String cftype, BigDecimal amt, String infoKey, String entry) {
        IDataModel model = this.getModel();
        // beginInit and endInit wrap the writes so the new top row is filled without change
        // events; a cftype other than "1" or "2" leaves the account empty.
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

    private DataSet getInitDataSet(QFilter qFilter, String selectedFields, boolean isCashAccount) {
        Set<Long> filterAccIds = this.getCashAccIds(isCashAccount);
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(qFilter);
        // Only entries whose account is in the cash account set, or the non-cash set when the flag
        // is false, are returned.
        filters.add(new QFilter("entries.account", "in", filterAccIds));
        return VoucherQueryUtils.queryDataSet(selectedFields, filters.toArray(new QFilter[0]), null, -1);
    }

    private DataSet getInitDataSetV1(QFilter qFilter, String selectFields, String orders) {
        DataSet ds = VoucherQueryUtils.queryDataSet(selectFields, qFilter.toArray(), orders, -1);
        return ds;
    }
}
