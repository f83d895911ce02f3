/*
 * Tests the synvoucher operation on gl_voucher, which takes an audited main-book voucher and
 * creates a matching voucher in another book. setUp clears DataStore and OperationHost, registers
 * SynBookVoucherService for the operation, and saves a main book type, an account table and an
 * org-1 book; every voucher the helpers build points to these. The refusal tests run the operation
 * and compare the messages gathered from the OperationResult. The last test builds a complete
 * source voucher and a conversion rule, then follows the single gl_voucher_relation row to the
 * voucher that was created.
 */
package kd.fi.gl.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 13: converting vouchers of a main book into other books (the sync-book-voucher operation). */
class SynBookVoucherServiceTest {

    /**
     * Book type with accounttype "1". Vouchers given it pass the main-book check, while the test
     * that uses accounttype "2" gets the non-main refusal.
     */
    private DynamicObject mainType;
    /**
     * The org-1 book that every voucher() call refers to. The conversion test later adds its org,
     * base currency, period type and default voucher type.
     */
    private DynamicObject book;

    @BeforeEach
    void setUp() {
        // Both resets run before the operation is registered, so no rows or registrations from an
        // earlier test carry over; registering before clear() would lose the registration.
        DataStore.reset();
        OperationHost.clear();
        OperationHost.op("gl_voucher", "synvoucher").service(SynBookVoucherService.class);
        mainType = save("bd_accountbookstype", "number", "M", "accounttype", "1");
        DynamicObject table = save("bd_accounttable", "number", "T");
        book = save("gl_accountbook", "org", 1L, "bookstype", mainType.getPkValue(), "accounttable", table.getPkValue());
    }

    /**
     * Builds a new object of the entity and reads kv as field-name/value pairs: even indexes are
     * names, the following index is the value. It saves the object and returns it so callers can
     * use its primary key. An odd-length kv throws ArrayIndexOutOfBoundsException on the unpaired
     * name.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Saves a voucher with the given number and status, source type "0", org 1 and the shared
     * book. It then sets booktype as an object reference, which is only stored by the second save.
     */
    private DynamicObject voucher(String no, String status, DynamicObject bookType) {
        DynamicObject v = save("gl_voucher", "billno", no, "billstatus", status, "sourcetype", "0", "org", 1L,
                "book", book.getPkValue());
        v.set("booktype", bookType);
        SaveServiceHelper.save(new DynamicObject[] {v});
        return v;
    }

