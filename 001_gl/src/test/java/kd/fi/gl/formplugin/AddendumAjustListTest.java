/*
 * Saves four vouchers in which only one meets every list condition, and expects the supplementary
 * cash-flow adjustment list to show just that one, with its entry amount. The cfadjust operation
 * is then expected to stop with a tip.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;

/** Job 15: the supplementary cash-flow adjustment list shows the book's posted-side vouchers from the cash-flow start. */
class AddendumAjustListTest {
    @Test
    void listsVouchersFromTheCashFlowStart() {
        Rows.reset();
        Rows.refs("gl_voucher", "entries.suppcfitem", "gl_cashflowitem");
        Rows.save("bd_accounttable", "id", 3L, "number", "T1");
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L, "cashinitperiod", 202601L);
        Rows.save("gl_cashflowitem", "id", 50L, "number", "S01", "name", "Net profit");
        // Columns are bill number, bill status, supplementary status and period. Only 0001 is
        // status C, suppstatus "a" and in period 202601, the book's cash-flow start. 0002 is
        // status A, 0003 has suppstatus "0", and 0004 is in 202512, before the start.
        Object[][] vouchers = {{"0001", "C", "a", 202601L}, {"0002", "A", "a", 202601L}, {"0003", "C", "0", 202601L}, {"0004", "C", "a", 202512L}};
        for (Object[] v : vouchers) {
            DynamicObject o = Rows.save("gl_voucher", "billno", v[0], "org", 1L, "booktype", 7L, "billstatus", v[1], "suppstatus", v[2], "period", v[3], "sourcetype", "0");
            DynamicObject e = o.getDynamicObjectCollection("entries").addNew();
            e.set("debitlocal", BigDecimal.ZERO);
            e.set("creditlocal", new BigDecimal("150"));
            e.set("edescription", "sales");
            e.set("suppcfitem", Rows.ref("gl_cashflowitem", 50L));
            // The voucher is saved again after its entry is added, so the entry is stored.
            SaveServiceHelper.save(new DynamicObject[] {o});
        }
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("gl_addendumajust");
        sp.setBillFormId("gl_voucher");
        sp.getListFilterParameter().getQFilters().addAll(Arrays.asList(new QFilter("org.id", "=", 1L), new QFilter("booktype.id", "=", 7L)));
        FormHost<AddendumAjustList> h = FormHost.of(new AddendumAjustList(), sp);
        h.open();
        // The entry has debit 0 and credit 150, yet 150 is expected in the debitlocal column.
        // stripTrailingZeros makes "150.00" compare as "150".
        assertEquals("[0001 150]", h.listData("id, billno, entries.debitlocal, entries.creditlocal", 0, 50).stream()  // the amount of either side
                .map(r -> r.getString("billno") + " " + r.getBigDecimal("entries.debitlocal").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList()).toString());
        h.view().invokeOperation("cfadjust");  // no account setting for the book yet
        // Only the first shown message is checked.
        assertEquals("tip: 请先进行科目设置。", h.view().getShown().get(0));
    }
}
