/*
 * Runs the gl_accountbook save with AccountBookAddOp and checks the books it stores. setUp seeds
 * an accounting system whose main view places org 1 as a leaf and org 3 as a non-leaf, plus a book
 * type and a period 201. The book helper builds an unsaved book that lists the chosen orgs in its
 * multiple-choice org entries. Tests then count the stored books and read their flags, or read the
 * refusal messages of a run.
 */
package kd.fi.gl.opplugin;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 21: creating GL account books, one per chosen accounting org. */
class AccountBookAddOpTest {

    /**
     * The accounting system whose main view holds both orgs' structure rows.
     */
    private DynamicObject sys;
    private DynamicObject leafOrg;
    private DynamicObject groupOrg;
    private DynamicObject bookType;
    private DynamicObject p201;

    @BeforeEach
    void setUp() {
        OpKit.reset();
        OperationHost.register("gl_accountbook", "save", AccountBookAddOp.class);
        sys = saved("bd_accountingsys", "id", 60L);
        DynamicObject view = saved("bd_accountingsysviewsch", "accountingsys", 60L, "ismainview", true);
        leafOrg = saved("bos_org", "id", 1L, "number", "C01");
        groupOrg = saved("bos_org", "id", 3L, "number", "G01");
        // Org 1 is a leaf and org 3 a non-leaf in the main view; the tests expect only the leaf's
        // book to be marked as a business unit.
        saved("bos_org_structure", "view", view.getPkValue(), "org", 1L, "isleaf", true);
        saved("bos_org_structure", "view", view.getPkValue(), "org", 3L, "isleaf", false);
        bookType = saved("bd_accountbookstype", "id", 2L, "number", "BT");
        p201 = saved("bd_period", "id", 201L, "number", "202601", "periodnumber", 1);
    }

    /**
     * The book is new and unsaved, with start and current period 201. With no orgs passed, the
     * entry stays empty and a test sets org itself.
     */
    private DynamicObject book(DynamicObject... orgs) {
        DynamicObject b = DataStore.newObject("gl_accountbook");
        b.set("accountingsys", sys);
        b.set("bookstype", bookType);
        b.set("startperiod", p201);
        b.set("curperiod", p201);
        for (DynamicObject org : orgs) {
            b.getDynamicObjectCollection("multiplechoiceorg").addNew().set("fbasedataid", org);
        }
        return b;
    }

    @Test
    void aBookIsCreatedForEachOrgAndOnlyTheLeafOrgKeepsItsPeriods() {
        // One save of a single book listing both orgs must store two books.
        assertTrue(run("save", "gl_accountbook", book(leafOrg, groupOrg)).isSuccess());
        List<DynamicObject> books = DataStore.all("gl_accountbook");
        // Sorting by org id puts the leaf org 1 first and the group org 3 second.
        books.sort(Comparator.comparing(b -> b.getLong("org_id")));
        assertEquals(2, books.size());
        assertEquals(1, books.get(0).getInt("isbizunit"));
        assertEquals(201L, books.get(0).getLong("startperiod_id"));
        assertEquals(0, books.get(1).getInt("isbizunit"));
        // The group org's book has no start period, while the leaf's keeps 201.
        assertNull(books.get(1).get("startperiod"));
        assertTrue(books.get(0).getString("number").contains("C01"), books.get(0).getString("number"));
    }

    @Test
    void aRepeatedNumberAndACashFlowPeriodBeforeTheStartAreRefused() {
        // A stored book already holds number C01-BT for org 1.
        saved("gl_accountbook", "number", "C01-BT", "org", leafOrg);
        DynamicObject dup = book();
        dup.set("org", leafOrg);
        dup.set("number", "C01-BT");
        DynamicObject early = book(leafOrg);
        // Period 200 is set as the cash-flow start, which comes before the book's start period
        // 201.
        early.set("cashinitperiod", saved("bd_period", "id", 200L));
        String m = msgs(run("save", "gl_accountbook", dup, early));
        assertTrue(m.contains("会计账簿编码重复") && m.contains("现金流量启用期间不可以在账簿启用期间之前"), m);
        // Both new books are refused, so only the pre-seeded one remains.
        assertEquals(1, DataStore.all("gl_accountbook").size());
    }

    @Test
    void anEndedCashFlowInitKeepsItsPeriodAndTheBudgetFlagNeedsALicence() {
        DynamicObject p202 = saved("bd_period", "id", 202L, "number", "202602", "periodnumber", 2);
        // The stored book has ended cash-flow initialization with cash-flow start 201.
        DynamicObject stored = saved("gl_accountbook", "number", "C01-BT", "org", leafOrg, "bookstype", bookType, "accountingsys", sys,
                "startperiod", p201, "curperiod", p201, "cashinitperiod", p201, "isbizunit", true, "isendinitcashflow", true);
        DynamicObject moved = book();   // the stored book as edited
        moved.set("id", stored.getPkValue());
        moved.set("org", leafOrg);
        moved.set("number", "C01-BT");
        // The edit moves the cash-flow start to 202, which must be refused because the book has
        // ended cash-flow initialization.
        moved.set("cashinitperiod", p202);
        DynamicObject budget = book(leafOrg);
        // Setting the budget flag is refused in this test for want of a licence.
        budget.set("isbudget", true);
        String m = msgs(run("save", "gl_accountbook", moved, budget));
        assertTrue(m.contains("已结束现金流量初始化，不允许修改现金流量启用期间") && m.contains("没有许可，不允许修改预算会计。"), m);
        // The stored book keeps 201, and the budget book was not added.
        assertEquals(201L, DataStore.get("gl_accountbook", stored.getPkValue()).getLong("cashinitperiod_id"));
        assertEquals(1, DataStore.all("gl_accountbook").size());
    }
}
