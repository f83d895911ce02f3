/*
 * Holds one page key for subledger printing: an account label plus one slot per common assist.
 * createPK builds it from a report row, and fromStr rebuilds it from its own toString text.
 * toString joins the values with " / " and writes null as empty. fromStr splits with a limit of
 * -1, so trailing empty values keep their slots. addPageField passes the same values to a caller
 * as page header fields, and getFillStatus reports how many slots are set.
 */
package kd.fi.gl.report.subledger.print;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.vo.CommonAssist;

/**
 * 明细分类账打印的分页键：科目及用于分组的公共辅助项的取值，同一键的连续行打印在同一页。
 * 字符串形式（目录中显示，也用于还原）为科目和各辅助项取值以“ / ”相连。
 */
public class SLPrintPageKey {
    /**
     * Result of getFillStatus: EMPTY when the account and every assist slot are null, FULL when
     * none is null, PART otherwise.
     */
    public enum FillStatus {
        EMPTY, PART, FULL
    }

    private static final String SEP = " / ";
    private String account;
    /**
     * Length is fixed at construction; index i is exposed as page field comassist(i+1).
     */
    private final String[] comAssistValues;

    public SLPrintPageKey(List<CommonAssist> comAssists) {
        // A null list gives zero assist slots, so the key holds only the account.
        this(comAssists == null ? 0 : comAssists.size());
    }

    private SLPrintPageKey(int comAssistCount) {
        this.comAssistValues = new String[comAssistCount];
    }

    /**
     * 由报表行生成分页键；没有科目的行（如合计行）不生成
     */
    public static Optional<SLPrintPageKey> createPK(DynamicObject row, List<CommonAssist> commonAssists) {
        DynamicObject acct = row.getDynamicObject("account");
        if (acct == null) {
            return Optional.empty();
        }
        SLPrintPageKey key = new SLPrintPageKey(commonAssists);
        key.setAccount(acct.getString("number") + " " + acct.getString("name"));
        // Unlike the public constructor, this loop calls size() on commonAssists, so the list must
        // not be null here.
        for (int i = 0; i < commonAssists.size(); i++) {
            DynamicObject value = row.getDynamicObject(commonAssists.get(i).key + "id");
            // The row field is the assist key plus "id". A missing value is stored as "" rather
            // than null, so every slot of a key from createPK counts as filled.
            key.setComAssistValue(i, value == null ? "" : value.getString("name"));
        }
        return Optional.of(key);
    }

    public static SLPrintPageKey fromStr(String str) {
        // Example: account "1001 Cash" with two empty values prints as "1001 Cash /  / ".
        // Splitting that with limit -1 gives three parts, so two slots come back. Null values
        // return as "".
        String[] parts = str.split(SEP, -1);
        SLPrintPageKey key = new SLPrintPageKey(parts.length - 1);
        key.account = parts[0];
        System.arraycopy(parts, 1, key.comAssistValues, 0, parts.length - 1);
        return key;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setComAssistValue(int index, String value) {
        // index must be below the slot count fixed at construction, or the array access throws.
        comAssistValues[index] = value;
    }

    public FillStatus getFillStatus() {
        // Example: account set and one of two assist slots null gives 2 filled of 3, so PART.
        long filled = Arrays.stream(comAssistValues).filter(v -> v != null).count() + (account == null ? 0 : 1);
        return filled == 0 ? FillStatus.EMPTY : filled == comAssistValues.length + 1 ? FillStatus.FULL : FillStatus.PART;
    }

    /**
     * 页头字段：account、comassist1、comassist2……
     */
    public void addPageField(BiConsumer<String, String> adder) {
        // Null values are passed to the adder unchanged.
        adder.accept("account", account);
        for (int i = 0; i < comAssistValues.length; i++) {
            adder.accept("comassist" + (i + 1), comAssistValues[i]);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(account == null ? "" : account);
        for (String value : comAssistValues) {
            sb.append(SEP).append(value == null ? "" : value);
        }
        return sb.toString();
    }
}
