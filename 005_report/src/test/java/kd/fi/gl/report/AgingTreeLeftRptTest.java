/*
 * Tests the aging schedule's left account tree and the right pane that ages one chosen account's
 * open reciprocal records, then the reciprocal aging detail report for the same account. Setup
 * marks account 13 as reciprocal-checked and account 12 as not, both on assist type 401, and gives
 * each a balance. The second test builds a scheme, an initialisation state and two January
 * records. It then ages them as of Feb 4 into the configured bands.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 27: the aging schedule's account tree lists the reciprocal-checked accounts with balances; its right pane ages the chosen account's records. */
class AgingTreeLeftRptTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        book();
        // Adds a check-item row on assist type 401 to each account. Only 13 gets enaccheck 1, so
        // only 13 may reach the tree.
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
        // Node 0 is the root, so the one qualifying account sits at index 1.
        List<TreeNode> tree = new AgingTreeLeftRpt().query(p, null);
        assertEquals(2, tree.size());   // the root and 112201; 2202 has a balance but is not checked as reciprocal
        assertEquals("13", tree.get(1).getId());
        // The node text joins the account number and the name.
        assertEquals("112201 Customer", tree.get(1).getText());
    }

    @Test
    void rightPaneAndDetailAgeTheOpenRecordsOfTheChosenAccount() throws Throwable {
        // Registers account on the scheme type as a multi-basedata property over bd_accountview,
        // so the collection below can take fbasedataid rows. The add is skipped when the property
        // is already of that kind.
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = obj("gl_reciprocal_scheme").getDynamicObjectType();
        if (!(type.getProperty("account") instanceof kd.bos.entity.property.MulBasedataProp)) {
            kd.bos.entity.property.MulBasedataProp mp = new kd.bos.entity.property.MulBasedataProp("account", null);
            mp.setBaseEntityId("bd_accountview");
            mp.getRefBaseProp();
            type.addProperty(mp);
        }
        account(14L, "112202", "Other", 2, true, 10L, "1");   // no assist dimension
        // The scheme enables TABLE in ORG with first-in-first-out write-off. Account 14 is added
        // to its account list on the next line.
        DynamicObject scheme = obj("gl_reciprocal_scheme", "number", "RS01", "useorg", ORG, "accounttable", TABLE, "enable", "1", "writeoffmode", "fifo");
        scheme.getDynamicObjectCollection("account").addNew().set("fbasedataid", DataStore.get("bd_accountview", 14L));
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        save("gl_reci_init_state", "org", ORG, "booktype", BOOKTYPE, "account", 14L, "isendinit", "1", "endinitperiod", P1);
        // The init state for org 1 is rewritten straight into the table, so account 14 ends
        // initialisation in P1 with a single row.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("gl"), "delete from t_gl_reci_init_state where forgid = 1");
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("gl"), "insert into t_gl_reci_init_state (fid, forgid, fbooktypeid, faccountid, fendinitperiod, fisendinit)"
                + " values (7271, 1, 2, 14, " + P1 + ", '1')");
        // Two open records, for Jan 5 and Jan 20. The amount and open balance of each equal its
        // day, so the figures 5 and 20 tell the records apart.
        for (int day : new int[] {5, 20}) {
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.clear();
            c.set(2024, 0, day);
            save("gl_acccurrent", "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "period", P1, "account", 14L, "assgrp", 0L, "currency", CNY,
                    "localcurrency", CNY, "amount", new java.math.BigDecimal(day), "amountfor", new java.math.BigDecimal(day), "amountbal",
                    new java.math.BigDecimal(day), "amountbalfor", new java.math.BigDecimal(day), "status", "0", "bizdate", c.getTime(), "bookeddate",
                    c.getTime(), "expiredate", c.getTime(), "voucherid", 0L, "effectivedate", new java.util.Date(0L), "uneffectivedate",
                    new java.util.Date(4102444800000L));
        }
        // Feb 4 is both the booked date and the expiry date the records are aged against.
        java.util.Calendar feb = java.util.Calendar.getInstance();
        feb.clear();
        feb.set(2024, 1, 4);
        // The overdue bands split at 20 and 60 days, and the undue band at 30. This gives overdue0
        // for 1 to 20 days and overdue1 for 21 to 60.
        ReportQueryParam p = ReportHost.param("org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "currency", String.valueOf(CNY), "periodtype", 5L,
                "startperiod", P1, "endperiod", P2, "account", accts(14L), "bookeddate", feb.getTime(), "expiredate", feb.getTime(),
                "OVERDUERANGE", java.util.Arrays.asList(20, 60), "UNDUERANGE", java.util.Arrays.asList(30));
        // Puts parentOrg into the common filter as an id filter on ORG for the right pane.
        p.getFilter().getCommFilter().put("parentOrg", new kd.bos.orm.query.QFilter("id", "=", ORG));
        DynamicObject acct = DataStore.get("bd_accountview", 14L);
        // The chosen account is passed as the selected object, so the right pane ages only account
        // 14.
        List<java.util.Map<String, Object>> rows = ReportHost.run(new AgingScheduleRightPlugin(), p, acct);
        // on Feb 4 the record of Jan 20 is 15 days overdue (1-20), that of Jan 5 30 days (21-60); the detail row, then its subtotal
        assertEquals("25,25|20,20|5,5", col(rows, "baltotal") + "|" + col(rows, "overdue0") + "|" + col(rows, "overdue1"));
        // the aging detail lists the same records by aging band, each band with its subtotal (5), then the total (6)
        DynamicObjectCollection chosen = new DynamicObjectCollection();
        chosen.add(acct);   // the account as its F7 gives it
        // The detail report takes the account as a collection, and the book type and period type
        // as references rather than plain ids.
        p.getFilter().addFilterItem("account", chosen);
        p.getFilter().addFilterItem("booktype", ref("bd_accountbookstype", BOOKTYPE));
        p.getFilter().addFilterItem("periodtype", ref("bd_periodtype", 5L));
        // The bands under "true" are 1 to 20 and 21 onward; item2 of 0 leaves the upper end open,
        // as the 21- label shows. The "false" list is empty.
        p.getFilter().addFilterItem("agingrange", com.alibaba.fastjson.JSON.parseObject("{\"true\":[{\"item1\":1,\"item2\":20},{\"item1\":21,\"item2\":0}],"
                + "\"false\":[]}", java.util.Map.class));
        rows = ReportHost.run(new kd.fi.gl.report.reci.ReciprocalAgingDetailQueryRpt(), p, null);
        // Jan 20 is 15 days old and Jan 5 is 30 days old, landing in 1-20 and 21- with 20 and 5.
        // The total row sums them to 25.
        assertEquals("4,5,4,5,6|1-20,1-20,21-,21-,null|20,20,5,5,25", col(rows, "rowtype") + "|" + col(rows, "region") + "|" + col(rows, "amountbalfor"));
    }
}
