/*
 * Wraps one report row array with its owning group, its row kind and its depth in the organisation
 * tree, and turns it into a tree-list row. RowWrapGroup creates the wraps, sets their type and
 * level, then calls refineTreeAttr. That method writes the row id, parent id, group-node flag and
 * an indented organisation name into the positions given by ColIndex. The join helpers build those
 * ids from the distinct string values of chosen columns.
 */
package kd.fi.gl.report.accbalance.treelist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RowWrap {

    /**
     * 引用分组
     */
    private RowWrapGroup rowGroup;
    /**
     * 原始行数据
     */
    private Object[] data;
    /**
     * 相对深度 0为顶
     */
    private int level = 0;
    /**
     * 行类型
     */
    private RowType rowType;

    /**
     * 辅助项子行的数据集合
     **/
    private List<Object[]> assistRows = new ArrayList();
    /**
     * 计量单位子行的数据集合
     **/
    private List<Object[]> measureunitRows = new ArrayList();

    public RowWrap(RowWrapGroup rowGroup, Object[] data, RowType rowType) {
        super();
        this.rowGroup = rowGroup;
        this.data = data;
        this.rowType = rowType;
    }

    public RowWrap() {

    }

    /**
     * Row id joins account, currency (in all-currency groups) and organisation; parent id joins
     * the same columns with porgid in place of org, linking a row to its parent organisation's
     * row. The level must be set first.
     */
    public void refineTreeAttr(ColIndex colIndex) {
        if (rowGroup.isAllCurrency()) {
            data[colIndex.getRowid()] = join(new int[]{colIndex.getAccountId(), colIndex.getCurrencyId(), colIndex.getOrgId()});

            data[colIndex.getPid()] = join(new int[]{colIndex.getAccountId(), colIndex.getCurrencyId(), colIndex.getPorgid()});

            if (RowType.CURRENCY_SUM == rowType || RowType.ORG_SUM == rowType) {
                data[colIndex.getIsgroupnode()] = true;
            }
        } else {
            data[colIndex.getRowid()] = join(new int[]{colIndex.getAccountId(), colIndex.getOrgId()});

            data[colIndex.getPid()] = join(new int[]{colIndex.getAccountId(), colIndex.getPorgid()});
            if (RowType.ACCOUNT_SUM == rowType || RowType.CURRENCY_SUM == rowType || RowType.ORG_SUM == rowType) {
                data[colIndex.getIsgroupnode()] = true;
            }
        }

        // Account, currency and single rows become roots, overriding the parent id just built.
        if (RowType.ACCOUNT_SUM == rowType || RowType.CURRENCY_SUM == rowType || RowType.SINGLE == rowType) {
            data[colIndex.getPid()] = "0";
        }

        // Two spaces per level, so level 2 gives four spaces; the name is read back from forgName
        // itself, so a second call indents again.
        StringBuilder formatOrgName = new StringBuilder();
        for (int i = 0; i < getLevel(); i++) {
            formatOrgName.append("  ");
        }
        formatOrgName.append(data[colIndex.getForgName()]);


        data[colIndex.getForgName()] = formatOrgName.toString();

        // Detail rows are always leaves; TOTAL and ASSIST_SUM rows keep whatever flag they already
        // had.
        if (RowType.DETAIL == rowType) {
            data[colIndex.getIsgroupnode()] = false;
        } else {
            data[colIndex.getOrgName()] = getDataItem(colIndex.getOrgName());
        }
    }

    public String join(int[] indexes) {
        return join(data, indexes);
    }

    /**
     * Null cells and negative positions add an empty string. Values pass through a HashSet, so
     * equal strings appear once and come out in set order rather than index order: account "1001"
     * and org "1001" give just "1001".
     */
    public String join(Object[] data, int[] indexes) {
        Set<String> valueSet = new HashSet<>(indexes.length);
        Arrays.stream(indexes).forEach((x) -> valueSet.add(x >= 0 && null != data[x] ? data[x].toString() : ""));
        return String.join("", valueSet);
    }

    /**
     * 辅助项分组取值
     *
     * @param data        行数据
     * @param colIndex    列索引
     * @param commonIndex 通用列索引
     */
    public String joinAssistgrp(Object[] data, ColIndex colIndex, int[] commonIndex) {

        // Positions are commonIndex, then the comassist columns, then org: commonIndex {3, 5},
        // comassists [7, 8] and org 2 give {3, 5, 7, 8, 2}.
        int commonLen = commonIndex.length;
        int[] indexes = new int[commonLen + colIndex.getComassists().size() + 1];
        System.arraycopy(commonIndex, 0, indexes, 0, commonLen);
        for (int i = 0; i < colIndex.getComassists().size(); i++) {
            indexes[commonLen + i] = colIndex.getComassists().get(i);
        }
        indexes[indexes.length - 1] = colIndex.getOrgId();

        Set<String> valueSet = new HashSet<>(indexes.length);
        Arrays.stream(indexes).forEach((x) -> valueSet.add(x >= 0 && null != data[x] ? data[x].toString() : ""));
        return String.join("", valueSet);
    }

    public void setAmountDataItem(int itemIndex, BigDecimal value) {
        data[itemIndex] = value;
    }

    public void setDataItem(int itemIndex, Object value) {
        data[itemIndex] = value;
    }

    public Object[] getData() {
        return data;
    }

    public boolean isDetail() {
        return RowType.DETAIL == getRowType() || RowType.SINGLE == getRowType();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void addAssistRow(Object[] assistRow) {
        this.assistRows.add(assistRow);
    }

    public List<Object[]> getAssistRows() {
        return assistRows;
    }

    public List<Object[]> getMeasureunitRows() {
        return measureunitRows;
    }

    public void addMeasureunitRow(Object[] measureunitRow) {
        this.measureunitRows.add(measureunitRow);
    }

    /**
     * Shallow array copy, typed ORG_SUM, at level 0 with empty assist and unit lists; RowWrapGroup
     * uses it as the template for subtotal rows.
     */
    public RowWrap cloneRow() {
        return new RowWrap(rowGroup, data.clone(), RowType.ORG_SUM);
    }

    public RowType getRowType() {
        return rowType;
    }

    public void setRowType(RowType rowType) {
        this.rowType = rowType;
    }

    /**
     * The cast is unchecked: a wrong target type fails with ClassCastException where the caller
     * assigns the result.
     */
    public <T> T getDataItem(int itemIndex) {
        return (T) data[itemIndex];
    }

    public enum RowType {
        TOTAL, ACCOUNT_SUM, ORG_SUM, CURRENCY_SUM, ASSIST_SUM, DETAIL, SINGLE
    }
}
