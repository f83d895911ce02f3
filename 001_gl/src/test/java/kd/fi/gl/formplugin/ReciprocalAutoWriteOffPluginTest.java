/*
 * Drives the auto write-off form plugin through FormHost, against the entity store that Rows fills
 * and a "gl" SQL route. setUp empties both, then seeds an org, a book type, a period, an account
 * book, one account and its ended init state, and maps the form's reciprocal_writeoff operation to
 * ReciprocalWriteOffOp. The first test adds a scheme and two opposite records, then clicks
 * writeoff. It waits on the distributed write-off cache and checks the table rows and the log. The
 * second test has no scheme and checks the tip that names each selected account.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.bos.standin.OperationHost;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.reciprocal.ReciprocalWriteOffOp;
import kd.fi.gl.util.GLUtil;

/** Job 24: the auto write-off screen runs reciprocal_writeoff, which pairs the open debit and credit records of the account. */
class ReciprocalAutoWriteOffPluginTest {
    /**
     * Every raw SQL statement here goes through this route, separately from the entity store, so a
     * row that code may read from either side is written to both.
     */
    private static final DBRoute GL = DBRoute.of("gl");
    /**
     * These ids are shared by setUp, scheme and record, so the book, account, scheme, records and
     * init state all point at the same org, book type, account table, account and period.
     */
    private static final long ORG = 1L, BOOKTYPE = 7L, TABLE = 3L, ACCT = 50L, PERIOD = 2024001L;

    @BeforeEach
    void setUp() {
        // The store and the thread cache are cleared first, so the rows saved below are the only
        // ones of each entity.
        Rows.reset();
        DB.execute(GL, "delete from t_gl_acccurrent");
        DB.execute(GL, "delete from t_gl_reci_init_state");
        OperationHost.clear();
        // clear runs before register so that the click is served only by the operation mapped
        // here: form gl_reci_autowriteoff, operation key reciprocal_writeoff.
        OperationHost.register("gl_reci_autowriteoff", "reciprocal_writeoff", ReciprocalWriteOffOp.class);
        // The form's and the scheme's account fields become multi-base-data, so each holds a
        // collection whose rows carry the account in fbasedataid.
        mul("gl_reci_autowriteoff", "account", "bd_accountview");
        mul("gl_reciprocal_scheme", "account", "bd_accountview");
        // Gives these form fields base-data types, so that a value set by id resolves to the
        // stored object.
        Rows.refs("gl_reci_autowriteoff", "org", "bos_org", "booktype", "bd_accountbookstype", "startperiod", "bd_period", "endperiod", "bd_period");
        Rows.save("bos_org", "id", ORG, "number", "O1", "name", "Org1");
        Rows.save("bd_accountbookstype", "id", BOOKTYPE, "number", "B1");
        Rows.save("bd_period", "id", PERIOD, "number", "202401", "periodtype", 1L);
        // Both the start period and the current period are PERIOD, so the book spans that single
        // period.
        Rows.save("gl_accountbook", "org", ORG, "bookstype", BOOKTYPE, "accounttable", TABLE, "periodtype", 1L, "startperiod", PERIOD,
                "curperiod", PERIOD, "enable", "1");
        // The account is a leaf with accheck on and the end date from GLUtil. The first test
        // expects the form to preselect it on open.
        DynamicObject acct = Rows.save("bd_accountview", "id", ACCT, "masterid", ACCT, "number", "1122", "name", "AR", "accounttable", TABLE,
                "isleaf", true, "accheck", true, "enddate", GLUtil.getEndDate());
        Rows.save("gl_reci_init_state", "org", ORG, "booktype", BOOKTYPE, "account", acct, "isendinit", true);
        // The ended init state also goes into t_gl_reci_init_state: fisendinit '1', with PERIOD as
        // the end-of-init period.
        DB.execute(GL, "insert into t_gl_reci_init_state (fid, forgid, fbooktypeid, faccountid, fendinitperiod, fisendinit) values (1, ?, ?, ?, ?, '1')",
                new Object[] {ORG, BOOKTYPE, ACCT, PERIOD});
    }

