package kd.fi.gl.report;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 27: the aging schedule's account tree lists the reciprocal-checked accounts with balances. */
class AgingTreeLeftRptTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        book();
        for (long id : new long[] {13L, 12L}) {
            DynamicObject acct = DataStore.get("bd_accountview", id);
            DynamicObject row = acct.getDynamicObjectCollection("checkitementry").addNew();
            row.set("asstactitem", 401L);
            row.set("enaccheck", id == 13L ? "1" : "0");
            SaveServiceHelper.save(new DynamicObject[] {acct});
        }
        balance(13L, CNY, 501L, P1, MAX, 0, 30, 10, 30, 10);
        balance(12L, CNY, 0L, P1, MAX, 0, 0, 80, 0, 80);   // not checked as reciprocal
    }

    @Test
    void accountsCheckedAsReciprocalWithBalances() throws Throwable {
        ReportQueryParam p = ReportHost.param("org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "currency", "basecurrency", "periodtype", 5L,
                "startperiod", P1, "endperiod", P2, "account", accts(13L, 12L), "bookeddate", new java.util.Date(1707000000000L), "showleafaccount", true);
        List<TreeNode> tree = new AgingTreeLeftRpt().query(p, null);
        assertEquals(2, tree.size());   // the root and 112201; 2202 has a balance but is not checked as reciprocal
        assertEquals("13", tree.get(1).getId());
        assertEquals("112201 Customer", tree.get(1).getText());
    }
}
