/*
 * Runs four general-ledger upgrade services and checks the SQL rows or saved objects each leaves
 * behind. Every test starts from the empty state that clean sets up. It seeds its input either
 * with raw inserts on the gl route or through SaveServiceHelper, then calls one service's before-
 * or after-SQL hook with fixed arguments. It asserts success and compares the output, as
 * colon-joined values, with an expected list. The helpers saved and expression build the stored
 * objects that the copy and repair tests reference.
 */
package kd.fi.gl.upgradeservice;

import static kd.fi.gl.upgradeservice.UpgradeTables.clear;
import static kd.fi.gl.upgradeservice.UpgradeTables.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 58: upgrades of balance-sheet and income-statement formats and their expressions. */
class Job58StatementFormatUpgradeTest {
    /**
     * Route for the raw seed inserts; UpgradeTables.clear and rows go through the fi route
     * instead.
     */
    private static final DBRoute GL = DBRoute.of("gl");

    @BeforeEach
    void clean() {
        // Empties the store that DataStore.all reads, so objects saved by an earlier test cannot
        // appear in the expected lists.
        DataStore.reset();
        // Deletes every table these tests insert into or read from, so each run's counts and
        // orderings depend only on its own seed rows.
        clear("t_gl_balancesheet", "t_gl_balancesheetentry", "t_gl_managerptitem", "t_gl_balancesheetexp",
                "t_gl_balancesheetexpentry", "t_gl_balancesheetassentry", "t_gl_balancesheeteqentry", "t_gl_balancesheetexpmain",
                "t_gl_incomeedit", "t_gl_incomeedit_pro", "t_gl_incomeexp", "t_gl_incomeexp_rule");
    }

    @Test
    void totalRowsGetThePresetExpressionsInBothColumnsOfTheirSide() {
        DB.execute(GL, "insert into t_gl_managerptitem (fid, fistotalrow) values (100039, '1'), (100121, '1'), (500, '0')");
        DB.execute(GL, "insert into t_gl_balancesheet (fid, faccountorgid, faccounttableid) values (1, 10, 20)");
        // row 5: total asset, equity item unknown (the left join's side is missing); row 6: no total
        DB.execute(GL, "insert into t_gl_balancesheetentry (fentryid, fid, findex, fassetid, fequityid) values (1, 1, 5, 100039, 999), (2, 1, 6, 500, 500)");
        // A column-1 expression for row 5 already exists, yet the expected list holds exactly one
        // column-1 row, so the upgrade must not add a duplicate beside it.
        DB.execute(GL, "insert into t_gl_balancesheetexp (fid, forgid, faccounttableid, forwid, fcolumnkey) values (77, 10, 20, 5, '1')");
        DB.execute(GL, "insert into t_gl_incomeedit (fid, faccountorgid, faccounttableid, ftype) values (1, 10, 20, 'income')");
        DB.execute(GL, "insert into t_gl_incomeedit_pro (fentryid, fid, findex, fprojectid) values (1, 1, 8, 100121)");
        // The four string arguments are fixed values, passed the same way in every test.
        UpgradeResult result = new ManagementItemUpgradeService().beforeExecuteSqlWithResult("1", "1", "gl", "x.sql");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        // Each row reads forgid:faccounttableid:forwid:fistotalrow:fcolumnkey; "10:20:5:1:2" is
        // org 10, table 20, row 5, total flag 1, column 2.
        assertEquals(Arrays.asList("10:20:5:1:1", "10:20:5:1:2"), rows("select forgid, faccounttableid, forwid, fistotalrow, fcolumnkey"
                + " from t_gl_balancesheetexp order by fcolumnkey"));
        // Within each column, entries are ordered by fseq: 100013 comes before 100030, and both
        // have sign '+'.
        assertEquals(Arrays.asList("1:100013:+", "1:100030:+", "2:100013:+", "2:100030:+"), rows("select h.fcolumnkey, e.frptitemid,"
                + " e.fsign from t_gl_balancesheetexpentry e join t_gl_balancesheetexp h on h.fid = e.fid order by h.fcolumnkey, e.fseq"));
        // The income total row, matched by its index 8, gets an income-type expression in both
        // columns, adding 100119 and subtracting 100120.
        assertEquals(Arrays.asList("1:100119:+", "1:100120:-", "2:100119:+", "2:100120:-"), rows("select h.fcolumnkey, e.frptitemid,"
                + " e.fsign from t_gl_incomeexp_rule e join t_gl_incomeexp h on h.fid = e.fid where h.ftype = 'income' and h.forwid = 8"
                + " order by h.fcolumnkey, e.fseq"));
    }