    /**
     * Flattens every error and validation info in the result into its message text, keeping the
     * order the result holds them in.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void anAuditedVoucherWithoutAnyRuleIsReportedAndNotConverted() {
        // Status "C" with the main book type clears the audit and main-book checks. No
        // gl_voucher_rulecondition exists here, so the missing rule is the only refusal left.
        DynamicObject v = voucher("0001", "C", mainType);
        OperationResult result = OperationHost.execute("synvoucher", "gl_voucher", new Object[] {v.getPkValue()}, OperateOption.create());
        // The refusal is prefixed with the voucher's bill number and a colon.
        assertEquals(java.util.Collections.singletonList("0001:没有适用的凭证折算规则"), messages(result));
        assertFalse(result.getSuccessPkIds().contains(v.getPkValue()));
        // Still only the source voucher is stored, so no converted voucher was created.
        assertEquals(1, DataStore.all("gl_voucher").size());
    }

    @Test
    void unauditedOrNonMainBookVouchersAreRefused() {
        // accounttype "2" makes this a non-main book type, so the voucher "0003" using it hits the
        // main-book refusal.
        DynamicObject other = save("bd_accountbookstype", "number", "S", "accounttype", "2");
        DynamicObject draft = voucher("0002", "A", mainType);
        DynamicObject secondary = voucher("0003", "C", other);
        OperationResult result = OperationHost.execute("synvoucher", "gl_voucher",
                new Object[] {draft.getPkValue(), secondary.getPkValue()}, OperateOption.create());
        List<String> messages = messages(result);
        // contains() is used instead of list equality, so neither the order of the two refusals
        // nor any extra messages are pinned.
        assertTrue(messages.contains("请先审核凭证。"), messages.toString());
        assertTrue(messages.contains("仅支持主账簿凭证折算"), messages.toString());
        assertFalse(result.isSuccess());
    }

    @Test
    void transferCarryOverAndVoidVouchersAreRefusedWithTheirReason() {
        Object[] ids = new Object[4];
        // Each row holds bill number, status and source type. Three are audited with source types
        // "1", "2" and "c"; the fourth has status "D" and source "0".
        String[][] cases = {{"0004", "C", "1"}, {"0005", "C", "2"}, {"0006", "C", "c"}, {"0007", "D", "0"}};
        for (int i = 0; i < cases.length; i++) {
            DynamicObject v = voucher(cases[i][0], cases[i][1], mainType);
            // voucher() already saved source type "0", so the override needs its own save.
            v.set("sourcetype", cases[i][2]);
            SaveServiceHelper.save(new DynamicObject[] {v});
            ids[i] = v.getPkValue();
        }
        List<String> messages = messages(OperationHost.execute("synvoucher", "gl_voucher", ids, OperateOption.create()));
        // List equality pins exactly one message per voucher, in the same order as the ids were
        // passed.
        assertEquals(java.util.Arrays.asList("结转损益凭证不支持凭证折算", "期末调汇凭证不支持凭证折算", "凭证协同不支持余额结转的凭证",
                "作废凭证不支持凭证折算。"), messages);
    }

    @Test
    void anAuditedMainBookVoucherIsCopiedIntoTheDeputyBook() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // The conversion needs an org, a currency with precision 2, a deputy book type
        // (accounttype "2"), a voucher type, and a period of period type 9 that contains the
        // voucher's booked and business dates.
        DynamicObject org = save("bos_org", "number", "O1", "name", "Org");
        DynamicObject currency = save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject deputy = save("bd_accountbookstype", "number", "D", "name", "Deputy", "accounttype", "2");
        DynamicObject type = save("gl_vouchertype", "number", "PZ", "name", "PZ");
        DynamicObject period = save("bd_period", "periodtype", 9L, "periodyear", 2024, "periodnumber", 3,
                "begindate", f.parse("2024-03-01"), "enddate", f.parse("2024-03-31"), "isadjustperiod", false);
        DynamicObject deputyBookObj = save("gl_accountbook", "bookstype", deputy.getPkValue());
        long deputyBook = (Long) deputyBookObj.getPkValue();
        // Both books get the same org, account table, period type 9, base currency and default
        // voucher type, so the deputy book lines up with the main one.
        for (DynamicObject b : new DynamicObject[] {book, deputyBookObj}) {
            b.set("org", org);
            b.set("accounttable", book.get("accounttable"));
            b.set("periodtype", 9L);
            b.set("basecurrency", currency);
            b.set("defaultvouchertype", type.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {b});
        }
        // A leaf debit-direction account in the shared table, valid over a wide date range.
        // masterid is set to its own key after the first save, because the key only exists once it
        // has been saved.
        DynamicObject account = save("bd_accountview", "number", "1001", "accounttable", book.get("accounttable"), "dc", "1",
                "isleaf", true, "startdate", f.parse("2000-01-01"), "enddate", f.parse("2999-12-31"));
        account.set("masterid", account.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {account});
        // An enabled rule for the org and created by the org. It targets the deputy book type
        // through the targetaccbooktype entry added below; targetstatus "A" and ismergeentry "B"
        // are stored exactly as given.
        DynamicObject rule = save("gl_voucher_rulecondition", "enable", true, "targetstatus", "A", "ismergeentry", "B",
                "org", org.getPkValue(), "createorg", org.getPkValue());
        rule.getDynamicObjectCollection("targetaccbooktype").addNew().set("fbasedataid", deputy.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {rule});
        DynamicObject src = voucher("0007", "C", mainType);
        src.set("org", org);
        src.set("period", period);
        src.set("vouchertype", type);
        src.set("bookeddate", f.parse("2024-03-15"));
        src.set("bizdate", f.parse("2024-03-15"));
        DynamicObjectCollection entries = src.getDynamicObjectCollection("entries");
        // Two entries on the same account: direction "1" on the debit side and "-1" on the credit
        // side. Each is 100 in both local and original amounts at rate 1, so the voucher balances.
        for (String dc : new String[] {"1", "-1"}) {
            DynamicObject e = entries.addNew();
            e.set("account", account);
            e.set("currency", currency);
            e.set("entrydc", dc);
            e.set("localrate", BigDecimal.ONE);
            e.set("assgrp", 0L);
            // Only the amount field matching the entry's direction is filled in; the opposite side
            // is left unset.
            e.set("1".equals(dc) ? "debitlocal" : "creditlocal", new BigDecimal("100"));
            e.set("1".equals(dc) ? "debitori" : "creditori", new BigDecimal("100"));
        }
        SaveServiceHelper.save(new DynamicObject[] {src});
        OperationResult result = OperationHost.execute("synvoucher", "gl_voucher", new Object[] {src.getPkValue()}, OperateOption.create());
        assertTrue(result.isSuccess(), messages(result).toString());
        // Exactly one relation row must exist; its destvoucherid leads to the created voucher.
        List<DynamicObject> relations = DataStore.all("gl_voucher_relation");
        assertEquals(1, relations.size());
        DynamicObject dest = DataStore.get("gl_voucher", relations.get(0).get("destvoucherid"));
        DynamicObjectCollection destEntries = dest.getDynamicObjectCollection("entries");
        assertEquals(2, destEntries.size());
        // Summing debitlocal over both created entries must give 100. The debit amount carries
        // over unchanged and the credit entry adds nothing to the debit total.
        assertEquals(0, new BigDecimal("100").compareTo(destEntries.stream().map(e -> e.getBigDecimal("debitlocal"))
                .reduce(BigDecimal.ZERO, BigDecimal::add)));
        // The created voucher belongs to the deputy book and carries source type "a", not the
        // source voucher's "0".
        assertEquals(deputyBook, dest.getLong("book_id"));
        assertEquals("a", dest.getString("sourcetype"));
    }
}

