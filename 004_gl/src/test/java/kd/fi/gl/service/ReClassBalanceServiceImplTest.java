/*
 * Checks ReClassBalanceServiceImpl.getBalance, which takes a formula name and a JSON request and
 * answers either with the amounts per key or with a message. One test feeds requests that must be
 * refused; the other sets up org O1's book with account 1001 debited 80 in period 3 and reads that
 * amount back through JF_1001. bookWithAccount1001 and JF_1001 are shared with
 * DataCollectMsServiceImplTest, so a change here affects both classes.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.util.JSONUtils;
import kd.fi.gl.exception.BOSException;
import org.junit.jupiter.api.Test;

/** Job 49: the reclassification balance service refuses requests it cannot serve. */
class ReClassBalanceServiceImplTest {

    /**
     * A JSON fragment without outer braces that is spliced in after a formulaName field; its k1
     * cell leaves the second element, where JF_1001 puts the book type, empty.
     */
    private static final String COMM = "\"commParam\":{\"fy\":2024,\"period\":3,\"org\":\"O1\"},"
            + "\"param\":{\"k1\":[\"O1\",\"\",\"1001\",\"JY\",\"0\",\"0\",\"\"]}";

    @Test
    void emptyForeignOrBooklessRequestsAreRefused() {
        DataStore.reset();
        ReClassBalanceServiceImpl service = new ReClassBalanceServiceImpl();
        // A blank request gives a message rather than an exception.
        assertEquals("取数参数为空", service.getBalance("ACCT", " "));
        // A formula name other than ACCT is refused with a message that names it.
        assertEquals("非ACCT取数参数，传输参数为CF", service.getBalance("ACCT", "{\"formulaName\":\"CF\"," + COMM + "}"));
        // Lowercase acct gets past the name check and fails later instead: DataStore is empty, so
        // org O1 has no main book type, and the service wraps that error as the cause of a
        // BOSException.
        BOSException e = assertThrows(BOSException.class, () -> service.getBalance("ACCT", "{\"formulaName\":\"acct\"," + COMM + "}"));
        assertTrue(e.getCause().getMessage().contains("取数参数的组织取不到主账簿类型"), e.getCause().getMessage());
    }

    /** Org O1 with its main book (type BT) on account table T, period 2024-3 and account 1001 debited 80 in it. */
    static void bookWithAccount1001() throws Exception {
        // Resets first so that callers work on exactly this data.
        DataStore.reset();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject org = Fixture.save("bos_org", "number", "O1");
        DynamicObject bookType = Fixture.save("bd_accountbookstype", "number", "BT", "accounttype", "1");
        DynamicObject table = Fixture.save("bd_accounttable", "number", "T");
        // The period id is fixed at 20240003, and its year 2024 and number 3 match the fy and
        // period of the formulas.
        Fixture.save("bd_period", "id", 20240003L, "periodtype", 9L, "periodyear", 2024, "periodnumber", 3, "number", "202403",
                "isadjustperiod", false, "begindate", f.parse("2024-03-01"), "enddate", f.parse("2024-03-31"));
        Fixture.save("gl_accountbook", "org", org.getPkValue(), "bookstype", bookType.getPkValue(), "accounttable", table.getPkValue(),
                "periodtype", 9L, "curperiod", 20240003L);
        // Account 1001 is a leaf on table T, with a validity range wide enough to cover the
        // formula's period.
        Fixture.save("bd_accountview", "id", 11L, "masterid", 11L, "number", "1001", "longnumber", "1001", "accounttable", table.getPkValue(),
                "dc", "1", "isleaf", true, "level", 1, "startdate", f.parse("2000-01-01"), "enddate", f.parse("2999-12-31"));
        // The 80 is saved both as the period debit and as the closing amount.
        Fixture.save("gl_balance", "org", org.getPkValue(), "booktype", bookType.getPkValue(), "accounttable", table.getPkValue(),
                "account", 11L, "period", 20240003L, "endperiod", 99999999L, "debitlocal", new BigDecimal("80"), "endlocal", new BigDecimal("80"));
    }

    /**
     * Uses the same commParam as COMM but is named ACCT and carries book type BT in k1; its fourth
     * element is JF where COMM's is JY.
     */
    static final String JF_1001 = "{\"formulaName\":\"ACCT\",\"commParam\":{\"fy\":2024,"
            + "\"period\":3,\"org\":\"O1\"},\"param\":{\"k1\":[\"O1\",\"BT\",\"1001\",\"JF\",\"0\",\"0\",\"\"]}}";

    @Test
    void aFormulaGetsThePeriodDebitOfItsAccount() throws Exception {
        bookWithAccount1001();
        String json = new ReClassBalanceServiceImpl().getBalance("ACCT", JF_1001);
        Map<String, Map<String, Object>> result = JSONUtils.cast(json, Map.class);
        // k1's v is the 80 debited to account 1001 in period 20240003; compareTo ignores scale.
        assertEquals(0, new BigDecimal("80").compareTo(new BigDecimal(String.valueOf(result.get("k1").get("v")))), json);
    }
}
