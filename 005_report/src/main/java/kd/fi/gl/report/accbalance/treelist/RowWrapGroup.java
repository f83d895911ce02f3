/*
 * Collects the rows of one account (and currency) and reshapes them into an organisation tree for
 * the account balance tree list. addRow classifies each incoming row and indexes it by
 * organisation. rebuildRow then walks the summary-org tree from MulOrgQPRpt to name rows, build
 * ORG_SUM subtotals for inner organisations, and set each row's depth and order. It ends by
 * calling refineTreeAttr, so it must run after all rows are added.
 */
package kd.fi.gl.report.accbalance.treelist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.treelist.RowWrap.RowType;
import kd.fi.gl.util.BiTreeNode;
import kd.fi.gl.vo.OrgVO;

public class RowWrapGroup {
    private long currencyId;
    private int sequence;
    private long accId;
    /**
     * When true, rows carry a currency column and tree ids include it.
     */
    private boolean isAllCurrency;

    private List<RowWrap> rows;

    /**
     * Organisation id to the last row added for it; filled only by addRow, so rebuildRow's
     * subtotal rows are not in it.
     */
    private Map<Long, RowWrap> orgRowMap;

    public RowWrapGroup(int seq, long accId, long currencyId, boolean isAllCurrency) {
        super();
        this.rows = new LinkedList<>();
        this.orgRowMap = new HashMap<>(8);
        this.sequence = seq;
        this.accId = accId;
        this.currencyId = currencyId;
        this.isAllCurrency = isAllCurrency;
    }

