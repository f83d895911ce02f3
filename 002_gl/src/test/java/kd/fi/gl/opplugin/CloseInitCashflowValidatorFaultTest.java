/*
 * Runs CloseInitCashflowValidator over two books whose book types differ, and checks that each
 * book's cash balances are read with its own org and book type. Only book 2 of type 3 has a cash
 * balance, 10 at the start, with no cash flow against it. So only Org2 must be reported.
 */
package kd.fi.gl.opplugin;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.Test;

class CloseInitCashflowValidatorFaultTest {

    @Test
    void eachBookIsCheckedWithItsOwnBookType() {
        OpKit.reset();
        // Only the validator is bound to the operation.
        OperationHost.op("gl_accountbook", "closeinitcashflow").validators(CloseInitCashflowValidator.class).persist(OperationHost.Persist.NONE);
        saved("bd_accounttable", "id", 5L);
        saved("bd_accountview", "id", 9L, "masterid", 9L, "iscash", true, "isleaf", true);
        DynamicObject[] books = new DynamicObject[2];
        for (int i = 0; i < 2; i++) { // book 2 is of type 3 and its cash balance of 10 has no cash flow
            DynamicObject org = saved("bos_org", "id", i + 1L, "name", new LocaleString("Org" + (i + 1)));
            // Book i gets org i + 1 and book type i + 2, so book 1 is type 2 and book 2 is type 3.
            // Both are enabled, in their cash-flow start period 202 and balance-initialized.
            books[i] = saved("gl_accountbook", "org", org, "bookstype", saved("bd_accountbookstype", "id", i + 2L), "enable", true,
                    "cashinitperiod", 202L, "curperiod", 202L, "isendinitcashflow", false, "isendinit", true, "accounttable", 5L, "basecurrency", 1L);
        }
        // The cash account balance exists only for org 2 with type 3; the message must not name
        // Org1.
        saved("gl_balance", "org", 2L, "booktype", 3L, "accounttable", 5L, "account", 9L, "period", 202L, "endperiod", 999999L,
                "beginlocal", BigDecimal.TEN, "endlocal", BigDecimal.ZERO);
        String m = msgs(run("closeinitcashflow", "gl_accountbook", books));
        assertTrue(m.contains("【Org2】两行现金及现金等价物净增加额不等") && !m.contains("Org1"), m);
    }
}
