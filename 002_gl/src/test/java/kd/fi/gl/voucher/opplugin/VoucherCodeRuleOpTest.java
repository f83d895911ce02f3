/*
 * Checks that VoucherCodeRuleOp numbers a new voucher on save from org 88's code rule. The rule is
 * a visible text segment "V" followed by a four-digit sequence. A number already held by a
 * submitted voucher in the same org, book type and period must be skipped.
 */
package kd.fi.gl.voucher.opplugin;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 3: numbering vouchers on save by the org's code rule, skipping numbers submitted vouchers hold. */
class VoucherCodeRuleOpTest {

    @BeforeEach
    void setUp() {
        OpKit.reset();
    }

    @Test
    void aNewVoucherGetsTheNextNumberNotHeldByASubmittedOne() {
        OperationHost.register("gl_voucher", "save", VoucherCodeRuleOp.class);
        // The rule gives numbers such as V0001: segment type "1" carries the fixed text V and
        // segment type "5" carries the sequence, padded to length 4.
        CodeRuleInfo rule = new CodeRuleInfo();
        rule.setBizObjectId("gl_voucher");
        rule.setOrgId(88L);
        CodeRuleEntryInfo text = new CodeRuleEntryInfo();
        text.setAttributeType("1");
        text.setFormat("V");
        text.setVisable(true);
        CodeRuleEntryInfo seq = new CodeRuleEntryInfo();
        seq.setAttributeType("5");
        seq.setLength(4);
        seq.setVisable(true);
        rule.setRuleEntry(Arrays.asList(text, seq));
        CodeRuleServiceImp.addCodeRule(rule);
        // V0001 is already held by a voucher in status B, which is submitted.
        saved("gl_voucher", "org", 88L, "booktype", 2L, "period", 202L, "billno", "V0001", "billstatus", "B");
        DynamicObject v = DataStore.newObject("gl_voucher");
        v.set("org", 88L);
        v.set("booktype", 2L);
        v.set("period", 202L);
        v.set("billstatus", "A");
        // The new voucher has no billno set, so the number comes from the operation.
        OperationResult r = run("save", "gl_voucher", v);
        assertTrue(r.isSuccess(), msgs(r));
        // The sequence would start at 0001, but V0001 is taken, so the next free number V0002 is
        // expected.
        assertEquals("V0002", DataStore.get("gl_voucher", v.getPkValue()).getString("billno"));
    }
}
