/*
 * Runs the amortisation scheme's glcreatevoucher operation against records seeded in DataStore and
 * reads back the vouchers, voucher relations and scheme state it leaves. setUp resets the store,
 * registers the operation service and seeds an org, a book type, a currency with two decimals,
 * three consecutive periods and an account book whose current period is the first of them. The
 * scheme helper builds one credit target row, one debit destination row and one detail row, then
 * saves the scheme. Each test then moves the book's current period and runs the operation, or
 * changes the scheme's amortisation style before a single run.
 */
package kd.fi.gl.finalprocessing.operateservice;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 42: an amortisation scheme generates the current period's amortisation voucher. */
class VoucherAmortGenVchTest {
    /**
     * Id of the first of the three seeded periods; the others are P1 + 1 and P1 + 2, and tests
     * move the book through them by these ids.
     */
    private static final long P1 = 300000001L;

    /**
     * Kept so a test can change the book's current period and save it again before each run.
     */
    private DynamicObject book;
    private DynamicObject currency;

    @BeforeEach
    void setUp() {
        OpKit.reset();
        // The voucher-generating service is bound to the scheme entity under the operation key
        // that every run below uses.
        OperationHost.register("gl_voucheramortacheme", "glcreatevoucher", VoucherAmortGenVchOperateService.class)
                .persist(OperationHost.Persist.NONE);
        saved("bos_org", "id", 1L, "name", "Org One");
        saved("bd_accountbookstype", "id", 2L);
        currency = saved("bd_currency", "id", 1L, "amtprecision", 2);
        for (int i = 0; i < 3; i++) {
            // Each period is 31 days wide from the epoch: for i = 2 it begins on day 62 (86400000
            // * 31 * 2 ms) and ends on day 92. All three share period type 3 with the book, and
            // none is an adjustment period.
            saved("bd_period", "id", P1 + i, "periodtype", 3L, "isadjustperiod", false, "begindate", new Date(86400000L * 31 * i),
                    "enddate", new Date(86400000L * (31 * i + 30)));
        }
        // The book's org, book type, period type, account table and base currency match the seeded
        // records and the scheme, and its current period starts at P1.
        book = saved("gl_accountbook", "org", 1L, "bookstype", 2L, "curperiod", P1, "enable", "1", "isendinit", true,
                "accounttable", 5L, "periodtype", 3L, "basecurrency", 1L);
        saved("bd_accounttable", "id", 5L);
    }

    /**
     * Each account is a leaf of account table 5 whose date range runs from the epoch to far beyond
     * the three periods.
     */
    private DynamicObject account(String number) {
        return saved("bd_accountview", "number", number, "accounttable", 5L, "isleaf", true, "startdate", new Date(0),
                "enddate", new Date(4102444800000L));
    }

    /** Prepaid 1801 (credit side) amortised into expense 6602 (debit side), 100.00 evenly over 3 periods. */
    private DynamicObject scheme() {
        DynamicObject prepaid = account("1801");
        // The scheme starts unused: amortperiod and amortamount are zero, and periodamortamount
        // 33.33 is 100.00 / 3 cut to two decimals.
        DynamicObject s = saved("gl_voucheramortacheme", "org", DataStore.get("bos_org", 1L), "accountbooks",
                DataStore.get("bd_accountbookstype", 2L), "vouchertype", saved("bd_vouchertype", "id", 7L), "currency", currency,
                "amortstyle", "1", "amortabstract", "amortise", "startperiod", DataStore.get("bd_period", P1),
                "planperiod", new BigDecimal(3), "amortperiod", BigDecimal.ZERO, "totalamount", new BigDecimal("100.00"),
                "amortamount", BigDecimal.ZERO, "periodamortamount", new BigDecimal("33.33"), "status", "1");
        set(s.getDynamicObjectCollection("targetaccounts").addNew(), "targetrowid", "T1", "targetaccount", prepaid,
                "targetcurrency", currency, "planamount", new BigDecimal("100.00"), "targetlocal", new BigDecimal("100.00"),
                "rate", BigDecimal.ONE, "plantype", "0", "plandirection", "-1");
        set(s.getDynamicObjectCollection("destaccounts").addNew(), "destrowid", "D1", "destaccount", account("6602"),
                "destcurrency", currency, "destratio", new BigDecimal(100), "destamount", new BigDecimal("100.00"),
                "destlocal", new BigDecimal("100.00"), "destdirection", "1");
        set(s.getDynamicObjectCollection("detailentry").addNew(), "detailrowid", "T1", "detailaccount", prepaid.getPkValue(),
                "detailassgrp", 0L, "detailoritotal", new BigDecimal("100.00"), "detailloctotal", new BigDecimal("100.00"));
        DataStore.save(s);
        return s;
    }

