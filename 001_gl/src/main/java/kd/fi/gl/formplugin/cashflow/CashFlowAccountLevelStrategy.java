/*
 * Regroups cash flow designations, keyed by account id, under their ancestor account at one chosen
 * level of the book's account table. excute loads every account of that table as linked tree nodes
 * and walks each designation's account up to the requested level. It then renames the designation
 * after that ancestor and merges designations that share an ancestor by uniting entry ids and
 * adding amounts. The result keeps the order in which ancestors first appear.
 */
package kd.fi.gl.formplugin.cashflow;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.formplugin.CashFlowDesignate;

public class CashFlowAccountLevelStrategy {

    private int level;

    private long orgId;

    private long bookType;

    private Map<String, CashFlowDesignate> map;

    /**
     * Rejects a zero org or book type with KDBizException before any field is set, so an instance
     * always holds non-zero ids.
     */
    public CashFlowAccountLevelStrategy(int level, long orgId, long bookType,
                                        Map<String, CashFlowDesignate> map){
        if (orgId!=0 && bookType!=0){
            this.level = level;
            this.orgId = orgId;
            this.bookType = bookType;
            this.map = map;
        } else {
            throw new KDBizException(ResManager.loadKDString("没有找到对应的账簿", "CashFlowAccountLevelStrategy_0",
                "fi-gl-formplugin", new Object[0]));
        }
    }

    /**
     * Keys of map must parse as Long account ids. Values taken from map are changed in place: name
     * and level are set on each, and the first value for each ancestor also gathers the other
     * values' entry ids and amounts.
     */
    public Map<String, CashFlowDesignate> excute(){
        Map<Object,kd.fi.gl.dataset.TreeNode> accIdMap = getAccountMap();

        Map<String, CashFlowDesignate> newMap = new LinkedHashMap();

        for (Map.Entry<String, CashFlowDesignate> entry:map.entrySet()){
            Long id = Long.valueOf(entry.getKey());
            kd.fi.gl.dataset.TreeNode node = accIdMap.get(id);
            //找到所对应级次的科目
            node = getNodeByLevel(node,level);
            if (node==null) {
                continue;
            }
            CashFlowDesignate value = entry.getValue();

            String name = node.getPropValue("number") + "_" + node.getPropValue("name");
            value.setName(name);
            // The stored level is one more than the grouping level, for example level 2 is stored
            // as "3".
            value.setLevel((level+1)+"");

            String idKey = String.valueOf(node.getId());
            newMap.compute(idKey, (k,v) -> {
                if (v == null){
                    return value;
                }else {
                    Set<Long> entryIds = v.getEntryIds();
                    entryIds.addAll(value.getEntryIds());
                    v.setAmt(v.getAmt().add(value.getAmt()));
                    return v;
                }
            });
        }

        return newMap;
    }

    // 沿上级向上查找指定级次的科目节点
    private TreeNode getNodeByLevel(TreeNode node,int level){
        // For example with level 1, a level-3 account climbs to its level-2 parent, then to the
        // level-1 grandparent, which is returned; an account shallower than level gives null and
        // its designation is dropped.
        int nodeLevel = (int) node.getPropValue("level");
        if (nodeLevel==level)
            return node;
        else if (nodeLevel > level)
            return getNodeByLevel(node.getParent(),level);
        return null;
    }

    private Map<Object,kd.fi.gl.dataset.TreeNode> getAccountMap() {
        Map<Object,kd.fi.gl.dataset.TreeNode> accIdMap = new HashMap<>();
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookType);
        long accountTableId = book.getAccountTableId();
        QFilter atFilter = new QFilter("accounttable", "=", accountTableId);
        String sel = "id,parent,name,number,level,isleaf";
        String queryName = this.getClass().getName() + ".account";
        try (DataSet ds = QueryServiceHelper.queryDataSet(queryName, "bd_accountview", sel,
            new QFilter[] {atFilter}, null)) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                kd.fi.gl.dataset.TreeNode node = new kd.fi.gl.dataset.TreeNode(id);
                node.setParentId(row.getLong("parent"));
                node.setPropValue("name", row.getString("name"));
                node.setPropValue("number", row.getString("number"));
                node.setPropValue("level", row.getInteger("level"));
                node.setPropValue("isleaf", row.getBoolean("isleaf"));
                accIdMap.put(id, node);
            }
        }
        // Parents are linked in a second pass because a child row can come before its parent row;
        // a parent id that is not in the map leaves the parent null.
        accIdMap.values().forEach(x -> x.setParent(accIdMap.get(x.getParentId())));

        return accIdMap;
    }
}
