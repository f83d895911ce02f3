/*
 * Accumulates per-voucher figures while a destination voucher's entries are built from a source
 * voucher. The constructor captures header ids and dates. recordMaxEntryAndTotal is then called
 * once per entry and tracks four things: the largest debit and credit entries, the local debit and
 * credit totals, and net local amounts on cash and profit-and-loss accounts, judged by both the
 * destination and the source account. recordAccountType separately flags which kinds of account
 * appear. CfEntryInfo holds cash-flow details for one entry.
 */
package kd.fi.gl.operation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.util.GLUtil;

public class VoucherSummary {
    Long vid;
    Long srcVid;
    Long orgId;
    Long periodId;
    Date bizDate;
    Date bookDate;
    /**
     * Running sums of debitlocal and creditlocal over every recorded entry; they start at zero, so
     * a voucher with no recorded entries totals zero.
     */
    BigDecimal debitTotal = BigDecimal.ZERO;
    BigDecimal creditTotal = BigDecimal.ZERO;
    /**
     * The cash fields sum debitlocal minus creditlocal for entries whose source account is cash or
     * PL; the newCash fields do the same, keyed by the destination account.
     */
    BigDecimal cashLocalAmount = BigDecimal.ZERO;
    BigDecimal cashSuppcfAmount = BigDecimal.ZERO;
    BigDecimal newCashLocalAmount = BigDecimal.ZERO;
    BigDecimal newcashSuppcfAmount = BigDecimal.ZERO;

    BigDecimal newMainCfAmountTotal = BigDecimal.ZERO;
    BigDecimal newSuppcfAmountTotal = BigDecimal.ZERO;
    /**
     * Stay null until the first matching entry is recorded; the four differ by destination local
     * currency versus other currency, and by debit versus credit side.
     */
    DynamicObject maxLocalDebitEntry = null;
    DynamicObject maxLocalCreditEntry = null;
    DynamicObject maxOriDebitEntry = null;
    DynamicObject maxOriCreditEntry = null;
    CfEntryInfo maxLocalMaincfEntry = new CfEntryInfo();
    CfEntryInfo maxLocalSuppcfEntry = new CfEntryInfo();
    boolean isHasCash = false;// 含现金科目
    boolean isNoCashAndPL = false; // 科目无现金和损益则置为true
    boolean isHasPL = false;// 含损益科目

    /**
     * Header values come from the destination voucher; srcVid is passed in because the source
     * voucher is not read here.
     */
    public VoucherSummary(DynamicObject destVoucher, long srcVid) {
        this.vid = destVoucher.getLong("id");
        this.srcVid = srcVid;
        this.orgId = destVoucher.getLong("org.id");
        this.periodId = destVoucher.getLong("period.id");
        this.bizDate = destVoucher.getDate("bizdate");
        this.bookDate = destVoucher.getDate("bookeddate");
    }

    /**
     * Replaces the kept entry only when the new debitlocal is strictly larger, so on a tie the
     * earlier entry stays.
     */
    public void setMaxLocalDebitEntry(DynamicObject newEntry) {
        if (maxLocalDebitEntry == null
                || newEntry.getBigDecimal("debitlocal").compareTo(maxLocalDebitEntry.getBigDecimal("debitlocal")) > 0) {
            maxLocalDebitEntry = newEntry;
        }
    }

    public void setMaxLocalCreditEntry(DynamicObject newEntry) {
        if (maxLocalCreditEntry == null || newEntry.getBigDecimal("creditlocal")
                .compareTo(maxLocalCreditEntry.getBigDecimal("creditlocal")) > 0) {
            maxLocalCreditEntry = newEntry;
        }
    }

    /**
     * Compares debitlocal like setMaxLocalDebitEntry but keeps a separate maximum, fed only by
     * entries whose currency is not the destination local currency.
     */
    public void setMaxOriDebitEntry(DynamicObject newEntry) {
        if (maxOriDebitEntry == null
                || newEntry.getBigDecimal("debitlocal").compareTo(maxOriDebitEntry.getBigDecimal("debitlocal")) > 0) {
            maxOriDebitEntry = newEntry;
        }
    }

    /**
     * Same strict comparison on creditlocal, kept apart from the local credit maximum.
     */
    public void setMaxOriCreditEntry(DynamicObject newEntry) {
        if (maxOriCreditEntry == null || newEntry.getBigDecimal("creditlocal")
                .compareTo(maxOriCreditEntry.getBigDecimal("creditlocal")) > 0) {
            maxOriCreditEntry = newEntry;
        }
    }

