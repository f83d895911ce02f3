/*
 * Tracks a remaining balance as two amounts, one with a For suffix and one without, plus a
 * direction flag and a list of due voucher entries. Deduct methods take at most what is left and
 * return the amount actually taken; induce methods add the given amount and return it. Each call
 * changes only one of the two amounts.
 */
package kd.fi.gl.reciprocal.simulate.balance.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;

public class BalanceVO {
    /**
     * Set once from the For amount at construction and read only by toString.
     */
    private final BigDecimal totalAmount;
    private BigDecimal leavingAmount;
    private BigDecimal leavingAmountFor;
    /**
     * 方向
     */
    private int dc;

    /**
     * The For amount comes first in the arguments and also fixes totalAmount.
     */
    public BalanceVO(BigDecimal leavingAmountFor, BigDecimal leavingAmount, int dc) {
        this.totalAmount = leavingAmountFor;
        this.leavingAmountFor = leavingAmountFor;
        this.leavingAmount = leavingAmount;
        this.dc = dc;
    }

    public BigDecimal deductFor(BigDecimal amount) {
        // Negative amounts throw; zero passes and leaves the balance as it was.
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException("param amout must be exceed 0");
        }
        // Caps the take at what remains: with 30 left, asking 50 takes 30 and leaves 0, while
        // asking 20 takes 20 and leaves 10.
        BigDecimal actualAmountFor = leavingAmountFor.compareTo(amount) < 0 ? leavingAmountFor : amount;

        leavingAmountFor = leavingAmountFor.subtract(actualAmountFor);

        return actualAmountFor;
    }

    public BigDecimal deduct(BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException("param amout must be exceed 0");
        }
        BigDecimal actualAmount = leavingAmount.compareTo(amount) < 0 ? leavingAmount : amount;

        leavingAmount = leavingAmount.subtract(actualAmount);
        return actualAmount;
    }

    public BigDecimal induceFor(BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException("param amout must be exceed 0");
        }

        // No upper cap, so the For balance can grow past totalAmount.
        leavingAmountFor = leavingAmountFor.add(amount);

        return amount;
    }

    public BigDecimal induce(BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException("param amout must be exceed 0");
        }
        leavingAmount = leavingAmount.add(amount);
        return amount;
    }

    public BigDecimal getLeavingAmount() {
        return leavingAmount;
    }

    public BigDecimal getLeavingAmountFor() {
        return leavingAmountFor;
    }

    public int getDc() {
        return dc;
    }

    /**
     * Starts empty and is handed out by reference, so callers fill it through the getter.
     */
    private List<UnWriteOffVoucherVO> dueVouchers = new ArrayList<>();

    public List<UnWriteOffVoucherVO> getDueVouchers() {
        return dueVouchers;
    }

    /**
     * Prints the plain leaving amount but not leavingAmountFor.
     */
    @Override
    public String toString() {
        return "BalanceVO{" +
                "totalAmount=" + totalAmount +
                ", leavingAmount=" + leavingAmount +
                ", dc=" + dc +
                ", dueVouchers=" + dueVouchers +
                '}';
    }
}
