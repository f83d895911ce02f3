/*
 * Tests paging of VoucherBizNumberList filtered by assgrpPropValues: three current-account rows
 * share assist group 501, whose f0001 value is 601, so the filter matches all three.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

class BizNumberDataProviderFaultTest {
    /** Filtered by an assist value, the business-number list's second page holds the rows after the first page. */
    @Test
    void secondPageOfAssistFilteredRows() {
        Rows.reset();
        Rows.save("bd_asstacttype", "id", 401L, "number", "customer", "name", "Customer", "flexfield", "f0001", "valuesource", "bd_customer", "valuetype", "1");
        Rows.save("gl_assist_bd", "hg", 501L, "asstype", "f0001", "assval", 601L);
        // Three matching rows make a full first page of 2 and a partial second page of 1.
        for (int i = 0; i < 3; i++) {
            Rows.save("gl_acccurrent", "org", 1L, "account", 13L, "assgrp", 501L, "voucherid", 0L, "amountbal", BigDecimal.TEN);
        }
        FormHost<VoucherBizNumberList> h = FormHost.of(VoucherBizNumberList.class, "gl_acccurrent");
        // The parameter maps a flex field to a list of accepted values and must be set before
        // open.
        h.parameter().setCustomParam("assgrpPropValues", "{\"f0001\":[601]}");
        h.open();
        // Start 0 with size 2 gives two rows; start 2 gives the one remaining row, whereas a page
        // that ignored its start would give two again.
        assertEquals(2, h.listData("id, voucherid, voucherentry, amountbal, account.dc", 0, 2).size());
        assertEquals(1, h.listData("id, voucherid, voucherentry, amountbal, account.dc", 2, 2).size());
    }
}