    /**
     * Saves a new object that carries only its id and returns that same instance, so callers can
     * use it as a reference value such as rptitem, bookstype or accounttable.
     */
    private static DynamicObject saved(String entity, long id) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Builds and saves a column-1 balance-sheet expression for org 10 and table 20, with one
     * entry: item 100013, sign '+', fetch rule '0'. Only the book type and row id vary between
     * callers.
     */
    private static void expression(long bookType, String rowId) {
        DynamicObject exp = BusinessDataServiceHelper.newDynamicObject("gl_balancesheetexpression");
        exp.set("org", 10L);
        exp.set("booktype", bookType);
        exp.set("accounttable", 20L);
        exp.set("balrowid", rowId);
        exp.set("columnkey", "1");
        DynamicObject row = exp.getDynamicObjectCollection("entryentity").addNew();
        row.set("rptitem", saved("gl_managerptitem", 100013L));
        row.set("sign", "+");
        row.set("fetchrule", "0");
        SaveServiceHelper.save(new DynamicObject[] {exp});
    }

    @Test
    void booksWithoutExpressionsGetCopiesOfTheTemplate() {
        // Book type 0 holds the template expression for row r1.
        expression(0L, "r1");
        expression(6L, "own"); // book type 6 has its own already
        DynamicObject table = saved("bd_accounttable", 20L);
        // Both books share org 10 and table 20; type 5 has no expression of its own, while type 6
        // already has row "own".
        for (long bookType : new long[] {5L, 6L}) {
            DynamicObject book = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
            book.set("org", 10L);
            book.set("bookstype", saved("bd_accountbookstype", bookType));
            book.set("accounttable", table);
            SaveServiceHelper.save(new DynamicObject[] {book});
        }
        UpgradeResult result = new BalancesheetRepairUpgradeService().afterExecuteSqlWithResult("1", "1", "gl", "x.sql");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        List<String> got = new ArrayList<>();
        for (DynamicObject e : DataStore.all("gl_balancesheetexpression")) {
            // Only the first entry row of each expression is compared.
            DynamicObject row = e.getDynamicObjectCollection("entryentity").get(0);
            got.add(e.getLong("booktype") + ":" + e.getLong("accounttable") + ":" + e.getString("balrowid") + ":"
                    + row.get("rptitem.id") + ":" + row.get("sign"));
        }
        // The two saved expressions come first, unchanged. The one addition is a copy of r1 for
        // book type 5; type 6 gets no copy because it already had an expression.
        assertEquals(Arrays.asList("0:20:r1:100013:+", "6:20:own:100013:+", "5:20:r1:100013:+"), got);
    }

    @Test
    void theMainBooksBalanceSheetFormatAndExpressionsAreCopiedToTheOrgsOtherBooks() {
        DynamicObject table = saved("bd_accounttable", 20L);
        for (long bookType : new long[] {1L, 2L}) {
            // saved stores the type with its id only, so accounttype is set afterwards and the
            // type is saved a second time.
            DynamicObject type = saved("bd_accountbookstype", bookType);
            // Book type 1 gets accounttype "1", and only that book has a sheet and an expression
            // below; book type 2 has neither.
            type.set("accounttype", bookType == 1L ? "1" : "2");
            SaveServiceHelper.save(new DynamicObject[] {type});
            DynamicObject book = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
            book.set("org", 10L);
            book.set("bookstype", type);
            book.set("accounttable", table);
            SaveServiceHelper.save(new DynamicObject[] {book});
        }
        DynamicObject sheet = BusinessDataServiceHelper.newDynamicObject("gl_balancesheetedit");
        sheet.set("org", 10L);
        sheet.set("booktype", 1L);
        sheet.set("accounttable", 20L);
        DynamicObject row = sheet.getDynamicObjectCollection("entryentity").addNew();
        row.set("balrowid", 3);
        row.set("assetrow", 3);
        // assetbegin "b" is the value that must show up in the copied sheet.
        row.set("assetbegin", "b");
        SaveServiceHelper.save(new DynamicObject[] {sheet});
        expression(1L, "r1");
        UpgradeResult result = new BalancesheetUpgradeService().afterExecuteSqlWithResult("1", "1", "gl", "x.sql");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        List<String> got = new ArrayList<>();
        for (DynamicObject e : DataStore.all("gl_balancesheetedit")) {
            got.add(e.getLong("booktype") + ":" + e.getLong("org") + ":" + e.getDynamicObjectCollection("entryentity").get(0).getString("assetbegin"));
        }
        // A second sheet exists for book type 2 in the same org 10, and its first row carries the
        // copied "b".
        assertEquals(Arrays.asList("1:10:b", "2:10:b"), got);
        got.clear();
        for (DynamicObject e : DataStore.all("gl_balancesheetexpression")) {
            got.add(e.getLong("booktype") + ":" + e.getString("balrowid") + ":" + e.getDynamicObjectCollection("entryentity").get(0).get("rptitem.id"));
        }
        // The r1 expression pointing at item 100013 is copied from book type 1 to book type 2.
        assertEquals(Arrays.asList("1:r1:100013", "2:r1:100013"), got);
    }