    public long getAccId() {
        return accId;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean isAllCurrency() {
        return isAllCurrency;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public List<RowWrap> getRows() {
        return rows;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void rebuildRow(MulOrgQPRpt qpRpt, ColIndex colIndex) {

        // Long.MAX_VALUE as account id marks the grand-total group: its first row becomes a root
        // leaf and no tree is built. The group must hold at least one row.
        if (Long.MAX_VALUE == getAccId()) {
            RowWrap totalRow = getRows().get(0);
            totalRow.setDataItem(colIndex.getRowid(), String.valueOf(Long.MAX_VALUE));
            totalRow.setDataItem(colIndex.getPid(), "0");
            totalRow.setDataItem(colIndex.getIsgroupnode(), false);
            return;
        }

        RowWrap headRow;
        List<RowWrap> detailRowList = new ArrayList<>(8);
        headRow = new RowWrap();

        // Rows without an organisation act as the head, and the last such row wins; all others are
        // detail candidates.
        Iterator<RowWrap> rwIterator = rows.iterator();
        while (rwIterator.hasNext()) {
            RowWrap rowWrap = rwIterator.next();
            if (Objects.isNull(rowWrap.getDataItem(colIndex.getOrgId()))) {
                headRow = rowWrap;
            } else {
                detailRowList.add(rowWrap);
            }
        }

        BiTreeNode<Long, OrgVO> sumUpView = qpRpt.getSumUpView();

        long rootOrg = sumUpView.getId();

        Map<Long, String> orgNameMap = new HashMap<>(8);
        // id: orgnode
        Map<Long, BiTreeNode<Long, OrgVO>> orgTreeMap = new HashMap<>(8);

        sumUpView.preTravel((x) -> {
            orgNameMap.put(x.getId(), x.getData().getName());
            orgTreeMap.put(x.getId(), x);
        });

        headRow.setDataItem(colIndex.getOrgName(), orgNameMap.get(rootOrg));
        headRow.setDataItem(colIndex.getForgName(), orgNameMap.get(rootOrg));

        // With a single-node summary view, the head takes the first detail row's parent
        // organisation as its org id.
        if (sumUpView.getChild().isEmpty() && detailRowList.size() > 0) {
            rootOrg = detailRowList.get(0).getDataItem(colIndex.getPorgid());
        }

        headRow.setDataItem(colIndex.getOrgId(), rootOrg);

        Map<Long, RowWrap> detailOrgRowMap = new HashMap<>(detailRowList.size());

        // 按组织去重，保留每个组织的首行
        for (int i = 0; i < detailRowList.size(); i++) {
            RowWrap rowWrap = detailRowList.get(i);
            detailOrgRowMap.computeIfAbsent((Long) rowWrap.getDataItem(colIndex.getOrgId()), x -> rowWrap);
        }

        // 重构
        if (!detailOrgRowMap.isEmpty()) {

            // For every organisation with its own row, its child nodes are marked isretain=false;
            // the next walk clears their parent, so the subtotal pass skips them.
            detailOrgRowMap.values().stream().forEach((x) -> {
                long orgId = x.getDataItem(colIndex.getOrgId());
                x.setDataItem(colIndex.getOrgName(), orgNameMap.get(orgId));
                x.setDataItem(colIndex.getForgName(), orgNameMap.get(orgId));
                BiTreeNode orgNode = orgTreeMap.get(orgId);

                if (Objects.nonNull(orgNode) && !orgNode.getChild().isEmpty()) {
                    List<BiTreeNode> childNodes = orgNode.getChild();
                    childNodes.stream().forEach((c) -> c.setPropValue("isretain", false));
                }
            });

            sumUpView.preTravel((node) -> {
                if (Objects.equals(node.getPropValue("isretain"), false)) {
                    node.setParent(null);
                }
            });

            // build sum rows for group org nodes
            sumUpView.postTravel(((BiTreeNode<Long, OrgVO> x) -> {
                if (Objects.isNull(x.getParent())) {
                    return;
                }

                if (x.getChild().isEmpty()) {
                    return;
                }

                // Postorder means child subtotals are already in detailOrgRowMap, so sums roll up
                // level by level; the root and leaves get no subtotal row.
                long sumOrgId = x.getId();

                List<RowWrap> childRows = x.getChild().stream().map((c) -> detailOrgRowMap.get(((BiTreeNode) c).getId())).filter((c) -> Objects.nonNull(c)).collect(Collectors.toList());

                if (!childRows.isEmpty()) {
                    // Non-amount cells such as currency come from the first child row.
                    RowWrap sumRow = childRows.get(0).cloneRow();

                    sumRow.setRowType(RowType.ORG_SUM);
                    sumRow.setDataItem(colIndex.getOrgId(), sumOrgId);
                    sumRow.setDataItem(colIndex.getOrgName(), orgNameMap.get(sumOrgId));
                    sumRow.setDataItem(colIndex.getForgName(), orgNameMap.get(sumOrgId));
                    sumRow.setDataItem(colIndex.getPorgid(), x.getParent().getId());

                    // Nulls are skipped: child amounts 100, null and 50 give 150, and a column
                    // that is null in every child becomes 0.
                    for (Integer amountIndex : colIndex.getAmounts()) {
                        BigDecimal sumValue = BigDecimal.valueOf(0);
                        for (RowWrap childRow : childRows) {
                            if (Objects.nonNull(childRow.getDataItem(amountIndex))) {
                                sumValue = sumValue.add(childRow.getDataItem(amountIndex));
                            }
                        }
                        sumRow.setAmountDataItem(amountIndex, sumValue);
                    }
                    detailOrgRowMap.put(sumOrgId, sumRow);
                    rows.add(sumRow);
                }
            }));

            // remove blank parent
            if (detailOrgRowMap.size() == 1) {
                // Size one means one organisation row and no subtotals. If it is the view root and
                // the query has exactly one org, the head is dropped and the row stands alone as
                // SINGLE at level 0.
                RowWrap curRowWrap = detailRowList.get(0);

                // 只有一个组织，且为汇总视图根组织
                if (Objects.equals(sumUpView.getId(), curRowWrap.getDataItem(colIndex.getOrgId())) && Objects.equals(qpRpt.getOrgs().size(), 1)) {
                    rows.remove(headRow);
                    curRowWrap.setRowType(RowType.SINGLE);
                    curRowWrap.setLevel(0);
                } else {
                    curRowWrap.setLevel(headRow.getLevel() + 1);
                }
            } else {
                //保证跟树拓扑层级一致
                Map<String, RowWrap> rowWrapIndex = rows.stream().collect(Collectors.toMap((x) ->
                        buildOrgIdKey((x.getDataItem(colIndex.getOrgId()) == null ? 1L : x.getDataItem(colIndex.getOrgId())), x.isDetail()), (x) -> x));

                // Rows are keyed by org id plus a detail/group suffix, with 1 standing in for a
                // missing org; toMap throws IllegalStateException on a duplicate key. The preorder
                // walk looks up childless nodes by detail key and others by group key. It rebuilds
                // the list in tree order, and rows whose key is never asked for drop out.
                List<RowWrap> sortedRows = new LinkedList<>();
                sumUpView.preTravel((x) -> {

                    boolean isDetail = x.getChild().isEmpty();

                    long orgId = x.getId();

                    RowWrap curRowWrap = rowWrapIndex.get(buildOrgIdKey(orgId, isDetail));
                    if (Objects.isNull(curRowWrap)) {
                        return;
                    }

                    if (Objects.isNull(x.getParent())) {
                        curRowWrap.setLevel(0);
                    } else {
                        // The head carries the root id with a group key, so the root's children
                        // find it here.
                        RowWrap parentRowWrap = rowWrapIndex.get(buildOrgIdKey(x.getParent().getId(), false));
                        curRowWrap.setLevel(parentRowWrap.getLevel() + 1);
                    }

                    if (Objects.nonNull(curRowWrap)) {
                        sortedRows.add(curRowWrap);
                    } else {
                        throw new IllegalStateException("logic error, no found row");
                    }
                });

                rows = sortedRows;
            }
        }

        // Runs after levels are final, since names are indented by level.
        refineTreeAttr(colIndex);

        // 无明细情况，设置为非分组节点
        if (detailOrgRowMap.isEmpty())
            headRow.setDataItem(colIndex.getIsgroupnode(), false);
    }

    /**
     * Rows without an account are TOTAL; otherwise DETAIL, or ACCOUNT_SUM when org is null. In
     * all-currency groups, no org and no currency gives ACCOUNT_SUM; otherwise a null porgid gives
     * CURRENCY_SUM. So org null, currency 2, porgid null ends as CURRENCY_SUM.
     */
    public void addRow(Object[] rowData, ColIndex colIndex) {
        RowType rowType = RowType.DETAIL;
        Object orgId = rowData[colIndex.getOrgId()];
        if (Objects.isNull(rowData[colIndex.getAccountId()])) {
            rowType = RowType.TOTAL;
        } else {
            if (Objects.isNull(orgId))
                rowType = RowType.ACCOUNT_SUM;
            if (isAllCurrency()) {
                if (Objects.isNull(orgId) && Objects.isNull(rowData[colIndex.getCurrencyId()])) {
                    rowType = RowType.ACCOUNT_SUM;
                } else if (Objects.isNull(rowData[colIndex.getPorgid()])) {
                    rowType = RowType.CURRENCY_SUM;
                }
            }
        }

        RowWrap row = new RowWrap(this, rowData, rowType);

        rows.add(row);

        if (Objects.nonNull(orgId)) {
            // Org ids are parsed from their string form, and a later row for the same org replaces
            // the earlier one.
            orgRowMap.put(Long.valueOf(orgId.toString()), row);
        }


    }

    public RowWrap getDetailRowByOrgId(long orgId) {
        return orgRowMap.get(orgId);
    }

    public void refineTreeAttr(ColIndex colIndex) {
        rows.stream().forEach((x) -> x.refineTreeAttr(colIndex));
    }

    /**
     * Suffix 0 marks a detail-like row and 1 a group row: org 1005 gives "1005_0" or "1005_1".
     */
    private String buildOrgIdKey(long orgId, boolean isDetail) {
        return String.format("%s_%s", String.valueOf(orgId), isDetail ? 0 : 1);
    }


}
