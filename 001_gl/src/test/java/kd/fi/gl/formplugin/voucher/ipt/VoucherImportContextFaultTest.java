/*
 * Runs two import batches on the same thread through VoucherEdit.initImportData and expects both
 * to resolve the booked date to period 13. The book's current period is 13, which begins and ends
 * on the day period 12 ends, so the date falls in both periods. VoucherImportContext.remove() is
 * called before and after the batches, so context held by the thread neither comes from nor leaks
 * into other tests.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import kd.fi.gl.formplugin.voucher.VoucherEdit;

class VoucherImportContextFaultTest {
    /** A second import batch on the same thread finds the adjust period for a year-end date, like the first. */
    @Test
    void secondBatchStillFindsTheAdjustPeriod() {
        Rows.reset();
        VoucherImportContext.remove();
        Rows.save("bos_org", "id", 1L, "number", "O1");
        Rows.save("bd_accountbookstype", "id", 7L, "number", "BT1", "accounttype", "1");
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "isbizunit", true, "enable", true, "periodtype", 5L, "curperiod", 13L);
        Rows.save("bd_period", "id", 12L, "number", "202512", "periodtype", 5L,
                "begindate", java.sql.Date.valueOf("2025-12-01"), "enddate", java.sql.Date.valueOf("2025-12-31"));
        Rows.save("bd_period", "id", 13L, "number", "202513", "periodtype", 5L,
                "begindate", java.sql.Date.valueOf("2025-12-31"), "enddate", java.sql.Date.valueOf("2025-12-31"));
        FormHost<VoucherEdit> h = FormHost.of(VoucherEdit.class, "gl_voucher");
        List<Object> periods = new ArrayList<>();
        // Both batches share the thread and the plugin instance, so the second runs against
        // whatever the first left in the import context.
        for (int batch = 0; batch < 2; batch++) {
            Map<String, Object> voucher = new HashMap<>();
            voucher.put("org", new HashMap<>(Collections.singletonMap("number", "O1")));
            voucher.put("booktype", new HashMap<>(Collections.singletonMap("number", "BT1")));
            voucher.put("bookeddate", "2025-12-31");
            voucher.put("entries", new ArrayList<>());
            h.plugin().initImportData(new InitImportDataEventArgs(h.view(), Collections.singletonList(voucher)));
            // initImportData is expected to have put into the voucher row a period map that
            // carries an id.
            periods.add(((Map<?, ?>) voucher.get("period")).get("id"));
        }
        VoucherImportContext.remove();
        assertEquals("[13, 13]", periods.toString());
    }
}
