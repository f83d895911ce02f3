/*
 * Runs base- and preset-data upgrade services, one per test, and checks what each leaves in the
 * saved-object store, in the ai tables and in its returned result. clean empties both the store
 * and the ai rule tables before each test. The helpers save and stored write and read objects,
 * count reads table sizes on the ai route, and run calls a service's before-SQL hook with fixed
 * arguments.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 59: upgrades of base and preset data (cash-flow items, preset accounts, check items, other apps' rules). */
class Job59BaseDataUpgradeTest {

    @BeforeEach
    void clean() {
        DataStore.reset();
        UpgradeTables.clear("t_ai_recdatarule", "t_ai_recdataruleentry", "t_ai_recdatarule_l", "t_ai_recdatarule_assist",
                "t_ai_amounttype", "t_ai_amounttypeentry", "t_ai_amounttypeentry_l", "t_ai_rec_common_filter",
                "t_ai_rec_common_filter_l", "t_ai_rec_common_entry", "t_ai_acctfieldmapentry");
    }

    /**
     * Every test calls beforeExecuteSqlWithResult with the same arguments; only the service
     * differs.
     */
    private static UpgradeResult run(IUpgradeService s) {
        return s.beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
    }

    /**
     * nameValues alternates field name and value. An odd count fails with an index error, and a
     * name that is not a String fails the cast.
     */
    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Reads the stored copy by primary key rather than the local object, so the value seen is the
     * one the service wrote.
     */
    private static String stored(String entity, DynamicObject o, String field) {
        return DataStore.get(entity, o.getPkValue()).getString(field);
    }

    @Test
    void cashflowItemLongNumbersFollowTheirParents() {
        // root is the only item at level 1.
        DynamicObject root = save("gl_cashflowitem", "number", "01", "longnumber", "01", "level", 1);
        DynamicObject grandChild = save("gl_cashflowitem", "number", "03", "longnumber", "01.02.03", "level", 3);
        // The child's "x" is not a valid long number; the assertion expects it to be rebuilt as
        // "01@02".
        DynamicObject child = save("gl_cashflowitem", "number", "02", "longnumber", "x", "level", 2, "parent", root);
        DynamicObject orphan = save("gl_cashflowitem", "number", "09", "longnumber", "09", "level", 2);
        // grandChild was saved before child existed, so its parent is set afterwards, on the
        // stored copies.
        DataStore.get("gl_cashflowitem", grandChild.getPkValue()).set("parent", DataStore.get("gl_cashflowitem", child.getPkValue()));
        assertTrue(run(new CashFlowItemLNumUpgradeService()).isSuccess());
        assertEquals("01@02", stored("gl_cashflowitem", child, "longnumber"));
        // grandChild is stored before child, so "01@02@03" rather than "x@03" shows the service
        // rebuilds along the parent chain, with '@' as the separator.
        assertEquals("01@02@03", stored("gl_cashflowitem", grandChild, "longnumber"));
        // The orphan has no parent, so its long number is left as it was.
        assertEquals("09", stored("gl_cashflowitem", orphan, "longnumber"));
    }

    @Test
    void presetAccountLongNumbersOfDottedTablesAreRejoined() {
        DynamicObject dotted = save("bd_accounttable", "seperator", ".");
        DynamicObject other = save("bd_accounttable", "seperator", "_");
        // For level 3, the expected value is the dotted prefixes joined by '_': "1001", then
        // "1001.01", then "1001.01.02".
        DynamicObject deep = save("bd_accountview", "accounttable", dotted, "level", 3, "longnumber", "1001.01.02");
        // A level-1 item keeps its long number unchanged.
        DynamicObject top = save("bd_accountview", "accounttable", dotted, "level", 1, "longnumber", "1001.5");
        // Already in the joined form, so it stays as it is.
        DynamicObject done = save("bd_accountview", "accounttable", dotted, "level", 2, "longnumber", "1001_1001.01");
        // Belongs to the table with separator '_', so it is left alone.
        DynamicObject foreign = save("bd_accountview", "accounttable", other, "level", 2, "longnumber", "2001.01");
        assertTrue(run(new PresetAcctUpgradeService()).isSuccess());
        assertEquals("1001_1001.01_1001.01.02", stored("bd_accountview", deep, "longnumber"));
        assertEquals("1001.5", stored("bd_accountview", top, "longnumber"));
        assertEquals("1001_1001.01", stored("bd_accountview", done, "longnumber"));
        assertEquals("2001.01", stored("bd_accountview", foreign, "longnumber"));
    }

