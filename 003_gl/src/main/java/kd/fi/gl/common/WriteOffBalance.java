/*
 * Accumulates debit and credit amounts in local and original currency, plus a quantity, for one
 * write-off. The constructor fixes the balance side from its own amounts and never changes it. add
 * folds in further entries. The balance getters and toList then report the balance on that side.
 * The "beyond" checks compare each balance's sign with the sign the source amount had at
 * construction, to tell whether the balance has crossed zero.
 */
package kd.fi.gl.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 核销余额
 */
public class WriteOffBalance {

    /**
     * Sign of the source amount on the fixed side, captured once so later adds cannot change what
     * counts as crossing zero.
     */
    private final boolean isSrcLocNegative;
    private final boolean isSrcOriNegative;
    private final boolean isSrcQtyNegative;

    // 金额主要余额方向：1-借，-1-贷
    private final String srcEntryDc;

    private BigDecimal drLoc;
    private BigDecimal crLoc;

    private BigDecimal drOri;
    private BigDecimal crOri;

    private BigDecimal qty;

    public WriteOffBalance(BigDecimal drLoc, BigDecimal crLoc, BigDecimal drOri, BigDecimal crOri, BigDecimal qty) {
        this.drLoc = drLoc == null ? BigDecimal.ZERO : drLoc;
        this.crLoc = crLoc == null ? BigDecimal.ZERO : crLoc;
        this.drOri = drOri == null ? BigDecimal.ZERO : drOri;
        this.crOri = crOri == null ? BigDecimal.ZERO : crOri;
        this.qty = qty == null ? BigDecimal.ZERO : qty;

        this.srcEntryDc = getDcByAmount(this.drLoc, this.crLoc, this.drOri, this.crOri);

        // 保存原始值符号
        this.isSrcLocNegative = "1".equals(srcEntryDc) ? this.drLoc.signum() < 0 : this.crLoc.signum() < 0;
        this.isSrcOriNegative = "1".equals(srcEntryDc) ? this.drOri.signum() < 0 : this.crOri.signum() < 0;
        // Quantity has no side, so its flag is taken straight from the starting quantity.
        this.isSrcQtyNegative = this.qty.signum() < 0;
    }

    /**
     * Local amounts decide the side unless both are zero, in which case original amounts decide. A
     * zero debit gives "-1", otherwise "1". Examples: (0, 100, x, x) gives "-1"; (0, 0, 5, 0)
     * gives "1"; all zero gives "-1".
     */
    private String getDcByAmount(BigDecimal drLoc, BigDecimal crLoc, BigDecimal drOri, BigDecimal crOri) {
        if (drLoc.signum() == 0 && crLoc.signum() == 0) {
            return drOri.signum() == 0 ? "-1" : "1";
        } else {
            return drLoc.signum() == 0 ? "-1" : "1";
        }
    }

    public void add(BigDecimal drLoc, BigDecimal crLoc,
                    BigDecimal drOri, BigDecimal crOri, BigDecimal qty) {
        String dc = getDcByAmount(drLoc, crLoc, drOri, crOri);
        this.drLoc = this.drLoc.add(drLoc);
        this.crLoc = this.crLoc.add(crLoc);
        this.drOri = this.drOri.add(drOri);
        this.crOri = this.crOri.add(crOri);
        // Quantity is signed by side: an entry on the source side adds, any other subtracts. With
        // source side "1" and qty 10, an entry with crLoc 4 and qty 3 leaves 7.
        if (srcEntryDc.equals(dc)) {
            this.qty = this.qty.add(qty);
        } else {
            this.qty = this.qty.subtract(qty);
        }
    }

    /**
     * Four slots: local balance, a fixed zero, original balance, quantity.
     */
    public List<Object> toList() {
        List<Object> balList = new ArrayList<Object>(4);
        if ("1".equals(srcEntryDc)) {
            // 余额在借方
            balList.add(drLoc.subtract(crLoc));
            balList.add(BigDecimal.ZERO);
            balList.add(drOri.subtract(crOri));
        } else {
            // 余额在贷方
            balList.add(crLoc.subtract(drLoc));
            balList.add(BigDecimal.ZERO);
            balList.add(crOri.subtract(drOri));
        }
        balList.add(qty);
        return balList;
    }

    public BigDecimal getDrLoc() {
        return drLoc;
    }

    public BigDecimal getCrLoc() {
        return crLoc;
    }

    public BigDecimal getDrOri() {
        return drOri;
    }

    public BigDecimal getCrOri() {
        return crOri;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public String getSrcEntryDc() {
        return srcEntryDc;
    }

    /**
     * Crossing is relative to the starting sign. A source drLoc of -50 on side "1" gives a balance
     * of -50. Adding drLoc 60 makes it 10, which is above zero, so the result is true.
     */
    public boolean isLocBeyond() {
        BigDecimal sub = getLocBal();
        if (isSrcLocNegative) {
            return sub.signum() > 0;
        } else {
            return sub.signum() < 0;
        }
    }

    public boolean isOriBeyond() {
        BigDecimal sub = getOriBal();
        if (isSrcOriNegative) {
            return sub.signum() > 0;
        } else {
            return sub.signum() < 0;
        }
    }

    public boolean isQtyBeyond() {
        if (isSrcQtyNegative) {
            return qty.signum() > 0;
        } else {
            return qty.signum() < 0;
        }
    }

    /**
     * Same as isLocBeyond, but an exact zero balance also counts. With a starting qty of 10
     * reduced to 0, isQtyBeyond gives false while isQtyBeyondOrZero gives true.
     */
    public boolean isLocBeyongOrZero() {
        BigDecimal sub = getLocBal();
        if (isSrcLocNegative) {
            return sub.signum() >= 0;
        } else {
            return sub.signum() <= 0;
        }
    }

    public boolean isOriBeyondOrZero() {
        BigDecimal sub = getOriBal();
        if (isSrcOriNegative) {
            return sub.signum() >= 0;
        } else {
            return sub.signum() <= 0;
        }
    }

    public boolean isQtyBeyondOrZero() {
        if (isSrcQtyNegative) {
            return qty.signum() >= 0;
        } else {
            return qty.signum() <= 0;
        }
    }

    public BigDecimal getOriBal() {
        return "1".equals(srcEntryDc) ? drOri.subtract(crOri) : crOri.subtract(drOri);
    }

    public BigDecimal getLocBal() {
        return "1".equals(srcEntryDc) ? drLoc.subtract(crLoc) : crLoc.subtract(drLoc);
    }
}
