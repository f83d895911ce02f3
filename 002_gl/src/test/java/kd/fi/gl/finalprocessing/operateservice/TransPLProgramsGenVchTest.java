/*
 * Tests P&L transfer schemes through the genvoucher and save operations run via OperationHost.
 * setUp resets the stores and caches, registers generation with Persist.NONE, and attaches
 * TransPLProgramValidator to save. It also stores one org, book type 2, period 202, an account
 * book in that period with initialisation finished, and account table 5. scheme saves an enabled
 * or disabled scheme with year profit account 4103, and balance gives a P&L account a balance row
 * so generation has something to reverse.
 */
package kd.fi.gl.finalprocessing.operateservice;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.OpKit;
import kd.fi.gl.opplugin.TransPLProgramValidator;
import kd.fi.gl.util.DateUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 40: P&L transfer schemes: their save rule and the voucher generation from them. */
class TransPLProgramsGenVchTest {

    private DynamicObject org;
    private DynamicObject bookType;
    /**
     * Kept as a field so tests can change the book after setUp, such as clearing isendinit or
     * setting a base currency, and save it back.
     */
    private DynamicObject book;

    @BeforeEach
    void setUp() {
        OpKit.reset();
        OperationHost.register("gl_transplprogram", "genvoucher", TransPLProgramsGenVchOperateService.class).persist(OperationHost.Persist.NONE);
        OperationHost.op("gl_transplprogram", "save").validators(TransPLProgramValidator.class);
        org = saved("bos_org", "id", 1L, "name", "Org One");
        bookType = saved("bd_accountbookstype", "id", 2L);
        saved("bd_period", "id", 202L, "periodtype", 3L, "isadjustperiod", false, "begindate", new Date(0),
                "enddate", DateUtil.makeDateOnDayEnd(new Date(4102444800000L)));
        book = saved("gl_accountbook", "org", 1L, "bookstype", 2L, "curperiod", 202L, "enable", "1", "isendinit", true,
                "accounttable", 5L, "periodtype", 3L);
        saved("bd_accounttable", "id", 5L);
    }

    /**
     * Each call saves a new scheme with bill number PL01 and a new year profit account with id 30;
     * status "0" is refused and "1" is accepted, as the first test shows.
     */
    private DynamicObject scheme(String status) {
        return saved("gl_transplprogram", "org", org, "book", bookType, "billno", "PL01", "billstatus", status, "isdesacct", false,
                "yearprofitacct", saved("bd_accountview", "id", 30L, "masterid", 30L, "number", "4103", "startdate", new Date(0),
                        "enddate", new Date(4102444800000L)), "vouchertypeid", saved("bd_vouchertype", "id", 7L));
    }

    @Test
    void generationRefusesDisabledSchemesAndBooksStillInInit() {
        String m = msgs(run("genvoucher", "gl_transplprogram", scheme("0")));
        assertTrue(m.contains("已经禁用的方案不能生成凭证"), m);
        // The second run uses an enabled scheme, so the only failure left is the book still being
        // in initialisation.
        book.set("isendinit", false);
        DataStore.save(book);
        m = msgs(run("genvoucher", "gl_transplprogram", scheme("1")));
        assertTrue(m.contains("Org One 还没有结束初始化"), m);
    }

    @Test
    void generationWithoutProfitAndLossBalancesStops() {
        // setUp stores no balance rows, so generation finds nothing to transfer and must stop
        // without saving a voucher.
        String m = msgs(run("genvoucher", "gl_transplprogram", scheme("1")));
        assertTrue(m.contains("损益类科目余额为零"), m);
        assertTrue(DataStore.all("gl_voucher").isEmpty());
    }

    @Test
    void aSchemeWithDesignatedAccountsNeedsTransferAccounts() {
        DynamicObject s = scheme("1");
        // Turning isdesacct on without listing any transfer accounts makes the save validator
        // refuse the scheme, with PL01 prefixed to the message.
        s.set("isdesacct", true);
        String m = msgs(run("save", "gl_transplprogram", s));
        assertTrue(m.contains("PL01：请填写结转科目"), m);
    }

    @Test
    void generationReversesProfitAndLossBalancesIntoTheYearProfitAccount() {
        // Sets base currency 1, which is the currency of the balance rows stored below.
        book.set("basecurrency", 1L);
        DataStore.save(book);
        Object plType = saved("bd_accounttype", "accounttype", "4").getPkValue();
        // Account 6001 has direction -1 and a balance of -100; account 6601 has direction 1 and a
        // balance of 30.
        balance(saved("bd_accountview", "number", "6001", "dc", "-1", "pltype", "0", "accounttype", plType, "org", 1L), "-100");
        balance(saved("bd_accountview", "number", "6601", "dc", "1", "pltype", "1", "accounttype", plType, "org", 1L), "30");
        DynamicObject s = scheme("1");
        DynamicObject profit = s.getDynamicObject("yearprofitacct");
        // These fields are set on the year profit account and saved before the run.
        profit.set("acctcurrency", "allcurrency");
        profit.set("enddate", new Date(4133980800000L));
        profit.set("measureunitgroup", 0L);
        profit.set("measureunit", 0L);
        DataStore.save(profit);
        String m = msgs(run("genvoucher", "gl_transplprogram", s));
        assertTrue(m.isEmpty(), m);
        assertEquals(1, DataStore.all("gl_voucher").size());
        StringBuilder got = new StringBuilder();
        // Entries are sorted by seq and written as account number, direction and local
        // debit/credit, so the assertion also fixes the entry order.
        DataStore.all("gl_voucher").get(0).getDynamicObjectCollection("entries").stream()
                .sorted(Comparator.comparingInt(e -> e.getInt("seq")))
                .forEach(e -> got.append(DataStore.get("bd_accountview", e.get("account_id")).getString("number")).append(' ')
                        .append(e.getString("entrydc")).append(' ').append(e.getBigDecimal("debitlocal").toBigInteger()).append('/')
                        .append(e.getBigDecimal("creditlocal").toBigInteger()).append(';'));
        // Each balance is reversed: 6001's -100 becomes debit 100 on direction 1, and 6601's 30
        // becomes credit 30 on direction -1. Account 4103 comes first and takes credit 70, so
        // credits of 70 + 30 match the debit of 100.
        assertEquals("4103 -1 0/70;6001 1 100/0;6601 -1 0/30;", got.toString());
    }

    private void balance(DynamicObject account, String end) {
        // masterid is set to the account's own id so the balance row, which refers to that id,
        // belongs to this account.
        account.set("masterid", account.getPkValue());
        DataStore.save(account);
        // Every balance row uses org 1, book type 2, account table 5, currency 1 and period 202,
        // and stays open to PeriodUtil.MAX_PERIOD, matching the book from setUp.
        saved("gl_balance", "org", 1L, "booktype", 2L, "accounttable", 5L, "account", account.getPkValue(), "currency", 1L,
                "measureunit", 0L, "assgrp", 0L, "period", 202L, "endperiod", PeriodUtil.MAX_PERIOD,
                "endlocal", new BigDecimal(end), "endfor", new BigDecimal(end));
    }
}