    /**
     * Builds and saves an enabled scheme for ORG and TABLE in "balance" write-off mode that covers
     * the one account. Only the first test calls it, so the second runs with no scheme at all.
     */
    private static void scheme(DynamicObject acct) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("gl_reciprocal_scheme");
        for (Object[] v : new Object[][] {{"number", "RS01"}, {"useorg", ORG}, {"accounttable", TABLE}, {"enable", "1"}, {"writeoffmode", "balance"}}) {
            scheme.set((String) v[0], v[1]);
        }
        // Each addNew row of the multi-base collection holds one account in fbasedataid. The
        // collection exists because setUp made "account" a MulBasedataProp.
        scheme.getDynamicObjectCollection("account").addNew().set("fbasedataid", acct);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
    }

    private static void mul(String entity, String field, String baseEntity) {
        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType();
        // setUp runs before each test, so this check adds the property only when the type does not
        // already have one.
        if (!(type.getProperty(field) instanceof MulBasedataProp)) {
            MulBasedataProp p = new MulBasedataProp(field, null);
            p.setBaseEntityId(baseEntity);
            p.getRefBaseProp();
            type.addProperty(p);
        }
    }

    @Test
    void writeOffPairsDebitAndCredit() throws Exception {
        scheme(Rows.ref("bd_accountview", ACCT));
        record(101L, "100");
        record(102L, "-100");
        FormHost<ReciprocalAutoWriteOffPlugin> h = FormHost.of(ReciprocalAutoWriteOffPlugin.class, "gl_reci_autowriteoff");
        // The progress bar and the two count labels are registered before open, so the plugin
        // finds them when it starts.
        h.control("progressbarap", new ProgressBar()).controls(Label.class, "allcount", "haswriteoffcount").open();
        // Opening the form fills the account collection, and its first row is the setUp account.
        assertEquals(ACCT, h.model().getDataEntity().getDynamicObjectCollection("account").get(0).getLong("fbasedataid_id"));
        h.click("writeoff");
        // The task key is the org id followed by the book type id as text: 1 and 7 give "17", so
        // the flag read is "17isSuccess".
        String task = ORG + "" + BOOKTYPE;
        // The write-off finishes asynchronously. At most 250 rounds of 20 ms gives about 5 s, and
        // the loop stops as soon as the key is set.
        for (int i = 0; i < 250 && CacheHelper.getDistributeCache(CacheModule.writeoff).get(task + "isSuccess") == null; i++) {
            Thread.sleep(20);
        }
        ((ProgressBar) h.view().getControl("progressbarap")).tick();
        assertTrue(h.view().getShown().contains("success: 核销成功"), h.view().getShown().toString());
        // fwriteoffpersonid is selected, but only the status and the open balance are kept from
        // each row.
        List<Object[]> back = DB.query(GL, "select fstatus, famountbal, fwriteoffpersonid from t_gl_acccurrent order by fid", rs -> {
            List<Object[]> l = new ArrayList<>();
            while (rs.next()) {
                l.add(new Object[] {rs.getString(1), rs.getBigDecimal(2)});
            }
            return l;
        });
        // Both records end with status "2" and a zero balance: the 100 debit and the -100 credit
        // cancel each other fully.
        for (Object[] r : back) {
            assertEquals("2", r[0]);
            assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) r[1]));
        }
        // One log pairs 101 as buyerentry with 102 as writeoffentry for 100. Its writeofftype is
        // "1", while the manual write-off in ReciprocalWriteOffPluginTest logs "0".
        DynamicObject log = DataStore.all("gl_reciprocal_log").get(0);
        assertEquals(1, DataStore.all("gl_reciprocal_log").size());
        assertEquals(101L, log.getLong("buyerentry"));
        assertEquals(102L, log.getLong("writeoffentry"));
        assertEquals(0, new BigDecimal("100").compareTo(log.getBigDecimal("amount")));
        assertEquals("1", log.getString("writeofftype"));
    }

    @Test
    void withoutSchemeTheTipNamesTheSelectedAccountsOnly() {
        // Account 51 has no scheme and no init state.
        Rows.save("bd_accountview", "id", 51L, "masterid", 51L, "number", "2202", "name", "AP", "accounttable", TABLE);
        FormHost<ReciprocalAutoWriteOffPlugin> h = FormHost.of(ReciprocalAutoWriteOffPlugin.class, "gl_reci_autowriteoff");
        h.control("progressbarap", new ProgressBar()).open();
        // The first click runs with the account the form picked on open, so its tip names AR.
        h.click("writeoff");
        // Setting the field replaces the selection with 51 alone, so the second tip names only AP.
        h.model().setValue("account", new Object[] {51L});
        h.click("writeoff");
        assertEquals("[tip: AR科目，在当前核算组织不存在核销方案。, tip: AP科目，在当前核算组织不存在核销方案。]", h.view().getShown().toString());
    }

    /** An open record of the account, in the store and in its table. */
    private static void record(long id, String amount) {
        // Records are saved open: the balance equals the amount, with status "0". bizdate new
        // Date(id) gives each record its own date, 101 ms and 102 ms after the epoch. The same
        // amounts go into t_gl_acccurrent.
        BigDecimal a = new BigDecimal(amount);
        Rows.save("gl_acccurrent", "id", id, "masterid", id, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", ACCT,
                "assgrp", 0L, "currency", 5L, "localcurrency", 5L, "period", PERIOD, "bizdate", new Date(id), "amountfor", a, "amount", a,
                "amountbalfor", a, "amountbal", a, "status", "0", "uneffectivedate", BalanceTransferUtils.getEndDate());
        DB.execute(GL, "insert into t_gl_acccurrent (fid, fmasterid, famount, famountfor, famountbal, famountbalfor, fstatus) values (?, ?, ?, ?, ?, ?, '0')",
                new Object[] {id, id, a, a, a, a});
    }
}
