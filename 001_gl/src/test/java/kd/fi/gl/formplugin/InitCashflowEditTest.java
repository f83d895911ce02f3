/*
 * Covers two import paths for opening cash flows. The first test calls beforeImportData directly
 * with maps of number references and a year amount. The row should pass at the base currency's two
 * decimals and be refused with a KDBizException when it has three decimals or lacks a cash-flow
 * item. The second test opens the cash-balance import form with a row already filled in. It checks
 * that the import either starts a period-0 record for the book or takes the stored one, and that a
 * book type with no book for the org is refused.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.standin.FormHost;

/** Job 18: importing opening cash flows checks the row's references and the amount's precision, and finds the book's initial record. */
class InitCashflowEditTest {
    @Test
    void importRowIsCheckedAgainstTheBook() {
        Rows.reset();
        Rows.save("bos_org", "id", 1L, "number", "O1");
        Rows.save("bd_accountbookstype", "id", 7L, "number", "B1");
        // Currency 5 has amtprecision 2 and is the book's base currency, so 10.50 fits and 10.505
        // goes one digit past it.
        Rows.save("bd_currency", "id", 5L, "amtprecision", 2);
        Rows.save("bd_accounttable", "id", 3L, "number", "T1");
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "basecurrency", 5L, "accounttable", 3L);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("gl_initcashflow");
        bill.set("org", 1L);
        bill.set("booktype", 7L);
        // The bill's org and book type select the book of org 1 and type 7, whose base currency
        // drives the precision check.
        FormHost<InitCashflowEdit> h = FormHost.of(InitCashflowEdit.class, "gl_initcashflow").data(bill);
        h.open();

        // There is no assertion here: the row passes if no exception is thrown.
        h.plugin().beforeImportData(new BeforeImportDataEventArgs(h.view(), row("10.50")));
        KDBizException finer = assertThrows(KDBizException.class,
                () -> h.plugin().beforeImportData(new BeforeImportDataEventArgs(h.view(), row("10.505"))));
        assertEquals("金额精度超出本位币精度，请检查数据。", finer.getMessage());
        Map<String, Object> noItem = row("1");
        // A row without cfitem is refused, but its message is not checked.
        noItem.remove("cfitem");
        assertThrows(KDBizException.class, () -> h.plugin().beforeImportData(new BeforeImportDataEventArgs(h.view(), noItem)));
    }

    /**
     * Builds an import row in which each reference is a map holding only a number, and the amount
     * is a string.
     */
    private static Map<String, Object> row(String yearAmount) {
        Map<String, Object> data = new HashMap<>();
        data.put("org", number("O1"));
        data.put("booktype", number("B1"));
        data.put("cfitem", number("CF01"));
        data.put("yearamount", yearAmount);
        return data;
    }

    private static Map<String, String> number(String number) {
        Map<String, String> m = new HashMap<>();
        m.put("number", number);
        return m;
    }

    @Test
    void importedCashBalanceFindsOrStartsTheInitialRecordOfTheBook() {
        Rows.reset();
        Rows.refs(IMPORT, "org", "bos_org", "bookstype", "bd_accountbookstype", "cfitem", "gl_cashflowitem", "currency", "bd_currency");
        Rows.save("bos_org", "id", 1L, "number", "O1");
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bd_currency", "id", 5L);
        // Item 61 has masterid 60, and the record started below is expected to store 60.
        Rows.save("gl_cashflowitem", "id", 61L, "masterid", 60L);
        DynamicObject book = Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "basecurrency", 5L);
        // The started record takes currency 5 from the book's base currency, cfitem 60 as the
        // master id of item 61, the book's id, period 0, and the imported 30 as its year amount.
        DynamicObject started = importBalance("30", 7L).model().getDataEntity();
        assertEquals(Arrays.asList(5L, 60L, book.getPkValue(), 0L, new BigDecimal("30")), Arrays.asList(started.getLong("currency_id"),
                started.getLong("cfitem_id"), started.get("book"), started.getLong("period"), started.getBigDecimal("yearamount")));

        // the book's initial record of the item (period 0), as the cash-flow table holds it
        DynamicObject stored = Rows.save("gl_cashflow", "book", book.getPkValue(), "currency", 5L, "cfitem", 61L, "period", 0L);
        // The same id is also saved under the import entity and tied to the same book.
        Rows.save(IMPORT, "id", stored.getPkValue(), "book", book.getPkValue());
        DynamicObject found = importBalance("45", 7L).model().getDataEntity();
        // The second import takes the stored record's primary key and sets its year amount to 45.
        // compareTo is used so that 45 matches even at a different scale.
        assertEquals(stored.getPkValue(), found.getPkValue());
        assertEquals(0, new BigDecimal("45").compareTo(found.getBigDecimal("yearamount")));

        Rows.save("bd_accountbookstype", "id", 8L);
        // Book type 8 exists, but no account book links it to org 1, so the import throws with the
        // org number O1 in its message.
        KDBizException noBook = assertThrows(KDBizException.class, () -> importBalance("1", 8L));
        assertEquals("请在核算体系设置O1 对应账簿", noBook.getMessage());
    }

    /** The import form of opening cash balances (its id is host metadata; it keeps the cash-flow records). */
    private static final String IMPORT = "gl_initcashbalance";

    /** The import as the host runs it: the row's values are the new bill's before it is created. */
    private static FormHost<InitCashBalanceImportEdit> importBalance(String amount, long bookType) {
        FormHost<InitCashBalanceImportEdit> h = FormHost.of(InitCashBalanceImportEdit.class, IMPORT);
        DynamicObject row = h.model().getDataEntity();
        row.set("org", Rows.ref("bos_org", 1L));
        row.set("bookstype", Rows.ref("bd_accountbookstype", bookType));
        row.set("cfitem", Rows.ref("gl_cashflowitem", 61L));
        // The amount is set as receiveamount, and the test reads it back as yearamount.
        row.set("receiveamount", new BigDecimal(amount));
        h.open();
        return h;
    }
}
