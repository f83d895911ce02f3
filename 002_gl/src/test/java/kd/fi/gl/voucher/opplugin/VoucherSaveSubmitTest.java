/*
 * Checks voucher save and submit: VoucherSaveOp, VoucherSubmitOp and, alone, VoucherSaveValidator.
 * setUp saves period 202, book 100 (org 1, book type 2, account table 5, base currency 1 with
 * precision 2) and leaf account 1002, all valid for the dates used. voucher() builds a two-entry
 * voucher. Each case then spoils one part, runs good and bad vouchers together, and checks that
 * only the bad ones are refused. It reads the stored status or the stored voucher list to confirm
 * this.
 */
package kd.fi.gl.voucher.opplugin;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 3: save and submit of vouchers through VoucherSaveOp / VoucherSubmitOp and their validators. */
class VoucherSaveSubmitTest {

    private DynamicObject period;
    private DynamicObject book;
    private DynamicObject account;

    @BeforeEach
    void setUp() {
        OpKit.reset();
        period = saved("bd_period", "id", 202L, "periodyear", 2026, "begindate", new Date(0), "enddate", new Date(4102444800000L));
        // The book is enabled ("1"), and its current period 202 is the period every voucher uses.
        book = saved("gl_accountbook", "id", 100L, "org", 1L, "bookstype", 2L, "curperiod", 202L, "enable", "1", "accounttable", 5L,
                "basecurrency", saved("bd_currency", "id", 1L, "amtprecision", 2));
        saved("bd_accounttable", "id", 5L);
        // The account is a leaf in account table 5 and is valid from the epoch to a far later
        // date, so current bizdates fall inside it.
        account = saved("bd_accountview", "id", 9L, "masterid", 9L, "number", "1002", "isleaf", true,
                "accounttable_id", 5L, "startdate", new Date(0), "enddate", new Date(32503680000000L));
    }

