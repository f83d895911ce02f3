/*
 * Keeps balance rows in two levels: each group key maps to its own table of rows, indexed by node
 * id. feed fills the tables, adding a new node's row or merging into the row already stored, and
 * the getters read them back per group. clearKeyData and clearAllKeyData drop one group or all of
 * them. A row passed to feed for a new node is stored as the same object, not a copy, so later
 * merges for that node change the caller's first object.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.exception.GLErrorCode;

/**
 * 树形科目数据
 */
public class AccTreeData implements Serializable {
    private static final Log LOG = LogFactory.getLog(AccTreeData.class);

    /**
     * Outer key is the tree group; inner key is the node id; the value is the accumulated row for
     * that node in that group.
     */
    private Map<TreeGroupKey, Map<Long, BalanceRow>> _data;

    public AccTreeData() {
        _data = new HashMap<>(8);
    }

    /**
     * 保存树形科目数据，节点已存在时合并
     */
    public void feed(final TreeGroupKey key, final Long nodeId, final BalanceRow balanceRow) {
        // A null key, id or row is logged and rejected with KDBizException, so neither level of
        // the map ever holds a null key or value.
        if (null == key || null == nodeId || null == balanceRow) {
            LOG.error("parameter key or nodeId or balanceRow is null, key= {}, ndoeId: {}, balanceRow: {}",
                    key, nodeId, balanceRow);
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        Map<Long, BalanceRow> treeGroupData = _data.computeIfAbsent(key, x -> new HashMap<>(2));
        // The first row for a node is stored as is. Each later row for the same node is merged
        // into it with the flag false, so the stored row accumulates every row fed for that node.
        if (!treeGroupData.containsKey(nodeId)) {
            //直接赋值
            treeGroupData.put(nodeId, balanceRow);
        } else {
            treeGroupData.get(nodeId).merge(balanceRow, false);
        }
    }


    /**
     * 列出所有分组键
     */
    public Collection<TreeGroupKey> listKeys() {
        // Returns a copy of the key set, so changing the result does not add or remove groups.
        return new HashSet<>(_data.keySet());
    }

    /**
     * 获取数据
     */
    public BalanceRow get(final TreeGroupKey key, final Long nodeId) {
        if (null == key || null == nodeId) {
            LOG.error("parameter key or nodeId is null");
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        // An unknown group gives null rather than an error, the same as a known group without that
        // node.
        Map<Long, BalanceRow> treeGroupData = _data.get(key);
        if (null == treeGroupData) {
            return null;
        }
        return treeGroupData.get(nodeId);
    }

    public boolean contains(final TreeGroupKey key) {
        return _data.containsKey(key);
    }

    public boolean isNotNull(final TreeGroupKey key, final Long nodeId) {
        if (null == key || null == nodeId) {
            LOG.error("parameter key or nodeId is null");
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        Map<Long, BalanceRow> treeGroupData = _data.get(key);
        if (null == treeGroupData) {
            return false;
        }
        BalanceRow balance = treeGroupData.get(nodeId);
        return null != balance;
    }

    /**
     * 批量获取树形数据
     */
    public List<BalanceRow> batchGet(final TreeGroupKey key, final List<Long> nodeIds) {
        // No key check here: a group that is absent, including a null key, just yields an empty
        // list. Ids with no row are dropped, so the result can be shorter than nodeIds and its
        // positions need not match.
        if (null == nodeIds || nodeIds.isEmpty()) {
            return Collections.emptyList();
        }
        Map<Long, BalanceRow> treeGroupData = _data.get(key);
        if (null == treeGroupData) {
            return Collections.emptyList();
        }
        return nodeIds.stream()
                .map(x -> treeGroupData.get(x))
                .filter(x -> null != x)
                .collect(Collectors.toList());
    }

    public Map<Long, BalanceRow> listAvailableNodes(final TreeGroupKey groupKey) {
        if (!_data.containsKey(groupKey)) {
            return Collections.emptyMap();
        } else {
            // Copies the node table, so changing the returned map leaves the group intact, but the
            // rows inside are the same stored objects.
            return new HashMap<>(_data.get(groupKey));
        }

    }

    /**
     * 收集指定分组的全部树形数据
     */
    public Collection<BalanceRow> collect(final TreeGroupKey key) {
        if (!_data.containsKey(key)) {
            return Collections.emptyList();
        }
        // Unlike listAvailableNodes, this returns the map's live values view, not a copy, so
        // removing through it removes rows from the group.
        return _data.get(key).values();
    }

    public void clearKeyData(final TreeGroupKey key) {
        _data.remove(key);
    }

    public void clearAllKeyData() {
        _data.clear();
    }
}
