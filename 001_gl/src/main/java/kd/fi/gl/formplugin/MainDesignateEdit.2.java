package kd.fi.gl.formplugin;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

public class MainDesignateEdit extends DesignateCommonPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(MainDesignateEdit.class);

    private void buildAcctRow(BigDecimal amt, Row row,
                              Map<String, PresetCashFlowDesignate> map,
                              String newL,
                              DynamicObject accDO) {
        String name = accDO.getString("number") + "_" + accDO.getString("name");
        Long account = accDO.getLong("masterid");
        String longnumber = accDO.getString("longnumber");
        String entrydc = row.getString("entrydc");
        // Only "1" maps to "d". Any other entrydc value is treated as "c" in the key, though the
        // raw value is what gets stored as dc.
        String entryDc = "1".equals(entrydc) ? "d" : "c";
        Long assgrp = row.getLong("assgrp");
        // Rows merge by account master id, direction, item type "1" and assist group. For example,
        // masterid 100, debit, assgrp 7 gives "100-d-1-7", and every row with those values adds
        // into one designate.
        String idKey = account + "-" + entryDc + "-1-" + assgrp;
        Long id = row.getLong("id");
        Long entryid = row.getLong("entryid");
        // The first row for a key fixes name, level, account, long number and dc. Later rows only
        // add their amount and append their ids.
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
            // Voucher ids go into a set, so each voucher counts once. Entry ids go into a list and
            // the multimap, which keep every entry.
            cf.getEntryIds().add(id);
            cf.getVoucherEntryIds().add(entryid);
            Multimap<Long,Long> vchIdEntriesIdMap = cf.getVchIdEntriesIdMap();
            vchIdEntriesIdMap.put(id, entryid);
        }

    }

    /**
     * Selects account view rows with exactly this number, in the current-period account table and
     * within the book organisation's base data scope.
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
     * Returns leaf account ids below the account numbered acctNum, descending through non-leaf
     * levels. Ids of rows with that number that are themselves leaves are removed, so a leaf
     * number yields an empty set.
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
            // Both masterid and id are added as parent keys, so children match whether their
            // parent field holds the master id or the row id.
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
     * Descends the account tree one query per level. It stops when a level has only leaves or
     * returns no rows.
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
     * Uses the same descent as getLeafAccountId, but adds the given field of each leaf to the
     * caller's set, so values accumulate across calls.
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


    private void printEntryInfos(String entry,String key)
    {
        // Rows are read and logged only when debug tracing is on. Any cast or unboxing error is
        // caught and logged, so tracing does not interrupt the form.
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

    private void showAssgrp(String entry) {
        IDataModel model = getModel();
        int curIndex = getModel().getEntryCurrentRowIndex(entry);
        // Any entry other than "debitentry" is treated as the credit side.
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
            // Keeps rows whose mainstatus is not '3', plus any row that already has a main cash
            // flow item.
            ds = ds.filter("mainstatus != '3' or maincfitem != 0L");
            String type = (String) model.getValue(prefix + "type", curIndex);
            String acct = (String) model.getValue(prefix + "account", curIndex);
            if ("1".equals(type)) {
                // The account text is "number_name", as built in buildAcctRow, and the part before
                // the first underscore is the number. For example, "1001_Cash" gives "1001".
                String acctnumber = acct.split("_")[0];
                acctnumber = acctnumber.trim();
                String exp = "number='" + acctnumber + "'";
                ds = ds.filter(exp);
                assgrpField = "assgrp";
                if(prefix.equals("debit"))
                {
                    // Debit-side rows take credit minus debit; credit-side rows take debit minus
                    // credit. For example, debit 0 and credit 500 on the debit side gives 500.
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
                    // Rows that already have a main cash flow item use maincfamount. The others
                    // fall back to the local balance difference.
                    ds = ds.addField("case when maincfitem!=0 then maincfamount else (creditlocal-debitlocal) end","amt");
                }
                else
                {
                    ds = ds.addField("case when maincfitem!=0 then maincfamount else (debitlocal-creditlocal) end","amt");
                }
                assgrptype = "32";
            }
            // For a type other than "1" or "2", the DataSet is passed unfiltered, and assgrpField
            // and assgrptype stay null.
            Map<String, CashFlowDesignate> map = buildAssgrpItem(ds,assgrpField,assgrptype);
            updateModel(entry, prefix, model, curIndex, map, "2");
        }
        finally{
            // ds is reassigned by each filter and addField, so only the last DataSet is closed
            // here.
            if(null!=ds)
            {
                ds.close();
            }
        }

    }

    /**
     * Counts the level-2 rows after the uncash row and stores that count on the uncash row.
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

    private void reload(String entry) {
        IDataModel model = getModel();
        int curIndex = model.getEntryCurrentRowIndex(entry);
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String type = (String) model.getValue(prefix + "type", curIndex);
        String acctInfo = (String) model.getValue(prefix + "account", curIndex);
        // When the current row is the uncash row itself, the list is folded and shown again from
        // that row.
        if (acctInfo.trim().equals(getUncash())) {
            fold(entry, curIndex);
            showCashFlowItem(entry, curIndex);
        } else {
            String typeAcctOrCfByUncashIndex = checkEntryTypeAcctOrCfByUncashIndex(entry);
            int levelre = (Integer) model.getValue(prefix + "levelre", curIndex);
            // For cash flow or type-3 rows at relative level 3 or deeper, what happens depends on
            // the type of the row after the uncash row. If it is a cash flow item ("2"), the rows
            // are regrouped by item; otherwise they are folded back under their account.
            if (levelre >= 3 && (type.equals("2") || type.startsWith("3")) && "2".equals(typeAcctOrCfByUncashIndex)) {
                reloadByTypeExpandCf(entry);

            } else if (levelre >= 3 && (type.equals("2") || type.startsWith("3")) ) {
                /*按科目归集*/
                for (int i = curIndex; i > 0; i--) {
                    // levelre is reused here to hold the plain level, not the relative level.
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
                // curIndex is now either the nearest level-2 row at or above the start, or an
                // account row of last level directly above a visited row. Row 0 is never taken by
                // the loop.
                fold(entry, curIndex);
                showCashFlowItem(entry, curIndex);
            } else if (levelre == 2 && type.equals("1")) {
                //折叠再展开
                fold(entry, curIndex);
                updateAccountAmt(entry, curIndex);
                showCashFlowItem(entry, curIndex);
            } else if ("1".equals(typeAcctOrCfByUncashIndex) ) {
                if (type.startsWith("3")) {
                    // A type-3 row under account grouping refreshes from the row directly above
                    // it.
                    fold(entry, curIndex - 1);
                    updateAccountAmt(entry, curIndex - 1);
                    showCashFlowItem(entry, curIndex - 1);
                }
            } else if (levelre == 3 && type.equals("1")) {
                relodaCaseAcctFunc(entry);
            }else if(levelre <= 3) {
                // Finds the uncash row by trimmed account text. If none matches, curIndex stays
                // the current row.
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
            // The count on the uncash row is refreshed after every branch except when the current
            // row is the uncash row itself.
            reloadCount(entry);
        }


    }

    private void reloadByTypeExpandCf(String entry) {
        IDataModel model = getModel();
        int curIndex = model.getEntryCurrentRowIndex(entry);
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String type = (String) model.getValue(prefix + "type", curIndex);
        int levelre = (Integer) model.getValue(prefix + "levelre", curIndex);
        // Repeats the caller's condition because the current row and its values are read again
        // here.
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

}
