/*
 * Rolls account balance rows up an account tree, keeping the data separately for each group key.
 * The constructor builds the tree from parent-child relations and indexes each node by id and by
 * depth. accept then files each balance row under the node of its account, and sumUpEnhance or
 * sumUpAll copies or merges each stored row into its ancestors below the root. collect and
 * collectAll read the results back, and clearKeyData or clearAllKeyData drop stored rows while the
 * tree itself stays as built. All row storage goes through the one AccTreeData instance held in
 * accTreeData.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.report.assistbalance.model.AccTreeData;
import kd.fi.gl.report.assistbalance.model.AssistBalanceAmountRow;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.BalanceRow;
import kd.fi.gl.report.assistbalance.model.TreeGroupKey;

public class AccIDSumUpTree {
    public static int INIT_COUNT = 0;
    private static final Log LOG = LogFactory.getLog(AccIDSumUpTree.class);
    // 私有属性
    private final BiTreeNode<Long, PlaceHolder> _rootNode;
    private final Map<Long, BiTreeNode<Long, PlaceHolder>> _nodeIndex;
    private final Map<Long, Integer> _nodeLevelIndex;
    private final AccTreeData accTreeData;

    /**
     * 按节点关系构建科目树, 并建立节点索引和层级索引
     *
     * @param nodeRelations 科目节点的父子关系
     */
    public AccIDSumUpTree(List<BiTreeNode.TreeNodeRelation<Long>> nodeRelations) {
        // Counts constructions across all instances; the counter is static and this class never
        // resets it.
        INIT_COUNT++;
        _rootNode = BiTreeNode.quickBuildTree(nodeRelations, PlaceHolder.class);
        _nodeIndex = new HashMap<>(8);
        _nodeLevelIndex = new HashMap<>(8);
        // The root is given level 0 before the traversal because each other node's level is read
        // from its parent's entry. This relies on the traversal reaching a parent before its
        // children. Example: root -> A -> B gives A level 1 and B level 2.
        _nodeLevelIndex.put(_rootNode.getId(), 0);
        _rootNode.preTravel(x -> {
            _nodeIndex.put(x.getId(), x);
            if (x != _rootNode) {
                long parentId = (long) x.getParentId();
                _nodeLevelIndex.put(x.getId(), _nodeLevelIndex.get(parentId) + 1);
            }
        });
        if (DebugTrace.enable()) {
            LOG.info("org account number tree:  {}", _rootNode.showFormatTree("\n"));
        }
        accTreeData = new AccTreeData();
    }

    /**
     * 将余额行按其科目填充到对应的树节点数据中
     *
     * @param groupKey 分组键
     * @param balanceRow 余额行
     */
    public void accept(TreeGroupKey groupKey, BalanceRow balanceRow) {
        long accId = balanceRow.getBalanceKey().getAccountId();
        // A row whose account has no node in this tree is rejected with KDBizException instead of
        // being stored.
        if (null == _nodeIndex.get(accId)) {
            throw new KDBizException("failed to find accid ");
        }
        BiTreeNode<Long, PlaceHolder> targetNode = _nodeIndex.get(accId);
        // Rows are stored by group key and node id, which is the account id of the row.
        accTreeData.feed(groupKey, targetNode.getId(), balanceRow);
    }

    public long getTopAccountId(long accountId) {
        // Climbs parents until it reaches a node whose parent has id -999, then returns that node.
        // With the parent chain -999 -> A -> B, starting from either B or A returns A.
        BiTreeNode<Long, PlaceHolder> curAccNode = _nodeIndex.get(accountId);
        for (; !(-999L == curAccNode.getParent().getId()); curAccNode = curAccNode.getParent()) {
        }
        return curAccNode.getId();
    }

    /**
     * 将该分组下各节点的余额逐级向上汇总到各上级科目节点(根节点除外)
     *
     * @param groupKey 分组键
     */
    public void sumUpEnhance(TreeGroupKey groupKey) {
        if (DebugTrace.enable()) {
            LOG.info("sumUp groupKey: " + groupKey.toString());
        }
        // Only nodes that hold data in this group start a roll-up; an empty map leaves the group
        // unchanged.
        Map<Long, BalanceRow> nodeDataMap = accTreeData.listAvailableNodes(groupKey);
        if (DebugTrace.enable()) {
            LOG.info("sumUp groupKey: {} with balance data: {}, json: {}", groupKey.toString(), nodeDataMap,
                    SerializationUtils.toJsonString(nodeDataMap));
        }
        if (!nodeDataMap.isEmpty()) {
            for (Map.Entry<Long, BalanceRow> entry : nodeDataMap.entrySet()) {
                long nodeId = entry.getKey();
                BalanceRow curBalance = entry.getValue();
                if (DebugTrace.enable()) {
                    LOG.info("sumUp groupKey: {} node Id: {}, cur Balance: {}, json: {}", groupKey.toString(), nodeId,
                            curBalance, SerializationUtils.toJsonString(curBalance));
                }
                // Walks up from the data node and stops before the root, so the root itself never
                // receives a row. curBalance stays the starting node's own row, so each ancestor
                // gets that row's amount once for each starting node. Example: C holds 10 under B
                // under A under the root; B and A each receive 10 from C.
                for (BiTreeNode<Long, PlaceHolder> curNode = _nodeIndex.get(
                        nodeId); curNode.getParent() != this._rootNode; curNode = curNode.getParent()) {
                    BalanceRow parentData = accTreeData.get(groupKey, curNode.getParentId());
                    if (DebugTrace.enable()) {
                        LOG.info("sumUp groupKey: {} parentData: {}, json:{}", groupKey.toString(), parentData,
                                SerializationUtils.toJsonString(parentData));
                    }
                    // The first contribution to an ancestor creates its row. The key copies org,
                    // measure unit, currency and assist values from the child's key, but it uses
                    // the ancestor's account id and a zero for each combined assist value, as many
                    // zeros as the child has values.
                    if (null == parentData) {
                        AssistBalanceKey sampleBalanceKey = curBalance.getBalanceKey();
                        long parentAccId = curNode.getParentId();
                        List<Long> comAssistList = new ArrayList<>(8);
                        // 上级科目的组合辅助值统一置为0
                        sampleBalanceKey.getComAssistVals().forEach(x -> comAssistList.add(0L));
                        AssistBalanceKey newBalanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(
                                sampleBalanceKey.getOrgId(), parentAccId, sampleBalanceKey.getMeasureUnitId(),
                                sampleBalanceKey.getCurrencyId(), comAssistList, sampleBalanceKey.getAssistValues());
                        AssistBalanceAmountRow newAmountRow = null;
                        try {
                            // The ancestor row gets a clone of the amount rather than the child's
                            // own amount object, because later contributions are merged into the
                            // ancestor row. A clone failure is raised as KDBizException.
                            newAmountRow = curBalance.getAmount().clone();
                        } catch (CloneNotSupportedException e) {
                            throw new KDBizException("not support clone");
                        }
                        if (DebugTrace.enable()) {
                            LOG.info("sumUp groupKey: {} newAmountRow == curBalance.getAmount: {}", groupKey.toString(),
                                    newAmountRow == curBalance.getAmount());
                        }
                        parentData = new BalanceRow(newBalanceKey, newAmountRow);
                        if (DebugTrace.enable()) {
                            LOG.info("sumUp groupKey: {} parentAccId: {}, parentData {}, json: {}", groupKey.toString(),
                                    parentAccId, parentData, SerializationUtils.toJsonString(parentData));
                        }
                        // Once this row is stored, the next starting node that reaches this
                        // ancestor merges into it instead of creating another row.
                        accTreeData.feed(groupKey, curNode.getParentId(), parentData);
                        if (DebugTrace.enable()) {
                            LOG.info("sumUp groupKey: {} actual parent data: {},", groupKey.toString(),
                                    accTreeData.get(
                                            groupKey, curNode.getParentId()));
                        }
                    } else {
                        // Later contributions are merged into the row already stored for the
                        // ancestor.
                        parentData.merge(curBalance, false);
                        if (DebugTrace.enable()) {
                            LOG.info("sumUp groupKey: {} after merge, parent data: {}, json: {}", groupKey.toString(),
                                    accTreeData.get(groupKey, curNode.getParentId()),
                                    SerializationUtils.toJsonString(accTreeData.get(groupKey, curNode.getParentId())));
                        }
                    }
                }
            }
        }
    }

    public void sumUpAll() {
        // Runs the roll-up separately for each group key that currently holds data.
        for (TreeGroupKey groupKey : accTreeData.listKeys()) {
            if (DebugTrace.enable()) {
                LOG.info("listKeys: groupKey: {} - {}", groupKey, groupKey.toString());
            }
            this.sumUpEnhance(groupKey);
        }
    }

    public List<BalanceRow> collectAll() {
        // Concatenates the stored rows of every group; once sumUpAll has run, these include the
        // rows created for ancestors.
        return accTreeData.listKeys().stream().flatMap(k -> accTreeData.collect(k).stream())
                .collect(Collectors.toList());
    }

    public List<BalanceRow> collect(TreeGroupKey groupKey) {
        // Returns a new list, so callers can change it without altering the stored collection.
        return new ArrayList<>(accTreeData.collect(groupKey));
    }

    public void clearAllKeyData() {
        accTreeData.clearAllKeyData();
    }

    public void clearKeyData(TreeGroupKey key) {
        accTreeData.clearKeyData(key);
    }

    /**
     * get the deep of the account tree structure
     *
     * @return the max level of the nodes, the root node is level 0
     */
    public int getTreeDeepth() {
        // Takes the maximum of the level index. For root -> A -> B this returns 2, and a tree
        // holding only the root returns 0.
        return Collections.max(_nodeLevelIndex.values());
    }
}
