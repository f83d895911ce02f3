/*
 * Serves as a value key for an organization, a book type and a fixed-length vector of
 * common-assist values, usable in hash maps and sets. The vector length must equal the global
 * maximum assist count from ComAssistTable, so values from tables with fewer assists still line up
 * and compare. The public factory zeros every position that the book's own account table does not
 * flag as balanced, so only balanced dimensions affect equality.
 */
package kd.fi.gl.comassist;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.fi.gl.comassist.model.ComAssistTable;

public class CommonDimensionValue {
    public final long org;
    public final long bookType;
    /**
     * Position i holds the value for key comassist(i+1); positions that are unbalanced or unused
     * hold 0.
     */
    public final long[] commonAssists;

    public static CommonDimensionValue createOnlyBalanced(Long org, Long bookType, Row row) {
        List<String> maxCommonAssistKeys = ComAssistTable.getMaxCommonAssistKeys();
        long[] commonAssists = new long[maxCommonAssistKeys.size()];
        for (int i = 0; i < commonAssists.length; i++) {
            // Reads comassist1 to comassistN from the row, so the row must supply every one of
            // these columns.
            commonAssists[i] = row.getLong(maxCommonAssistKeys.get(i));
        }

        return new CommonDimensionValue(org, bookType, commonAssists, true);
    }

    /**
     * @param org            核算组织
     * @param bookType       账簿类型
     * @param allCommonAssists 原始值
     * @param onlyBalanced   true表示只有平衡性检查维度的值，false表示全部维度的值
     */
    private CommonDimensionValue(long org, long bookType, long[] allCommonAssists, boolean onlyBalanced) {
        this.org = org;
        this.bookType = bookType;

        List<String> maxCommonAssistKeys = ComAssistTable.getMaxCommonAssistKeys();
        if (allCommonAssists.length != maxCommonAssistKeys.size()) {
            throw new IllegalStateException("length match failed.");
        }
        if (onlyBalanced) {
            this.commonAssists = new long[allCommonAssists.length];
            // If the book has no account table, this block is skipped and every position stays 0.
            ComAssistTable.get(org, bookType).ifPresent(commonAssistTable -> {
                for (int i = 0; i < maxCommonAssistKeys.size(); i++) {
                    Boolean isBalanced = commonAssistTable.getCommonAssist(maxCommonAssistKeys.get(i))
                            .map(commonAssist -> commonAssist.isBalanced)
                            .orElse(false);
                    // Example: with keys comassist1 to comassist3, only comassist2 balanced and
                    // input {5,7,9}, the stored vector is {0,7,0}.
                    this.commonAssists[i] = isBalanced ? allCommonAssists[i] : 0L;
                }
            });
        } else {
            this.commonAssists = allCommonAssists;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CommonDimensionValue that = (CommonDimensionValue) o;
        // Arrays.equals compares contents, so two instances built from equal rows are equal and
        // hash alike.
        return this.org == that.org && this.bookType == that.bookType
                && Arrays.equals(this.commonAssists, that.commonAssists);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(this.org, this.bookType);
        result = 31 * result + Arrays.hashCode(this.commonAssists);
        return result;
    }
}