    /**
     * Builds an unsaved voucher in status A with one debit row and one credit row on account 1002
     * in base currency. Original amounts equal local ones.
     */
    private DynamicObject voucher(String billno, String debit, String credit) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        v.set("org", 1L);
        v.set("booktype", 2L);
        v.set("book", book);
        v.set("period", period);
        v.set("billno", billno);
        v.set("billstatus", "A");
        v.set("bizdate", new Date());
        v.set("bookeddate", new Date());
        // Each pair is {debit, credit} for one row. For example, debit "10" and credit "7" give
        // row 1 as 10/0 with entrydc "1" and row 2 as 0/7 with entrydc "-1". A debit of "0" makes
        // both rows "-1".
        for (String[] dc : new String[][] {{debit, "0"}, {"0", credit}}) {
            DynamicObject e = v.getDynamicObjectCollection("entries").addNew();
            e.set("account", account);
            e.set("debitlocal", new BigDecimal(dc[0]));
            e.set("creditlocal", new BigDecimal(dc[1]));
            e.set("currency", book.getDynamicObject("basecurrency"));
            e.set("debitori", new BigDecimal(dc[0]));
            e.set("creditori", new BigDecimal(dc[1]));
            e.set("entrydc", dc[0].equals("0") ? "-1" : "1");
        }
        return v;
    }

    @Test
    void submitTakesABalancedVoucherAndRefusesAnUnbalancedOne() {
        OperationHost.register("gl_voucher", "submit", VoucherSubmitOp.class);
        DynamicObject good = DataStore.save(voucher("0001", "10", "10"))[0];
        DynamicObject bad = DataStore.save(voucher("0002", "10", "7"))[0];
        // good moves to B while bad, which is 10 against 7, stays in A. The submit refuses only
        // the unbalanced voucher and reports both totals.
        OperationResult r = run("submit", "gl_voucher", good, bad);
        assertFalse(r.isSuccess());
        assertTrue(msgs(r).contains("借贷不平衡（借方10，贷方7）"), msgs(r));
        assertEquals("B", DataStore.get("gl_voucher", good.getPkValue()).getString("billstatus"));
        assertEquals("A", DataStore.get("gl_voucher", bad.getPkValue()).getString("billstatus"));
    }

    @Test
    void submitRunsTheEntryValidators() {
        OperationHost.register("gl_voucher", "submit", VoucherSubmitOp.class);
        DynamicObject good = DataStore.save(voucher("0001", "10", "10"))[0];
        // Both local sides are zero while the original amounts below are 10, which the entry check
        // refuses on row 1.
        DynamicObject oriOnly = voucher("0002", "0", "0");
        oriOnly.getDynamicObjectCollection("entries").get(0).set("debitori", new BigDecimal("10"));
        // entrydc is set back to debit, because the helper set "-1" when the debit was "0".
        oriOnly.getDynamicObjectCollection("entries").get(0).set("entrydc", "1");
        oriOnly.getDynamicObjectCollection("entries").get(1).set("creditori", new BigDecimal("10"));
        oriOnly = DataStore.save(oriOnly)[0];
        String m = msgs(run("submit", "gl_voucher", good, oriOnly));
        assertTrue(m.contains("第1行分录（科目1002）：不允许原币有值本位币为零"), m);
        assertEquals("B", DataStore.get("gl_voucher", good.getPkValue()).getString("billstatus"));
        assertEquals("A", DataStore.get("gl_voucher", oriOnly.getPkValue()).getString("billstatus"));
    }

    @Test
    void saveStoresAVoucherWithANumberAndRefusesOneWithout() {
        OperationHost.register("gl_voucher", "save", VoucherSaveOp.class);
        DynamicObject good = voucher("0001", "10", "10");
        // A number made only of a space is refused as empty.
        DynamicObject bad = voucher(" ", "10", "10");
        OperationResult r = run("save", "gl_voucher", good, bad);
        assertTrue(msgs(r).contains("凭证号为空"), msgs(r));
        // Only good is stored.
        assertEquals(1, DataStore.all("gl_voucher").size());
        assertEquals("0001", DataStore.all("gl_voucher").get(0).getString("billno"));
    }

    @Test
    void submitRefusesAuditedVouchersMixedEntriesAndNonLeafAccounts() {
        OperationHost.register("gl_voucher", "submit", VoucherSubmitOp.class);
        DynamicObject audited = voucher("0003", "10", "10");
        // Status C, audited, cannot be submitted.
        audited.set("billstatus", "C");
        DynamicObject mixed = voucher("0004", "10", "10");
        // Row 1 now holds both a debit of 10 and a credit of 3. Row 2 gets a debit of 3 so the
        // totals still balance, which leaves only the mixed-side error.
        mixed.getDynamicObjectCollection("entries").get(0).set("creditlocal", new BigDecimal("3"));
        mixed.getDynamicObjectCollection("entries").get(1).set("debitlocal", new BigDecimal("3"));
        // Account 10 is not a leaf, so an entry on it is refused with its number.
        DynamicObject parent = saved("bd_accountview", "id", 10L, "masterid", 10L, "number", "10", "isleaf", false);
        DynamicObject onParent = voucher("0005", "10", "10");
        onParent.getDynamicObjectCollection("entries").get(0).set("account", parent);
        String m = msgs(run("submit", "gl_voucher", DataStore.save(audited, mixed, onParent)));
        assertTrue(m.contains("已审核的凭证不能提交"), m);
        assertTrue(m.contains("第1行分录（科目1002）：借方和贷方不能同时有值"), m);
        assertTrue(m.contains("第1行分录（科目10）：科目不是明细科目"), m);
    }

    @Test
    void saveRefusesLongNumbersEntriesWithoutAccountAndEmptyVouchers() {
        OperationHost.register("gl_voucher", "save", VoucherSaveOp.class);
        // The number has 31 characters, one more than the 30 allowed.
        DynamicObject longNo = voucher("0123456789012345678901234567890", "10", "10");
        DynamicObject noAccount = voucher("0002", "10", "10");
        // A null account on row 2 gives the missing-account message.
        noAccount.getDynamicObjectCollection("entries").get(1).set("account", null);
        DynamicObject empty = voucher("0003", "10", "10");
        // No entries at all.
        empty.getDynamicObjectCollection("entries").clear();
        String m = msgs(run("save", "gl_voucher", longNo, noAccount, empty));
        assertTrue(m.contains("凭证号长度不允许超过30位"), m);
        assertTrue(m.contains("科目未填写"), m);
        assertTrue(m.contains("每张凭证至少应该有一条分录"), m);
        // All three are refused, so nothing is stored.
        assertTrue(DataStore.all("gl_voucher").isEmpty());
    }

    @Test
    void theSaveValidatorRefusesSubmittedVouchersAndReciprocalEntriesWithoutAValidDueDate() {
        // Only the validator runs on "save", so the messages and the one stored voucher come from
        // its checks.
        OperationHost.op("gl_voucher", "save").validators(kd.fi.gl.voucher.validate.VoucherSaveValidator.class);
        DynamicObject submitted = voucher("0001", "10", "10");
        // Status B is submitted, and only status A may be staged.
        submitted.set("billstatus", "B");
        // Account 1122 has accheck true, which makes its entries need a due date.
        DynamicObject ac = saved("bd_accountview", "id", 11L, "masterid", 11L, "number", "1122", "isleaf", true, "accheck", true,
                "accounttable_id", 5L, "startdate", new Date(0), "enddate", new Date(32503680000000L));
        DynamicObject noDue = voucher("0002", "10", "10");
        noDue.getDynamicObjectCollection("entries").get(0).set("account", ac);
        DynamicObject early = voucher("0003", "10", "10");
        early.getDynamicObjectCollection("entries").get(0).set("account", ac);
        // The due date is the epoch, which lies before the voucher's current bizdate.
        early.getDynamicObjectCollection("entries").get(0).set("expiredate", new Date(0));
        DynamicObject good = voucher("0004", "10", "10");
        String m = msgs(run("save", "gl_voucher", submitted, noDue, early, good));
        assertTrue(m.contains("非暂存凭证不允许暂存"), m);
        assertTrue(m.contains("（科目1122）：往来科目的到期日不能为空"), m);
        assertTrue(m.contains("（科目1122）：到期日不能在业务日期之前"), m);
        // Only the unchanged voucher 0004 is stored.
        assertEquals(1, DataStore.all("gl_voucher").size());
        assertEquals("0004", DataStore.all("gl_voucher").get(0).getString("billno"));
    }
}