    /**
     * Takes alternating String keys and values, so kv must have even length with a String at every
     * even index, or the loop throws.
     */
    private static void set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
    }

    @Test
    void eachPeriodGeneratesItsVoucherAndTheLastTakesTheRemainder() {
        DynamicObject s = scheme();
        StringBuilder got = new StringBuilder();
        OperateOption option = null;
        // One run per period; the book's current period is moved and saved before each run.
        for (int i = 0; i < 3; i++) {
            book.set("curperiod", P1 + i);
            DataStore.save(book);
            // A fresh option per run, so after the loop it holds only the third run's variables.
            option = OperateOption.create();
            String m = msgs(run("glcreatevoucher", "gl_voucheramortacheme", option, DataStore.get("gl_voucheramortacheme", s.getPkValue())));
            assertTrue(m.isEmpty(), m);
        }
        // Vouchers are sorted by period and their entries by seq, so the string is fixed whatever
        // order the store returns.
        DataStore.all("gl_voucher").stream().sorted(Comparator.comparingLong(v -> v.getLong("period_id"))).forEach(v -> {
            v.getDynamicObjectCollection("entries").stream().sorted(Comparator.comparingInt(x -> x.getInt("seq")))
                    .forEach(x -> got.append(DataStore.get("bd_accountview", x.get("account_id")).getString("number")).append(' ')
                            .append(x.getBigDecimal("debitlocal")).append('/').append(x.getBigDecimal("creditlocal")).append(';'));
            got.append('|');
        });
        // The first two periods post 33.33 each, and the last posts what is left: 100.00 - 33.33 -
        // 33.33 = 33.34.
        assertEquals("1801 0/33.33;6602 33.33/0;|1801 0/33.33;6602 33.33/0;|1801 0/33.34;6602 33.34/0;|",
                got.toString());
        DynamicObject done = DataStore.get("gl_voucheramortacheme", s.getPkValue());
        assertEquals("3", done.getString("status"));
        // compareTo ignores scale, so 100.00 and 100 both pass.
        assertEquals(0, new BigDecimal("100.00").compareTo(done.getBigDecimal("amortamount")));
        // One relation per run, three in all.
        assertEquals(3, DataStore.all("gl_voucherrelation").size());
        // the form opens the voucher that the run hands back; the list finds it through the scheme's relation of the period
        DynamicObject relation = DataStore.all("gl_voucherrelation").stream().filter(r -> r.getLong("period") == P1 + 2).findFirst().get();
        assertEquals("5", relation.getString("type"));
        // The voucher ids are read back from the option by Base64 deserialisation and must be a
        // one-item list holding the relation's target of the last period.
        assertEquals(Collections.singletonList(relation.get("targentity")),
                SerializationUtils.deSerializeFromBase64(option.getVariableValue("FinalProcessingVouchers")));
    }

    @Test
    void customStyleSplitsThePeriodsOriginalAmountOverTheDestinationRows() {
        DynamicObject s = scheme();
        DynamicObject usd = saved("bd_currency", "id", 2L, "amtprecision", 2);
        // Style 4 takes the period's amount from the custom policy row instead of the even split.
        s.set("amortstyle", "4");
        s.set("totalamount", new BigDecimal("200.00"));
        set(s.getDynamicObjectCollection("targetaccounts").get(0), "targetcurrency", usd, "rate", new BigDecimal(2), "targetlocal", new BigDecimal("200.00"));
        s.getDynamicObjectCollection("detailentry").get(0).set("detailloctotal", new BigDecimal("200.00"));
        set(s.getDynamicObjectCollection("destaccounts").get(0), "destcurrency", usd, "destratio", new BigDecimal(50));
        set(s.getDynamicObjectCollection("destaccounts").addNew(), "destrowid", "D2", "destaccount", account("6603"),
                "destcurrency", usd, "destratio", new BigDecimal(50), "destdirection", "1");
        set(s.getDynamicObjectCollection("custompolicies").addNew(), "cperiod", DataStore.get("bd_period", P1), "camount", new BigDecimal("30.00"));
        // The changed scheme with its added destination row and one custom policy row for P1 is
        // saved before the run, which reads it from the store.
        DataStore.save(s);
        String m = msgs(run("glcreatevoucher", "gl_voucheramortacheme", s));
        assertTrue(m.isEmpty(), m);
        StringBuilder got = new StringBuilder();
        DataStore.all("gl_voucher").get(0).getDynamicObjectCollection("entries").stream().sorted(Comparator.comparingInt(x -> x.getInt("seq")))
                .forEach(x -> got.append(x.getBigDecimal("debitori")).append('/').append(x.getBigDecimal("creditori")).append(' ')
                        .append(x.getBigDecimal("debitlocal")).append('/').append(x.getBigDecimal("creditlocal")).append(';'));
        // The policy gives 30.00 original for P1, booked as a credit of 30.00 * 2 = 60.00 local on
        // the target. Each 50 percent destination takes 15.00 original and 30.00 local as a debit.
        assertEquals("0/30.00 0/60.00;15.00/0 30.00/0;15.00/0 30.00/0;", got.toString());
    }
}