    /**
     * Cash is tested first, so an account that is both cash and PL only sets isHasCash; flags are
     * set but never reset, so after many calls each one tells whether any account of that kind was
     * seen.
     */
    public void recordAccountType(DynamicObject account) {
        if (GLUtil.isCashAcct(account)) {
            isHasCash = true;
        } else if (GLUtil.isPLAcct(account)) {
            isHasPL = true;
        } else {
            isNoCashAndPL = true;
        }
    }

    /**
     * 目标
     * 1、记录本位币或原币的 主要借方行、主要贷方行
     * 2、记录金额合计
     * 3、记录新现金量借贷和现金量借贷
     *
     * @param srcEntryRow       源凭证分录，借贷方行动中有科目
     * @param newEntry          调整之后的目标凭证分录
     * @param destLocCurrencyId 目标本位币id
     * @param accDynCache       目标账簿科目
     */
    public void recordMaxEntryAndTotal(Row srcEntryRow, DynamicObject newEntry, long destLocCurrencyId,
                                       Map<Long, DynamicObject> accDynCache) {
        // Entry direction: "1" is debit; any other value, including null, goes to the credit
        // branch.
        String dc = newEntry.getString("entrydc");
        if (newEntry.getLong("currency_id") == destLocCurrencyId) {
            if ("1".equalsIgnoreCase(dc)) {
                this.setMaxLocalDebitEntry(newEntry);
            } else {
                this.setMaxLocalCreditEntry(newEntry);
            }
        } else {
            if ("1".equalsIgnoreCase(dc)) {
                this.setMaxOriDebitEntry(newEntry);
            } else {
                this.setMaxOriCreditEntry(newEntry);
            }
        }

        // Totals include every entry whatever its currency, since both sums use the local-currency
        // columns.
        debitTotal = debitTotal.add(newEntry.getBigDecimal("debitlocal"));
        creditTotal = creditTotal.add(newEntry.getBigDecimal("creditlocal"));

        // 目标凭证现金流量
        DynamicObject destAccDO = newEntry.getDynamicObject("account"); // 目标分录科目
        // Net local amount: debitlocal 100 with creditlocal 0 gives 100; creditlocal 30 with
        // debitlocal 0 gives -30.
        BigDecimal localAmount = newEntry.getBigDecimal("debitlocal").subtract(newEntry.getBigDecimal("creditlocal"));
        // The two checks are independent, so an account that is both cash and PL adds to both
        // sums.
        if (GLUtil.isCashAcct(destAccDO)) {
            this.newCashLocalAmount = this.newCashLocalAmount.add(localAmount);
        }
        if (GLUtil.isPLAcct(destAccDO)) {
            this.newcashSuppcfAmount = this.newcashSuppcfAmount.add(localAmount);
        }

        // The source account is looked up by id in accDynCache; the amount added is still taken
        // from the new entry, exactly as localAmount is.
        long srcAccId = srcEntryRow.getLong("entries.account");
        DynamicObject srcAccDO = accDynCache.get(srcAccId); // 源分录科目
        BigDecimal srcLocalAmount = newEntry.getBigDecimal("debitlocal").subtract(newEntry.getBigDecimal("creditlocal"));
        // 源科目为现金科目时累计金额
        if (GLUtil.isCashAcct(srcAccDO)) {
            this.cashLocalAmount = this.cashLocalAmount.add(srcLocalAmount);
        }
        // 源科目为损益科目时累计金额
        if (GLUtil.isPLAcct(srcAccDO)) {
            this.cashSuppcfAmount = this.cashSuppcfAmount.add(srcLocalAmount);
        }
    }

    /**
     * Cash-flow details for one entry; setMainCfInfo and setSuppCfInfo both write id and entryId,
     * so whichever is called last decides them.
     */
    public static class CfEntryInfo {
        Long id; // vid
        Long entryId;  // 分录id
        DynamicObject account; // 科目
        BigDecimal maincfamount; // 本位币/现金流量金额
        BigDecimal suppcfamount; // 本位币/现金流量金额
        String maincfitemDirection; // 流量方向
        boolean maincfitemIsdealactivity; // 是否经营活动

        public void setMainCfInfo(long vid, long entryId, DynamicObject account, BigDecimal maincfamount,
                                  String maincfitemDirection, boolean maincfitemIsdealactivity) {
            this.id = vid;
            this.entryId = entryId;
            this.account = account;
            this.maincfamount = maincfamount;
            this.maincfitemDirection = maincfitemDirection;
            this.maincfitemIsdealactivity = maincfitemIsdealactivity;
        }

        public void setSuppCfInfo(long vid, long entryId, BigDecimal suppcfamount) {
            this.id = vid;
            this.entryId = entryId;
            this.suppcfamount = suppcfamount;
        }
    }
}
