/*
 * Keeps one AccIDSumUpTree per organization, built on first use from account-to-parent relations
 * prepared in the constructor. Rows arrive through accept, which routes each one by org id to its
 * tree under the key's tree group key. executeSumUp runs sumUpAll on each tree built so far.
 * collectAllAndClear gathers every tree's rows into one list and clears each tree's key data; the
 * trees stay cached, so later accept calls reuse them.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.service.balance.account.AccountTreeModel;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.report.assistbalance.model.AssistBalanceAmountRow;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.BalanceRow;

/**
 * 按组织构建科目树，将下级科目的数据汇总到上级科目。<br>
 * 没有上级的科目挂到一个虚拟根节点（MOCK_ACC_ROOT）下。<br>
 * id到id的关系是：orgId -> 节点树（树根-rootId）
 */
public class BalanceSumUpService {
    private static final Log LOG = LogFactory.getLog(BalanceSumUpService.class);

    public static final long MOCK_ACC_ROOT = -999L;
    private final Map<Long, List<BiTreeNode.TreeNodeRelation<Long>>> _orgNumReleationsIndex;

    public BalanceSumUpService(Map<AccountTreeModel.OrgAccMidKey, AccountTreeModel.AccountParentRelation> orgAccRelations) {
        // org->acc->directParent
        Map<Long, Map<Long, Long>> orgAccParentIndex = new HashMap<>(8);
        // Indexes relations as org -> account -> direct parent; if the same org and account appear
        // twice, the later entry wins.
        for (Map.Entry<AccountTreeModel.OrgAccMidKey, AccountTreeModel.AccountParentRelation> entry : orgAccRelations.entrySet()) {
            long accId = entry.getValue().getAccountId();
            Long accParentId = entry.getValue().getParentAccId();
            long orgId = entry.getKey().getOrgId();
            if (null == orgAccParentIndex.get(orgId)) {
                orgAccParentIndex.put(orgId, new HashMap<>(1));
            }
            orgAccParentIndex.get(orgId).put(accId, accParentId);
        }
        this._orgNumReleationsIndex = new HashMap<>(8);
        for (Map.Entry<Long, Map<Long, Long>> entry : orgAccParentIndex.entrySet()) {
            long orgId = entry.getKey();
            Map<Long, Long> accParentMap = orgAccParentIndex.get(orgId);

            List<BiTreeNode.TreeNodeRelation<Long>> nodeRelations = accParentMap.entrySet()
                    .stream()
                    .map(x -> {
                        long accId = x.getKey();
                        Long parentAccId = x.getValue();
                        return new BiTreeNode.TreeNodeRelation<>(accId, parentAccId);
                    })
                    .collect(Collectors.toList());

            // 没有上级的科目挂到虚拟根下
            nodeRelations.stream()
                    .filter(x -> null == x.getParent())
                    .forEach(x -> x.setParent(MOCK_ACC_ROOT));
            // 虚拟根节点，无上级
            nodeRelations.add(new BiTreeNode.TreeNodeRelation<>(MOCK_ACC_ROOT, null));

            // Each org's list holds each of its accounts once, with parentless accounts pointing
            // at MOCK_ACC_ROOT, plus one extra relation that makes MOCK_ACC_ROOT the parentless
            // root; e.g. 1001 with no parent and 100101 under 1001 yield 1001->-999, 100101->1001
            // and -999->null.
            _orgNumReleationsIndex.put(orgId, nodeRelations);
        }
        this.orgAccTreeMap = new HashMap<>(1024);
    }

    /**
     * Filled lazily per org by accept and getTopAccountId.
     */
    private final Map<Long, AccIDSumUpTree> orgAccTreeMap;

    public void accept(AssistBalanceKey balanceKey, AssistBalanceAmountRow amountRow) {
        long orgId = balanceKey.getOrgId();
        if (!orgAccTreeMap.containsKey(orgId)) {
            AccIDSumUpTree tree = new AccIDSumUpTree(_orgNumReleationsIndex.get(balanceKey.getOrgId()));
            orgAccTreeMap.put(orgId, tree);
        }
        AccIDSumUpTree tree = orgAccTreeMap.get(orgId);
        tree.accept(balanceKey.getTreeGroupKey(), new BalanceRow(balanceKey, amountRow));
    }

    public List<BalanceRow> collectAllAndClear() {
        if (DebugTrace.enable()) {
            LOG.info("{} build sumup tree size: {}", getClass().getSimpleName(),
                    orgAccTreeMap.size());
        }
        List<BalanceRow> result = new ArrayList<>(orgAccTreeMap.size() * 5);
        for (Map.Entry<Long, AccIDSumUpTree> orgAccTreeEntry : orgAccTreeMap.entrySet()) {
            AccIDSumUpTree oneTree = orgAccTreeEntry.getValue();
            result.addAll(oneTree.collectAll());
            // Each tree's rows are copied into the result before its key data is cleared; the tree
            // object itself stays in orgAccTreeMap.
            oneTree.clearAllKeyData();
        }
        return result;
    }

    public void executeSumUp() {
        for (Map.Entry<Long, AccIDSumUpTree> orgAccTreeEntry : orgAccTreeMap.entrySet()) {
            orgAccTreeEntry.getValue().sumUpAll();
        }
    }

    /**
     * Creates and caches the org's tree when absent, the same way accept does, so asking for a top
     * account before any row arrives still builds that tree.
     */
    public long getTopAccountId(long orgId, long accountId) {
        if (!orgAccTreeMap.containsKey(orgId)) {
            AccIDSumUpTree tree = new AccIDSumUpTree(_orgNumReleationsIndex.get(orgId));
            orgAccTreeMap.put(orgId, tree);
            return tree.getTopAccountId(accountId);
        }
        AccIDSumUpTree tree = orgAccTreeMap.get(orgId);
        return tree.getTopAccountId(accountId);
    }

}
