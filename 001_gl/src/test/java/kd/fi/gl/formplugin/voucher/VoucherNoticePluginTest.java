/*
 * Checks that VoucherNoticePlugin fills the entries of the gl_voucher_notice card from the notice
 * ids and entity passed as custom params. With no ids it closes the view on open. Three
 * gl_acnotice rows are saved, but only two ids are passed.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** Job 29: a voucher's notices card lists the notices it was opened with, sent ones first; without notices it closes. */
public class VoucherNoticePluginTest {
    @Test
    void cardsOfTheVouchersNotices() {
        Rows.reset();
        // R1 has noticetype 0 and S1 has noticetype 1; S2 is saved but not passed, so it must not
        // appear.
        Object r = Rows.save("gl_acnotice", "billno", "R1", "noticetype", "0", "amount", BigDecimal.ONE, "currency", 9L, "creator", 4L).getPkValue();
        Object s = Rows.save("gl_acnotice", "billno", "S1", "noticetype", "1", "amount", BigDecimal.TEN, "currency", 9L, "creator", 4L).getPkValue();
        Rows.save("gl_acnotice", "billno", "S2", "noticetype", "1", "amount", BigDecimal.TEN, "currency", 9L, "creator", 4L);
        FormHost<VoucherNoticePlugin> h = FormHost.of(VoucherNoticePlugin.class, "gl_voucher_notice").entry("entries", "creator", "amount", "noticetype",
                "billno", "currency");
        h.parameter().setCustomParam("noticeids", Arrays.asList(r, s));
        h.parameter().setCustomParam("notice_entity", "gl_acnotice");
        h.open();
        // S1 is listed before R1 though its id is passed second; noticetype shows as its display
        // text and the amount is read as an int.
        assertEquals("[S1|发送单|10, R1|接收单|1]", h.model().getEntryEntity("entries").stream().map(e -> e.getString("billno") + "|"
                + e.getString("noticetype") + "|" + e.getBigDecimal("amount").intValue()).collect(Collectors.toList()).toString());
        // Only notice_entity is set, and with no noticeids the view closes on open.
        FormHost<VoucherNoticePlugin> none = FormHost.of(VoucherNoticePlugin.class, "gl_voucher_notice");
        none.parameter().setCustomParam("notice_entity", "gl_acnotice");
        none.open();
        assertTrue(none.view().isClosed());
    }
}
