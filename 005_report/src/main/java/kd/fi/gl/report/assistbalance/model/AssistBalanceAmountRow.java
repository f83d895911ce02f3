/*
 * Holds one balance line of an assist balance report as up to four amount units: original currency
 * and quantity are optional, local currency is always present, and the reporting-currency unit is
 * derived from local through a rate when one is given. Each row also carries a count of voucher
 * entries. Adjusting, negating, resetting and merging all fan out to every unit that is present,
 * and merging also adds up the entry counts. Merging expects both rows to hold the same set of
 * units.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.Optional;

import kd.bos.exception.KDBizException;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.enums.CurrencyType;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.RateVO;

/**
 * 辅助余额表的基本的数据单元行，即从左至右：原币借 原币贷 本币借 本币贷 ...
 */
public class AssistBalanceAmountRow implements Cloneable, Serializable {
    /**
     * Used only for indirect-rate division: four significant digits, rounding half down, so 1000
     * divided by a rate of 3 gives 333.3.
     */
    private static final MathContext MATCH_CONTEXT =
            new MathContext(4, RoundingMode.HALF_DOWN);
    private final Optional<BalanceUnitVO> origin;
    private final BalanceUnitVO local;
    private final Optional<BalanceUnitVO> qty;
    /**
     * Not final, because _generateRpt assigns it after the other units are in place.
     */
    private Optional<BalanceUnitVO> rpt;

    private int ventryCount = 0;

    /**
     * origin and qty may be null and become empty Optionals. local must not be null whenever
     * rptRate is given, because the reporting unit is computed from it. A null rptRate leaves the
     * row with no reporting unit.
     */
    public AssistBalanceAmountRow(BalanceUnitVO origin,
                                  BalanceUnitVO local,
                                  BalanceUnitVO qty,
                                  RateVO rptRate,
                                  int ventryCount) {
        this.origin = Optional.ofNullable(origin);
        // local has to be set before _generateRpt runs below, since that method reads every local
        // amount.
        this.local = local;
        this.qty = Optional.ofNullable(qty);
        this.ventryCount  = ventryCount;
        //可能需要按方向调整
        _generateRpt(rptRate);
    }

    /**
     * Used by clone: it takes an already built reporting unit as is, so nothing is recomputed from
     * a rate.
     */
    private AssistBalanceAmountRow(BalanceUnitVO origin,
                                   BalanceUnitVO local,
                                   BalanceUnitVO qty,
                                   BalanceUnitVO rpt,
                                   int ventryCount) {
        this.origin = Optional.ofNullable(origin);
        this.local = local;
        this.qty = Optional.ofNullable(qty);
        this.rpt = Optional.ofNullable(rpt);
        this.ventryCount  = ventryCount;
    }

    /**
     * 初始化一个借贷显示的余额单元数据对象<br>
     * 包含：原币，本币，数量，报告币
     */
    public AssistBalanceAmountRow(boolean isShowByDC, int accountDc, boolean isShowOrigin, boolean isShowQty, RawBalanceRow balanceRow, RateVO rptRate, int ventryCount) {
        //需要显示原币信息
        if (isShowOrigin) {
            // Each unit is built from the matching group of raw fields: the for fields for
            // original currency and the local fields for local currency. All units share the same
            // display flag and account direction.
            this.origin = Optional.of(new BalanceUnitVO(CurrencyType.Origin,
                    isShowByDC, accountDc, balanceRow.debitfor, balanceRow.creditfor,
                    balanceRow.beginfor, balanceRow.endfor, balanceRow.yeardebitfor,
                    balanceRow.yearcreditfor));
        } else {
            this.origin = Optional.empty();
        }

        //本位币信息一定有
        this.local = new BalanceUnitVO(CurrencyType.Local,
                isShowByDC, accountDc, balanceRow.debitlocal, balanceRow.creditlocal,
                balanceRow.beginlocal, balanceRow.endlocal, balanceRow.yeardebitlocal,
                balanceRow.yearcreditlocal);

        //如果有数量核算则显示数量单元
        if (!isShowQty) {
            this.qty = Optional.empty();
        } else {
            // The quantity unit exists only when isShowQty is true. Otherwise merge and the other
            // fan-out methods skip it.
            this.qty = Optional.of(new BalanceUnitVO(CurrencyType.Qty, isShowByDC,
                    accountDc, balanceRow.debitqty,
                    balanceRow.creditqty, balanceRow.beginqty, balanceRow.endqty,
                    balanceRow.yeardebitqty, balanceRow.yearcreditqty));
        }

        // Runs after local is built, because the reporting amounts are derived from it.
        _generateRpt(rptRate);
        //目前存在此科目下有多少条凭证分录
        this.ventryCount = ventryCount;
    }

