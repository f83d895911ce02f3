/*
 * Writes a running balance into every row it sees. A begin row (rowtype "1") resets the totals
 * from its end amounts, signed by the account's debit/credit direction. A detail row (rowtype "2")
 * adds its signed amount. createNextProduct returns null and needConsumeNext is always true, so
 * current stays null and every row passes through in order with balance columns filled. The totals
 * carry across batches, so each begin row must precede its details.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

public class BalanceAccumulator extends SubLedgerSummaryWorker {

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow preSumProduct, SubLedgerRow nextGoods) {
        return null;
    }

    /**
     * The last org seen. The showbyaccountdc parameter is reloaded only when the org changes.
     */
    private long preOrg = 0;
    /**
     * The account's direction, parsed from the cached account dc string and reused for every
     * following detail row until the next begin row.
     */
    private int accountDC;
    private boolean notShowByAccountDC;

    private BigDecimal endLocal = BigDecimal.ZERO;
    private BigDecimal endFor = BigDecimal.ZERO;
    private BigDecimal endQty = BigDecimal.ZERO;
    private BigDecimal endPrice = BigDecimal.ZERO;

    @Override
    public void consumeGoods(SubLedgerRow ignored, SubLedgerRow goods) {
        String rowType = goods.getString("rowtype");
        switch (rowType){
            case "1": {//期初
                endLocal = BigDecimal.ZERO;
                endFor = BigDecimal.ZERO;
                endQty = BigDecimal.ZERO;
                endPrice = BigDecimal.ZERO;

                long curOrg = goods.getLong("org");
                long acctMID = goods.getLong("accountmasterid");
                if (curOrg != preOrg) {
                    preOrg = curOrg;
                    notShowByAccountDC = !getShowByActDCSysParam(curOrg);
                }
                accountDC = Integer.parseInt(context.getAccountDcFromCache(curOrg, acctMID));
                // The begin balance is multiplied by the account direction. With accountDC = -1,
                // an endlocal of 500 starts the total at -500.
                endLocal = goods.getBigDecimal("endlocal").multiply(new BigDecimal(accountDC));
                // Foreign amounts are tracked only when both the debitfor and creditfor columns
                // exist.
                if (debitForIndex != -1 && creditForIndex != -1) {
                    endFor = goods.getBigDecimal("endfor").multiply(new BigDecimal(accountDC));
                }
                if (isShowQty) {
                    endQty = Optional.ofNullable(goods.getBigDecimal("endqty")).orElse(BigDecimal.ZERO);
                }
                updateBalanceExtFields(goods);
                break;
            }
            case "2":{//明细
                String entryDC = goods.getString("dc");
                if (debitForIndex != -1 && creditForIndex != -1) {
                    BigDecimal amountFor = goods.getBigDecimal("1".equals(entryDC) ? "debitfor" : "creditfor");
                    // Each amount is signed by accountDC * entryDC. Example: with accountDC = -1
                    // and entryDC = -1, a creditfor of 100 adds +100; with entryDC = 1, it adds
                    // -100.
                    endFor = endFor.add(amountFor.multiply(BigDecimal.valueOf((long) accountDC * Integer.parseInt(entryDC))));
                }
                BigDecimal amountLocal = goods.getBigDecimal("1".equals(entryDC) ? "debitlocal" : "creditlocal");
                endLocal = endLocal.add(amountLocal.multiply(BigDecimal.valueOf((long) accountDC * Integer.parseInt(entryDC))));

                if (isShowQty) {
                    BigDecimal qty = goods.getBigDecimal("1".equals(entryDC) ? "debitqty" : "creditqty");
                    endQty = endQty.add(qty.multiply(BigDecimal.valueOf((long) accountDC * Integer.parseInt(entryDC))));
                }
                updateBalanceExtFields(goods);
                break;
            }
            default:
                break;
        }
        // Runs for every row type, so rows of other types receive the current totals unchanged.
        setCurrentBalance(goods);
    }

    private void updateBalanceExtFields(SubLedgerRow goods) {
        if (isShowQty) {
            DynamicObject unit = context.getUnitFromCache(goods.getLong("measureunit"));
            if(unit != null) {
                int precision = unit.getInt("precision");
                int precisionAccount = Integer.parseInt(unit.getString("precisionaccount"));
                if (debitForIndex != -1 && creditForIndex != -1) {
                    // Unit price is the balance divided by the quantity, using the unit's
                    // precision as the scale and precisionaccount as the rounding mode. A zero
                    // quantity gives 0. If the unit is missing, the previous endPrice stays.
                    endPrice = endQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                            endFor.divide(endQty, precision, precisionAccount);
                } else {
                    endPrice = endQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                            endLocal.divide(endQty, precision, precisionAccount);
                }
            }
        }
    }

    private void setCurrentBalance(SubLedgerRow goods) {
        // The direction is 0 for a zero balance, otherwise the account direction.
        int balanceDC = BigDecimal.ZERO.compareTo(endLocal) == 0 ? 0 : accountDC;
        BigDecimal endLocal = this.endLocal;
        BigDecimal endFor = this.endFor;
        BigDecimal endQty = this.endQty;

        // When the balance is not shown by account direction, the direction becomes accountDC
        // times the sign of the balance and the amounts are made absolute. Example: accountDC 1
        // and endLocal -50 give direction -1 and 50.
        if (notShowByAccountDC) {
            balanceDC = accountDC * endLocal.compareTo(BigDecimal.ZERO);
            endLocal = endLocal.abs();
            endFor = endFor.abs();
            endQty = endQty.abs();
        }

        goods.setValue(dcIndex, balanceDC);
        goods.setValue(endLocalIndex, endLocal);
        if (debitForIndex != -1 && creditForIndex != -1) {
            goods.setValue(endForIndex, endFor);
        }
        // Quantity and price are written only when isShowQtySum is set, even though they are
        // computed under isShowQty.
        if(isShowQtySum) {
            goods.setValue(endQtyIndex, endQty);
            goods.setValue(endPriceIndex, endPrice);
        }
    }

    private static Boolean getShowByActDCSysParam(Long curOrgId) {
        AppParam param = new AppParam("83bfebc8000017ac", "10", curOrgId, 0L);
        Boolean bIsShowByAccountDC = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(param, "showbyaccountdc");
        // A missing parameter counts as false, which makes notShowByAccountDC true.
        bIsShowByAccountDC = bIsShowByAccountDC == null ? Boolean.FALSE : bIsShowByAccountDC;

        return bIsShowByAccountDC;
    }

    @Override
    public boolean needConsumeNext(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        return true;
    }
}
