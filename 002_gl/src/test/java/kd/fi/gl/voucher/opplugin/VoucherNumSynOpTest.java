/*
 * Checks number sync from the main book to a management book for org 77. Running "synnum" on
 * main-book vouchers with Option_DestBookId 500 copies each one's number onto its related voucher
 * in book 500. The new number is written to t_gl_voucher and one log row is added per synced
 * voucher. The sync is refused when there is no relation, when the target is staged, or when the
 * number is already used in the target book. Every voucher is kept in both the data store and the
 * raw table, because the result is read from the table.
 */
package kd.fi.gl.voucher.opplugin;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 14: copying the main book's serial number onto the coordinated vouchers of a management book. */
class VoucherNumSynOpTest {

    @BeforeEach
    void setUp() {
        OpKit.reset();
        // Only org 77 rows are removed, which are the only rows these cases insert.
        DB.execute(DBRoute.of("gl"), "delete from t_gl_voucher where forgid = 77");
        OperationHost.register("gl_voucher", "synnum", VoucherNumSynOp.class).persist(OperationHost.Persist.NONE);
        CodeRuleInfo rule = new CodeRuleInfo();
        rule.setBizObjectId("gl_voucher");
        rule.setOrgId(77L);
        CodeRuleEntryInfo text = new CodeRuleEntryInfo();
        text.setAttributeType("1");
        text.setFormat("J");
        text.setVisable(true);
        CodeRuleEntryInfo seq = new CodeRuleEntryInfo();
        seq.setAttributeType("5");
        seq.setLength(4);
        // With split sign "-", numbers take the form J-0003.
        seq.setSplitSign("-");
        seq.setVisable(true);
        rule.setRuleEntry(Arrays.asList(text, seq));
        CodeRuleServiceImp.addCodeRule(rule);
    }

    /**
     * Saves a voucher for org 77 in period 202 with source type "0". It also inserts a matching
     * t_gl_voucher row with the same id and number, so the number check and the update can be seen
     * in the table.
     */
    private static DynamicObject voucher(long bookType, String billno, String status) {
        DynamicObject v = saved("gl_voucher", "org", 77L, "booktype", bookType, "period", 202L, "billno", billno, "billstatus", status,
                "sourcetype", "0");
        DB.execute(DBRoute.of("gl"), "insert into t_gl_voucher (fid, fnumber, forgid) values (?, ?, 77)", new Object[] {v.getPkValue(), billno});
        return v;
    }

    private static OperateOption destBook() {
        OperateOption o = OperateOption.create();
        // 500 is the target book id, and relate() records the same value as destbook.
        o.setVariableValue("Option_DestBookId", "500");
        return o;
    }

    /**
     * Records that src was coordinated into dest in book 500. Without this row the source counts
     * as never coordinated.
     */
    private static void relate(DynamicObject src, DynamicObject dest) {
        saved("gl_voucher_relation", "srcvoucherid", src.getPkValue(), "destvoucherid", dest.getPkValue(), "destbook", 500L);
    }

    @Test
    void syncWritesTheMainSerialIntoTheManagementVoucherAndLogsIt() {
        DynamicObject src = voucher(1L, "J-0003", "C");
        DynamicObject dest = voucher(2L, "J-0007", "C");
        relate(src, dest);
        assertTrue(run("synnum", "gl_voucher", destBook(), src).isSuccess());
        String number = DB.query(DBRoute.of("gl"), "select fnumber from t_gl_voucher where fid = ?", new Object[] {dest.getPkValue()},
                rs -> rs.next() ? rs.getString(1) : null);
        // The target voucher J-0007 now carries the main voucher's number J-0003.
        assertEquals("J-0003", number);
        List<DynamicObject> log = DataStore.all("gl_syncnumvoucher_log");
        assertEquals(1, log.size());
        // srcvouchernum holds the target's old number J-0007 and destvouchernum the number it
        // received, J-0003.
        assertEquals("J-0007", log.get(0).getString("srcvouchernum"));
        assertEquals("J-0003", log.get(0).getString("destvouchernum"));
    }

    @Test
    void syncSkipsUnrelatedStagedAndOccupiedNumbers() {
        // lone has no relation row.
        DynamicObject lone = voucher(1L, "J-0001", "C");
        DynamicObject src2 = voucher(1L, "J-0002", "C");
        // The related voucher J-0009 is in status A, which the message treats as staged.
        relate(src2, voucher(2L, "J-0009", "A"));
        DynamicObject src3 = voucher(1L, "J-0004", "C");
        relate(src3, voucher(2L, "J-0008", "C"));
        // Another book-2 voucher already holds J-0004, so src3's number cannot be given to J-0008.
        voucher(2L, "J-0004", "C");
        // All three are run together, and each gets its own message.
        String m = msgs(run("synnum", "gl_voucher", destBook(), lone, src2, src3));
        assertTrue(m.contains("凭证号J-0001，没有协同过凭证") && m.contains("凭证号J-0009，为暂存凭证") && m.contains("凭证号J-0004，已被占用"), m);
        // No log row is written, because no voucher was synced.
        assertTrue(DataStore.all("gl_syncnumvoucher_log").isEmpty());
    }
}
