/*
 * Saves initial balance rows, keeping one row per balance key and leaving a logical-delete marker
 * when a stored row's key changes. The phases must run in this order and share two fields.
 * beforeExecuteOperationTransaction finds other stored rows with the same key as an incoming row
 * and puts their ids in existIds. beginOperationTransaction deletes those rows, compares each
 * edited row with its stored version and queues a marker for the old key in needSaveEditObject.
 * endOperationTransaction saves the markers, and createDeletedInitBalance, which builds them, is
 * also used by InitBalanceDeleteOp.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.balcal.InitBalanceKey;
import kd.fi.gl.closeinit.BatchQueryInitInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.InitBalance;

public class InitBalanceSaveOp extends AbstractOperationServicePlugIn
{
    /**
     * Ids of stored rows that share an incoming row's key; filled before the transaction and read
     * in beginOperationTransaction.
     */
    private Set<Long> existIds;
    /**
     * Marker rows for the old keys of edited records; stays null until beginOperationTransaction
     * runs.
     */
    private List<DynamicObject> needSaveEditObject;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        e.getValidators().add(new InitBalanceSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e)
    {
        DynamicObject[] dataEntities = e.getDataEntities();
        existIds = new HashSet<Long>();
        // Rows are grouped by account table because each table defines its own list of common
        // assists, which changes both the selected columns and the key length.
        Map<Long, List<DynamicObject>> tableGroup = Arrays.stream(dataEntities).collect(Collectors.groupingBy(x -> x.getLong(InitBalance.id_("accounttable"))));
        for(Map.Entry<Long, List<DynamicObject>> entry : tableGroup.entrySet()){
            // account.masterid is aliased to account, so keys compare accounts by master id.
            StringBuilder selField =new StringBuilder("id, org, booktype, accounttable, account.masterid account, assgrp, currency, measureunit");
            long acctTableID = entry.getKey();
            List<DynamicObject> entitys = entry.getValue();
            List<CommonAssist> commonAssists = ComAssistTable.get(acctTableID).getCommonAssists();
            BatchQueryInitInfo info = new BatchQueryInitInfo(commonAssists.size());
            entitys.stream().forEach(x->info.add(x));
            commonAssists.stream().forEach(x->selField.append(",").append(x.getKey()));
            // The IN filters only narrow the query to candidate rows; a row counts as a duplicate
            // only when its full key matches, which is checked below.
            QFilter[] filters = {
                    new QFilter("org", "in", info.getOrgIds()),
                    new QFilter("booktype", "in", info.getBookType()),
                    new QFilter("accounttable", "in", info.getAccountTable()),
                    new QFilter("account.masterid", "in", info.getAccounts()),
                    new QFilter("assgrp", "in", info.getAssgrps()),
                    new QFilter("currency", "in", info.getCurrencys()),
                    new QFilter("measureunit", "in", info.getMeasureunits())};
            Map<String, Long> keyMap = info.getKeyMap();
            try(DataSet ds = QueryServiceHelper.queryDataSet("InitBalanceSaveOp#beforeExecuteOperationTransaction","gl_initbalance", selField.toString(), filters, null)){
                for (Row row : ds) {
                    String key = getKey(row, commonAssists.size());
                    Long id = keyMap.get(key);
                    // A stored row whose key maps to an incoming row but carries another id is a
                    // duplicate, while the incoming row itself, matched by id, is skipped.
                    if(id != null && !id.equals(row.getLong("id"))) {
                        existIds.add(row.getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * Joins the seven dimension values with hyphens, then comassist1 through comassist{comsize}; a
     * keyMap lookup only hits when this layout matches the keys built there. For example, org 100,
     * booktype 2, table 5, account 300, assgrp 0, currency 1, unit 0 and two assists 7 and 8 give
     * 100-2-5-300-0-1-0-7-8.
     */
    private String getKey(Row initBal, int comsize) {
        String key=String.join("-", initBal.getString("org"),
                initBal.getString("booktype"),
                initBal.getString("accounttable"),
                initBal.getString("account"),
                initBal.getString("assgrp"),
                initBal.getString("currency"),
                initBal.getString("measureunit"));
        StringBuilder sb = new StringBuilder(key);
        for (int i = 1;i <= comsize; ++i){
            sb.append("-").append(initBal.getLong("comassist"+i));
        }
        return sb.toString();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e)
    {
        // Duplicates are removed first, so the rows saved by this operation are the only ones left
        // for their keys.
        if(existIds.size() > 0) {
            DeleteServiceHelper.delete("gl_initbalance", new QFilter[]{new QFilter("id", "in", existIds)});
        }

        DynamicObject[] entitys = e.getDataEntities();

        needSaveEditObject = new ArrayList<>(entitys.length);

        // 收集需要删除的原DB值
        for(DynamicObject newDyn : entitys)
        {

            // New rows have no stored version, so only rows loaded from the database can have had
            // their key changed.
            boolean fromDatabase = newDyn.getDataEntityState().getFromDatabase();
            if(fromDatabase)
            {
                Object pkValue = newDyn.getPkValue();
                DynamicObject oldDyn = null;
                try
                {
                    oldDyn = BusinessDataServiceHelper.loadSingle(pkValue, newDyn.getDynamicObjectType());
                }
                catch(Exception e1)
                {
                    // 原记录加载失败时忽略
                }
                // If loading failed, oldDyn stays null and no marker is written for that row.
                if(oldDyn != null)
                {
                    InitBalanceKey newBalEntity = new InitBalanceKey(newDyn);
                    InitBalanceKey oldBalEntity = new InitBalanceKey(oldDyn);
                    // Only a change to the balance key needs a marker; edits that keep the key
                    // produce none.
                    if(!newBalEntity.equals(oldBalEntity))
                    {
                        needSaveEditObject.add(createDeletedInitBalance(oldDyn));
                    }
                }
            }
        }
    }

    /**
     * Copies the key dimensions, curlocal and every common assist key from oldDyn into a fresh
     * gl_initbalance object with isdeleted true. The id is not copied, so the result is a new
     * object rather than the stored row itself.
     */
    static DynamicObject createDeletedInitBalance(DynamicObject oldDyn)
    {
        DynamicObject saveOldDyn = BusinessDataServiceHelper.newDynamicObject("gl_initbalance");
        saveOldDyn.set("org", oldDyn.getLong(InitBalance.id_("org")));
        saveOldDyn.set("booktype", oldDyn.getLong(InitBalance.id_("booktype")));
        saveOldDyn.set("account", oldDyn.getLong(InitBalance.id_("account")));
        saveOldDyn.set("accounttable", oldDyn.getLong(InitBalance.id_("accounttable")));
        saveOldDyn.set("currency", oldDyn.getLong(InitBalance.id_("currency")));
        saveOldDyn.set("assgrp", oldDyn.getLong(InitBalance.id_("assgrp")));
        saveOldDyn.set("measureunit", oldDyn.getLong(InitBalance.id_("measureunit")));
        saveOldDyn.set("curlocal", oldDyn.getLong(InitBalance.id_("curlocal")));
        ComAssistTable.getMaxCommonAssistKeys().forEach(comAssistKey -> saveOldDyn.set(comAssistKey, oldDyn.getLong(InitBalance.id_(comAssistKey))));
        saveOldDyn.set("isdeleted", true);  // 将原记录逻辑删除
        return saveOldDyn;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e)
    {
        // The null check covers runs where beginOperationTransaction did not set the list.
        if(needSaveEditObject != null)
        {
            SaveServiceHelper.save(needSaveEditObject.toArray(new DynamicObject[0]));
        }
    }
}