    @Test
    void presetCashflowItemEntriesComeFromDebitAndCreditAccountsUnlessFilled() {
        DynamicObject a1 = save("bd_accountview", "number", "1001"), a2 = save("bd_accountview", "number", "2001");
        DynamicObject empty = BusinessDataServiceHelper.newDynamicObject("gl_presetcashflowitem");
        // empty has one debit account, one credit account and no entries.
        empty.getDynamicObjectCollection("debitacct").addNew().set("fbasedataid", a1);
        empty.getDynamicObjectCollection("creditacct").addNew().set("fbasedataid", a2);
        DynamicObject filled = BusinessDataServiceHelper.newDynamicObject("gl_presetcashflowitem");
        filled.getDynamicObjectCollection("debitacct").addNew().set("fbasedataid", a1);
        // filled already has an entry, so nothing is added to it.
        filled.getDynamicObjectCollection("entryentity").addNew().set("dc", "-1");
        SaveServiceHelper.save(new DynamicObject[] {empty, filled});
        assertTrue(run(new PresetCashFlowItemUpgradeService()).isSuccess());
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : DataStore.get("gl_presetcashflowitem", empty.getPkValue()).getDynamicObjectCollection("entryentity")) {
            rows.add(r.getString("dc"));
        }
        // The debit account becomes an entry with dc "1", followed by the credit account with dc
        // "-1".
        assertEquals(Arrays.asList("1", "-1"), rows);
        assertEquals(1, DataStore.get("gl_presetcashflowitem", filled.getPkValue()).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void onlyRootOrgCheckItemsWithStrategySixBecomeFive() {
        // Only this item is in root org 100000; the other is in org 2 and keeps strategy 6.
        save("fcm_checkitem", "id", 975298070814191616L, "ctrlstrategy", "6", "org", 100000L);
        save("fcm_checkitem", "id", 975297141264357376L, "ctrlstrategy", "6", "org", 2L);
        UpgradeResult result = run(new CheckItemUpgradeService());
        assertTrue(result.isSuccess());
        // The log lists only the primary key that was updated.
        assertEquals("finish updating, update pks=[975298070814191616]", result.getLog());
        assertEquals("5", DataStore.get("fcm_checkitem", 975298070814191616L).getString("ctrlstrategy"));
        assertEquals("6", DataStore.get("fcm_checkitem", 975297141264357376L).getString("ctrlstrategy"));
    }

    @Test
    void baseDataInitSkipsAnOldTenantAndReportsTheMissingPresetFiles() {
        // With none of the ten asstacttype records saved, the service logs the skip message and
        // still reports success.
        UpgradeResult result = run(new GLBaseDataInitService());
        assertTrue(result.isSuccess());
        assertEquals("is not new user, skip init", result.getLog());
        for (long id : new long[] {251805847271815168L, 1318155972065102848L, 1318156698132679680L, 1318157205878344704L,
                1318157720443948032L, 1318158015420959744L, 1318158300910454784L, 1318162825901770752L, 1318158552140875776L,
                1318156985559944192L}) {
            // Saving all ten records with these fixed ids makes the next run take the init path.
            save("bd_asstacttype", "id", id);
        }
        result = run(new GLBaseDataInitService()); // a new tenant: the preset SQL files are not in this build
        assertFalse(result.isSuccess());
        // That path fails with a NullPointerException, which appears in the error info.
        assertTrue(result.getErrorInfo().contains("NullPointerException"), result.getErrorInfo());
    }

    @Test
    void depreciationSplitEntryIsAddedOnceToFixedAssetRules() {
        DBRoute ai = DBRoute.of("ai");
        // Rules 1 and 2 share the same fbizapp value; rule 3 has a different one and must get no
        // entry.
        DB.execute(ai, "insert into t_ai_recdatarule (fid, fbizapp) values (1, '83bfebc800001aac'), (2, '83bfebc800001aac'), (3, 'other')");
        // Rule 2 already has the fa_depre_sum split entry, so it must not get a second one.
        DB.execute(ai, "insert into t_ai_recdataruleentry (fentryid, fid, fbizobj, famountexp_tag) values (20, 2, 'fa_depre_sum', 'splitamount')");
        UpgradeResult result = run(new FaDepreSplitDetailUpgradeService());
        assertTrue(result.isSuccess(), result.getErrorInfo());
        // Rule 1 gains one entry with seq 13; rule 2 keeps only its seeded row.
        assertEquals(Arrays.asList("1:13:splitamount", "2:0:splitamount"),
                UpgradeTables.rows("select fid, fseq, famountexp_tag from t_ai_recdataruleentry order by fid"));
    }

    private static int count(String tableAndWhere) {
        // The argument is appended after "from", so it may carry a where clause. The result is 0
        // when the query returns no row.
        return DB.query(DBRoute.of("ai"), "select count(*) from " + tableAndWhere, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void costPresetRulesAreInsertedUnlessTheRootOrgHasOne() {
        // A rule already saved for root org 100000 with this bizapp makes the service insert
        // nothing.
        save("ai_recdatarule", "bizapp", "/KIUHEXROK3D", "org", 100000L);
        assertTrue(run(new CalPreinsdataInsertService()).isSuccess());
        assertEquals(0, count("t_ai_amounttype") + count("t_ai_rec_common_filter") + count("t_ai_recdatarule"));
        // The tables are not cleared here; the first run inserted nothing, so the counts below
        // come from the second run only.
        DataStore.reset();
        assertTrue(run(new CalPreinsdataInsertService()).isSuccess());
        // Expected counts: one amount type, four entries and eight _l rows.
        assertEquals(Arrays.asList(1, 4, 8), Arrays.asList(count("t_ai_amounttype"), count("t_ai_amounttypeentry"), count("t_ai_amounttypeentry_l")));
        assertEquals(4, count("t_ai_rec_common_filter"));
        assertTrue(count("t_ai_recdatarule") > 0 && count("t_ai_recdataruleentry") > 0);
        // Every inserted rule belongs to org 100000 and carries the bizapp checked in the first
        // run.
        assertEquals(0, count("t_ai_recdatarule where forgid <> 100000 or fbizapp <> '/KIUHEXROK3D'"));
    }
}
