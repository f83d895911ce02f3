/*
 * Holds one period-end balance row used when carrying profit and loss: account, currency,
 * dimension group, amounts, quantity, unit and common dimensions. Every field is public and final.
 * The only way to create one is build, which passes each argument straight to the private
 * constructor in the same order.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 损益结转时一行期末余额：科目、币别、核算维度、金额、数量、损益类型及公共维度
 */
public class BalanceDTO {

    /**
     * Boxed, like measureunitId, so it can be null. The other id fields are primitive longs.
     */
    public final Long acctId;
    public final String accountnumber;
    public final long curId;
    public final long grpId;
    public final String assvals;
    public final String acctDC;
    public final BigDecimal loc;
    public final BigDecimal org;
    public final BigDecimal qty;
    public final Long measureunitId;
    public final long acctMasterId;
    public final String pltype;
    public final long bookTypeId;
    public final long orgId;
    /**
     * The map reference passed in is kept as-is, so later changes to the caller's map show through
     * here.
     */
    public final Map<String, Long> comAssistMap;

    /**
     * Private, so build is the only entry point.
     */
    private BalanceDTO(Long acctId, String accountnumber, long curId, long grpId, String assvals, String acctDC, BigDecimal loc,
                       BigDecimal org, BigDecimal qty, Long measureunitId, long acctMasterId, String pltype, long bookTypeId, long orgId,
                       Map<String, Long> comAssistMap) {
        this.acctId = acctId;
        this.accountnumber = accountnumber;
        this.curId = curId;
        this.grpId = grpId;
        this.assvals = assvals;
        this.acctDC = acctDC;
        this.loc = loc;
        this.org = org;
        this.qty = qty;
        this.measureunitId = measureunitId;
        this.acctMasterId = acctMasterId;
        this.pltype = pltype;
        this.bookTypeId = bookTypeId;
        this.orgId = orgId;
        this.comAssistMap = comAssistMap;
    }

    /**
     * org is the original-currency end balance; loc the local one.
     */
    public static BalanceDTO build(Long acctId, String accountnumber, long curId, long grpId, String assvals, String acctDC, BigDecimal loc,
                                   BigDecimal org, BigDecimal qty, Long measureunitId, long acctMasterId, String pltype, long bookTypeId,
                                   long orgId, Map<String, Long> comAssistMap) {
        // The arguments are positional and several of them are same-typed longs (curId, grpId,
        // acctMasterId, bookTypeId, orgId). Swapping two of them still compiles, so callers must
        // keep the declared order.
        return new BalanceDTO(acctId, accountnumber, curId, grpId, assvals, acctDC, loc, org, qty, measureunitId, acctMasterId, pltype,
                bookTypeId, orgId, comAssistMap);
    }
}