    /**
     * 依据本位币生成报告行
     */
    private void _generateRpt(RateVO rptRate) {
        // Without a rate the row has no reporting unit. With a rate, all ten reporting amounts are
        // filled from the matching local amounts.
        if (null ==  rptRate) {
            this.rpt = Optional.empty();
        } else {
            rpt = Optional.of(new BalanceUnitVO(CurrencyType.Rpt));
            BalanceUnitVO rptVO = rpt.get();
            //直接汇率 采用乘法运算
            if (RateType.DIRECT_RATE == rptRate.getRateType()) {
                rptVO.setDebit(local.getDebit().multiply(rptRate.getRateValue()));
                rptVO.setCredit(local.getCredit().multiply(rptRate.getRateValue()));
                //期初借
                rptVO.setBeginDebit(local.getBeginDebit().multiply(rptRate.getRateValue()));
                rptVO.setBeginCredit(local.getBeginCredit().multiply(rptRate.getRateValue()));
                //本年累计借
                rptVO.setYearDebit(local.getYearDebit().multiply(rptRate.getRateValue()));
                rptVO.setYearCredit(local.getYearCredit().multiply(rptRate.getRateValue()));
                //年初余额借
                rptVO.setYearBeginDebit(local.getYearBeginDebit().multiply(rptRate.getRateValue()));
                rptVO.setYearBeginCredit(local.getYearBeginCredit().multiply(rptRate.getRateValue()));
                //期末余额借
                rptVO.setEndDebit(local.getEndDebit().multiply(rptRate.getRateValue()));
                rptVO.setEndCredit(local.getEndCredit().multiply(rptRate.getRateValue()));
            } else {
                //否则，默认是间接汇率，则采用除法运算
                rptVO.setDebit(local.getDebit().divide(rptRate.getRateValue(), MATCH_CONTEXT));
                rptVO.setCredit(local.getCredit().divide(rptRate.getRateValue(), MATCH_CONTEXT));
                //期初借
                rptVO.setBeginDebit(local.getBeginDebit().divide(rptRate.getRateValue(), MATCH_CONTEXT));
                rptVO.setBeginCredit(local.getBeginCredit().divide(rptRate.getRateValue(), MATCH_CONTEXT));
                //本年累计借
                rptVO.setYearDebit(local.getYearDebit().divide(rptRate.getRateValue(), MATCH_CONTEXT));
                rptVO.setYearCredit(local.getYearCredit().divide(rptRate.getRateValue(), MATCH_CONTEXT));
                //年初余额借
                rptVO.setYearBeginDebit(local.getYearBeginDebit().divide(rptRate.getRateValue(), MATCH_CONTEXT));
                rptVO.setYearBeginCredit(local.getYearBeginCredit().divide(rptRate.getRateValue(), MATCH_CONTEXT));
                //期末余额借
                rptVO.setEndDebit(local.getEndDebit().divide(rptRate.getRateValue(), MATCH_CONTEXT));
                rptVO.setEndCredit(local.getEndCredit().divide(rptRate.getRateValue(), MATCH_CONTEXT));
            }
        }
    }

    /**
     * 依据金额的借贷方向，自动调整数据
     */
    public void autoAdjustByAmountDc() {
        // The reporting unit is adjusted too, each unit on its own amounts; no unit is recomputed
        // from local here.
        if (origin.isPresent()) {
            origin.get().autoAdjustByAmountDc();
        }
        this.local.autoAdjustByAmountDc();
        if (qty.isPresent()) {
            qty.get().autoAdjustByAmountDc();
        }

        if (rpt.isPresent()) {
            rpt.get().autoAdjustByAmountDc();
        }
    }

    /**
     * 依据显示借贷方向标记和科目的借贷方向，自动调整数据
     */
    public void autoAdjustAmount(boolean isShowByDC, int dc) {
        // The same display flag and direction are passed to every present unit, including the
        // reporting one.
        if (origin.isPresent()) {
            origin.get().autoAdjustAmount(isShowByDC, dc);
        }
        this.local.autoAdjustAmount(isShowByDC, dc);
        if (qty.isPresent()) {
            qty.get().autoAdjustAmount(isShowByDC, dc);
        }

        if (rpt.isPresent()) {
            rpt.get().autoAdjustAmount(isShowByDC, dc);
        }
    }

