// Stand-in for the host platform: MergeBlock, written from its callers.
package kd.bos.print.core.model.designer.grid;

public class MergeBlock {
    private final int startCol, endCol, startRow, endRow;
    private MergeBlock(int startCol, int endCol, int startRow, int endRow) { this.startCol = startCol; this.endCol = endCol; this.startRow = startRow; this.endRow = endRow; }
    public static MergeBlock create(int startCol, int endCol, int startRow, int endRow) { return new MergeBlock(startCol, endCol, startRow, endRow); }
}
