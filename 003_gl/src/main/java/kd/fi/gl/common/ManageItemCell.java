/*
 * One cell of a grid, identified by row and column index strings, with the key "row,col" built
 * once in the constructor. It also holds an item id and three growable sets: detail item ids,
 * detail cell strings and child cells. The sets start empty and are exposed directly, so changes
 * through the getters affect the cell.
 */
package kd.fi.gl.common;

import java.util.HashSet;
import java.util.Set;

public class ManageItemCell {
    private String rowIdx;
    private String colIdx;
    private String key;
    private Long itemId;
    private Set<Long> detailItemIds;
    private Set<String> detailCells;
    private Set<ManageItemCell> childCellObjs;

    public ManageItemCell(String rowIndex, String columnIndex) {
        this.rowIdx = rowIndex;
        this.colIdx = columnIndex;
        // A String plus a char concatenates, so "2" and "3" give the key "2,3". The key is never
        // rebuilt, so later calls to setRowIdx or setColIdx leave it unchanged.
        this.key = rowIndex + ',' + columnIndex;
        // The sets are created here so the add methods never meet null, and adding a repeated
        // value has no effect.
        this.detailCells = new HashSet<>();
        this.detailItemIds = new HashSet<>();
        // ManageItemCell does not override equals or hashCode, so child cells are kept by
        // identity; two cells with the same key are both kept.
        this.childCellObjs = new HashSet<>();
    }

    public String getKey() {
        return key;
    }

    public String getRowIdx() {
        return rowIdx;
    }

    public void setRowIdx(String rowIdx) {
        this.rowIdx = rowIdx;
    }

    public String getColIdx() {
        return colIdx;
    }

    public void setColIdx(String colIdx) {
        this.colIdx = colIdx;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public Set<String> getDetailCells() {
        return detailCells;
    }

    public void addDetailCell(String cell) {
        this.detailCells.add(cell);
    }

    public Set<Long> getDetailItemIds() {
        return detailItemIds;
    }

    public void addDetailItemId(Long itemId) {
        this.detailItemIds.add(itemId);
    }

    public Set<ManageItemCell> getChildCellObjs() {
        return childCellObjs;
    }

    public void addChildCellObj(ManageItemCell detailCellObj) {
        this.childCellObjs.add(detailCellObj);
    }
}
