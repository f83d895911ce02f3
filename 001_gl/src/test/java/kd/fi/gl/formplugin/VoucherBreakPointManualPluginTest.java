/*
 * Registers a code rule for gl_voucher in org 41, made of a fixed V text part and a four-digit
 * sequence. It stores three vouchers and opens the manual renumbering form with their ids, org,
 * period and book type as custom parameters. Three bad numbers on the third row are each refused
 * with a message and leave the stored number as it was. A valid number is then saved, logged with
 * the current user as adjuster, and shown in the grid. Closing returns manualflag and adds a
 * success message.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;

/** Job 6: renumbering vouchers by hand checks the new numbers, saves them and logs each adjustment. */
class VoucherBreakPointManualPluginTest {
    @Test
    void checksRenumbersAndLogs() {
        Rows.reset();
        // User 7 is the adjuster the log is expected to record.
        RequestContext.get().setUserId("7");
        CodeRuleInfo rule = new CodeRuleInfo();
        rule.setId("bp1");
        rule.setBizObjectId("gl_voucher");
        rule.setOrgId(41L);
        CodeRuleEntryInfo text = new CodeRuleEntryInfo();
        text.setAttributeType("1");
        text.setFormat("V");
        CodeRuleEntryInfo seq = new CodeRuleEntryInfo();
        seq.setAttributeType("5");
        seq.setLength(4);
        // With the text part V and a four-digit sequence, V0003 fits the rule and X0003 does not.
        rule.setRuleEntry(Arrays.asList(text, seq));
        CodeRuleServiceImp.addCodeRule(rule);
        DynamicObject org = Rows.save("bos_org", "id", 41L);
        JSONArray ids = new JSONArray();
        for (String no : new String[] {"V0001", "V0002", "V0005"}) {
            ids.add(Rows.save("gl_voucher", "billno", no, "org", org, "booktype", 7L, "period", 202601L, "billstatus", "B").getPkValue());
        }
        FormHost<VoucherBreakPointManualPlugin> h = FormHost.of(VoucherBreakPointManualPlugin.class, "gl_manualbreakpoint")
                .entry("entryentity", "org", "vouchertype", "voucherno", "newvoucherno", "voucherid", "bizdate", "bookeddate");
        h.parameter().setCustomParam("orgCol", "41");
        h.parameter().setCustomParam("periodCol", "202601");
        h.parameter().setCustomParam("booktype", 7L);
        h.parameter().setCustomParam("voucherids", ids);
        // skipcheck is set false before open so that each save runs the number checks.
        h.model().getDataEntity().set("skipcheck", false);
        h.open();
        assertEquals(3, h.model().getEntryRowCount("entryentity"));
        for (String wrong : new String[] {"V0005", "X0003", "V0001"}) {  // same as before, off the rule, held by another row
            // Row 2 is the third voucher, V0005, and each wrong number is tried and saved in turn.
            h.model().setValue("newvoucherno", wrong, 2);
            h.click("save_btn");
        }
        String shown = h.view().getShown().toString();
        assertTrue(h.view().getShown().size() == 3 && shown.contains("和原编码相同") && shown.contains("不满足编码规则") && shown.contains("有重号"), shown);
        assertEquals("V0005", DataStore.get("gl_voucher", ids.get(2)).getString("billno"));

        h.model().setValue("newvoucherno", "V0003", 2);
        h.click("save_btn");
        // The refused attempts left the stored number unchanged, and only this save writes it,
        // along with one log row.
        assertEquals("V0003", DataStore.get("gl_voucher", ids.get(2)).getString("billno"));
        DynamicObject log = DataStore.all("gl_voucherbreakpoint").get(0);
        assertEquals("V0005 V0003 7", log.getString("voucherno") + " " + log.getString("newvoucherno") + " " + log.getString("adjuster"));
        assertEquals("[V0001, V0002, V0003]", h.model().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("voucherno")).collect(Collectors.toList()).toString());
        h.view().close();
        assertEquals("manualflag", h.view().getReturnData());
        assertTrue(h.view().getShown().get(3).startsWith("success"));
    }
}