    @Test
    void balanceSheetRowsSplitIntoAssetAndEquityRowsOnceAndTagTheirExpressions() {
        // Balance entry 100 at seq 3 holds asset item 500 and equity item 600.
        DB.execute(GL, "insert into t_gl_balancesheet (fid, faccountorgid, fbooktypeid, faccounttableid) values (1, 10, 0, 20)");
        DB.execute(GL, "insert into t_gl_balancesheetentry (fentryid, fid, fseq, fassetid, fequityid) values (100, 1, 3, 500, 600)");
        // Headers 1 to 4 point at row 3 in columns 1 to 4; header 5 points at row 4, which has no
        // entry.
        DB.execute(GL, "insert into t_gl_balancesheetexpmain (fid, forgid, faccounttableid, fbooktypeid, forwid, fcolumnkey) values"
                + " (1, 10, 20, 0, 3, '1'), (2, 10, 20, 0, 3, '2'), (3, 10, 20, 0, 3, '3'), (4, 10, 20, 0, 3, '4'), (5, 10, 20, 0, 4, '1')");
        DB.execute(GL, "insert into t_gl_incomeedit (fid, faccountorgid, fbooktypeid, faccounttableid, ftype) values (1, 10, 0, 20, 'income')");
        // The income row has index 2 and seq 5; the income expression below refers to it by forwid
        // 2, its index.
        DB.execute(GL, "insert into t_gl_incomeedit_pro (fentryid, fid, findex, fseq) values (7, 1, 2, 5)");
        DB.execute(GL, "insert into t_gl_incomeexp (fid, forgid, faccounttableid, fbooktypeid, forwid, ftype) values (1, 10, 20, 0, 2, 'income')");
        assertTrue(new GLBlancesheetUpgradeService().beforeExecuteSqlWithResult("1", "1", "gl", "x.sql").isSuccess());
        // the income row is tagged and its expression moves from the row index to the row's seq
        String tag = rows("select frowid from t_gl_incomeedit_pro").get(0);
        // forwid has moved from 2 to 5, the row's seq, and frowtag now holds the row's id.
        assertEquals(Arrays.asList(tag + ":5"), rows("select frowtag, forwid from t_gl_incomeexp"));
        // Running the service a second time must still leave a single asset row and a single
        // equity row, as the size checks below require.
        assertTrue(new GLBlancesheetUpgradeService().beforeExecuteSqlWithResult("1", "1", "gl", "x.sql").isSuccess());
        List<String> asset = rows("select frowid from t_gl_balancesheetassentry where fid = 1 and fseq = 3 and fassetid = 500");
        List<String> equity = rows("select frowid from t_gl_balancesheeteqentry where fid = 1 and fseq = 3 and fequityid = 600");
        assertEquals(1, asset.size());
        assertEquals(1, equity.size());
        // Columns 1 and 2 are tagged with the asset row's id and columns 3 and 4 with the equity
        // row's. Row 4 has no balance entry, so its tag stays null, which rows prints as the text
        // "null".
        assertEquals(Arrays.asList(asset.get(0), asset.get(0), equity.get(0), equity.get(0), "null"),
                rows("select frowtag from t_gl_balancesheetexpmain order by fid"));
    }
}
