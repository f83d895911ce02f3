/*
 * Runs the voucher list's synvoucher operation over two selected vouchers and checks the messages
 * it reports. The operation host binds synvoucher on gl_voucher to the SynBookVoucher form
 * operation and SynBookVoucherService; save() builds, fills and saves one row per call. Voucher
 * 0001 has status C and 0002 status A, both on one book of book type M; together they must give
 * exactly two messages, read back sorted.
 */
package kd.fi.gl.voucher.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.bos.standin.OperationHost;
import kd.fi.gl.operation.SynBookVoucherService;
import org.junit.jupiter.api.Test;

/** Job 13: the voucher list's convert-to-other-books operation runs the conversion over the selected vouchers. */
class SynBookVoucherTest {
    /**
     * kv alternates field names and values, so it must have even length; each call saves its row
     * at once and returns it with its key set.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    @Test
    void theListOperationConvertsTheSelectedVouchersAndReportsEachRefusalOnce() {
        DataStore.reset();
        // Clearing the host drops operations bound by earlier tests before this one is bound.
        OperationHost.clear();
        OperationHost.op("gl_voucher", "synvoucher").formOperate(SynBookVoucher.class).service(SynBookVoucherService.class);
        DynamicObject type = save("bd_accountbookstype", "number", "M", "accounttype", "1");
        // The book needs an account table, saved here with no fields set.
        DynamicObject book = save("gl_accountbook", "org", 1L, "bookstype", type.getPkValue(), "accounttable", save("bd_accounttable").getPkValue());
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("gl_voucher");
        FormHost<AbstractListPlugin> h = FormHost.of(new AbstractListPlugin() { }, p);
        h.open();
        // Each pair is a bill number and a bill status; every saved voucher is added to the list's
        // selection.
        for (String[] v : new String[][] {{"0001", "C"}, {"0002", "A"}}) {
            Object id = save("gl_voucher", "billno", v[0], "billstatus", v[1], "sourcetype", "0", "org", 1L, "book", book.getPkValue(),
                    "booktype", type).getPkValue();
            ((ListView) h.view()).getSelectedRows().add(new ListSelectedRow(id));
        }
        List<String> m = h.view().invokeOperation("synvoucher").getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).sorted().collect(Collectors.toList());
        assertEquals(2, m.size(), m.toString());
        // The first sorted message is 0001's, with no conversion rule; the second ends in the tip
        // for 0002.
        assertEquals("0001:没有适用的凭证折算规则", m.get(0));
        assertTrue(m.get(1).endsWith("请先审核凭证。"), m.toString());
    }
}