    /**
     * Checks local first, then origin and quantity, and stops at the first nonzero balance. The
     * reporting unit is not consulted.
     */
    public boolean isBalanceNotEqZero() {
        if (local.isBalanceNotEqZero()) {
            return true;
        }

        if (origin.isPresent() && origin.get().isBalanceNotEqZero()) {
            return true;
        }

        if (qty.isPresent() && qty.get().isBalanceNotEqZero()) {
            return true;
        }
        return false;
    }

    @Override
    public AssistBalanceAmountRow clone() throws CloneNotSupportedException {
        // Clones each present unit and passes them to the private constructor, so the copy shares
        // no unit with this row and keeps the same entry count and reporting amounts.
        BalanceUnitVO origin = this.origin.isPresent() ? this.origin.get().clone() : null;
        BalanceUnitVO local = this.local.clone();
        BalanceUnitVO qty = this.qty.isPresent() ? this.qty.get().clone() : null;
        BalanceUnitVO rpt = this.rpt.isPresent() ? this.rpt.get().clone() : null;
        return new AssistBalanceAmountRow(origin, local, qty, rpt, ventryCount);
    }

    /**
     * Changes this row in place and returns it, not a new row; clone first if the original values
     * are still needed.
     */
    public AssistBalanceAmountRow negate() {
        if (origin.isPresent()) {
            origin.get().negate();
        }
        local.negate();
        if (qty.isPresent()) {
            qty.get().negate();
        }

        if (rpt.isPresent()) {
            rpt.get().negate();
        }
        return this;
    }

    /**
     * Zeroes every present unit and the entry count but keeps which units exist, so the row can
     * still be merged with rows of the same shape.
     */
    public void resetToZero() {
        if (origin.isPresent()) {
            origin.get().resetToZero();
        }
        local.resetToZero();
        if (qty.isPresent()) {
            qty.get().resetToZero();
        }

        if (rpt.isPresent()) {
            rpt.get().resetToZero();
        }
        //凭证分录计数器清零
        ventryCount = 0;
    }

    /**
     * 合并另一行(所有货币类型都汇总)
     */
    public void merge(final AssistBalanceAmountRow anotherRow) {
        // A row merged into itself is rejected with KDBizException. The two-argument overload
        // below does not make this check.
        if (this == anotherRow) {
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        merge(anotherRow, false);
    }

    /**
     * 合并另一行
     * @param isSkipOriginCurrency true 跳过原币
     */
    public void merge(final AssistBalanceAmountRow anotherRow, final boolean isSkipOriginCurrency) {
        // Each unit present here calls get() on the other row's matching unit, so a unit present
        // here but empty there throws NoSuchElementException. With isSkipOriginCurrency true,
        // original-currency amounts stay as they are, while local, quantity, reporting amounts and
        // entry counts are still added.
        if (origin.isPresent() && !isSkipOriginCurrency) {
            origin.get().merge(anotherRow.origin.get());
        }
        local.merge(anotherRow.local);
        if (qty.isPresent()) {
            qty.get().merge(anotherRow.qty.get());
        }

        if (rpt.isPresent()) {
            rpt.get().merge(anotherRow.getRpt().get());
        }

        //累加凭证分录量
        this.ventryCount += anotherRow.ventryCount;
    }

    public Optional<BalanceUnitVO> getOrigin() {
        return origin;
    }

    public BalanceUnitVO getLocal() {
        return local;
    }

    public Optional<BalanceUnitVO> getRpt() {
        return rpt;
    }

    public Optional<BalanceUnitVO> getQty() {
        return qty;
    }


    public int getVentryCount() {
        return ventryCount;
    }

    @Override
    public String toString() {
        // Units that are absent are left out of the text.
        return "{" +
                (origin.isPresent() ? "origin=" + origin.get() : "") +
                ", local=" + local +
                (qty.isPresent() ? ", qty=" + qty.get() : "") +
                (rpt.isPresent() ? ", rpt=" + rpt.get() : "") +
                ", ventryCount=" + ventryCount +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AssistBalanceAmountRow amountRow = (AssistBalanceAmountRow)o;
        // Compares all four units and the entry count; two rows that differ only in which optional
        // units are present are not equal.
        return Objects.equals(origin, amountRow.origin) && Objects.equals(local, amountRow.local)
                && Objects.equals(qty, amountRow.qty) && Objects.equals(rpt, amountRow.rpt)
                && ventryCount == amountRow.ventryCount;
    }
}
