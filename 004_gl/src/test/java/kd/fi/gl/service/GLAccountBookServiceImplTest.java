/*
 * Checks GLAccountBookServiceImpl's closed-period queries, single and batch, against one book of
 * ORG1 and book type BT1 whose current period is 3 of 2024 and whose period 1 is reopened. It also
 * checks that GlOrgBizChecker refuses to clear the accounting role of an org that sits in a main
 * view. The service finds orgs and book types by number and periods by year and period number, so
 * setUp saves them with those fields.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 22: other apps ask whether a GL period of an org's book is closed. */
class GLAccountBookServiceImplTest {

    private final GLAccountBookServiceImpl service = new GLAccountBookServiceImpl();

    @BeforeEach
    void setUp() {
        DataStore.reset();
        DynamicObject org = Fixture.save("bos_org", "number", "ORG1");
        DynamicObject main = Fixture.save("bd_accountbookstype", "number", "BT1", "accounttype", "1");
        DynamicObject jan = Fixture.save("bd_period", "periodyear", 2024, "periodnumber", 1);
        DynamicObject mar = Fixture.save("bd_period", "periodyear", 2024, "periodnumber", 3);
        // The book's current period is March; the tests treat periods before it as closed and it
        // and later ones as open.
        Fixture.save("gl_accountbook", "org", org.getPkValue(), "bookstype", main.getPkValue(), "curperiod", mar.getPkValue());
        // Reopening January through gl_openedperiod makes it open again even though it lies before
        // March.
        Fixture.save("gl_openedperiod", "org", org.getPkValue(), "booktype", main.getPkValue(), "period", jan.getPkValue());
    }

    @Test
    void aPeriodBeforeTheCurrentOneIsClosedUnlessReopened() {
        // Period 3 is the current one and period 4 is later, so neither is closed.
        assertFalse(service.isAccountBookClose("ORG1", "BT1", "2024", "3"));
        assertFalse(service.isAccountBookClose("ORG1", "BT1", "2024", "4"));
        // No bd_period row exists for period 2, yet it counts as closed because it lies before the
        // current period 3.
        assertTrue(service.isAccountBookClose("ORG1", "BT1", "2024", "2"));
        assertFalse(service.isAccountBookClose("ORG1", "", "2024", "1"), "blank book type means the main book");
    }

    @Test
    void missingArgumentsOrBookCountAsClosed() {
        // An empty year alone is enough for a true result.
        assertTrue(service.isAccountBookClose("ORG1", "BT1", "", "3"));
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("ORG1", false);
        expected.put("ORG2", true);
        // ORG2 has no book and maps to true, and the duplicate ORG1 collapses into one key.
        assertEquals(expected, service.isAccountBookCloseBatch(Arrays.asList("ORG1", "ORG2", "ORG1"), "BT1", "2024", "3"));
    }

    @Test
    void anOrgInAnAccountingSystemsMainViewKeepsItsAccountingRole() {
        DynamicObject sys = Fixture.save("bd_accountingsys", "name", "Group");
        DynamicObject mainView = Fixture.save("bd_accountingsysviewsch", "accountingsys", sys.getPkValue(), "ismainview", "1");
        DynamicObject otherView = Fixture.save("bd_accountingsysviewsch", "accountingsys", sys.getPkValue(), "ismainview", "0");
        DynamicObject inMain = Fixture.save("bos_org", "number", "A", "name", "Org A");
        DynamicObject inOther = Fixture.save("bos_org", "number", "B", "name", "Org B");
        Fixture.save("bos_org_structure", "org", inMain.getPkValue(), "view", mainView.getPkValue());
        Fixture.save("bos_org_structure", "org", inOther.getPkValue(), "view", otherView.getPkValue());
        GlOrgBizChecker checker = new GlOrgBizChecker();
        // For an org in the main view the checker returns a message naming the org and the
        // accounting system.
        assertEquals("[Org A]已存在[Group核算体系]中,不能取消核算职能", checker.checkBizClear((Long) inMain.getPkValue()));
        // Org B sits only in the non-main view of the same system, so the empty string means
        // nothing blocks the change.
        assertEquals("", checker.checkBizClear((Long) inOther.getPkValue()));
    }
}
