/*
 * Tests the export and import round trip of AccTypeMultilingual and AccMultilingual. Each test
 * empties the gl tables, fills them with SQL, saves the matching basedata rows, exports a POI
 * workbook, and checks the header and the first data row. It then edits one en_US cell, writes the
 * workbook to bytes, imports it, and reads the _l table back. The column positions asserted here
 * are the layout the import reads the edited file by.
 */
package kd.fi.gl.formplugin.multilingual.type;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.gl.formplugin.Rows;

/** Job 53: account-type and account names are exported per language and an edited file imports them back. */
class AccTypeMultilingualTest {
    @Test
    void exportThenImportAccountTypeNames() throws IOException {
        Rows.reset();
        DBRoute gl = DBRoute.of("gl");
        // Whole tables are emptied, not single ids, so every exported row comes from the inserts
        // below and row 1 is the only data row.
        for (String t : new String[] {"t_bd_accounttype", "t_bd_accounttype_l", "t_bd_accounttable"}) {
            DB.execute(gl, "delete from " + t);
        }
        DB.execute(gl, "insert into t_bd_accounttable (fid, fname) values (3, '新会计准则')");
        DB.execute(gl, "insert into t_bd_accounttype (fid, fnumber, fname, faccounttableid, fcreatorid) values (11, '1', '资产', 3, 1)");
        // Type 11 gets one name row per locale; the export spreads them into a name and full-name
        // column pair for each locale.
        DB.execute(gl, "insert into t_bd_accounttype_l (fpkid, fid, flocaleid, fname, ffullname) values ('a', 11, 'zh_CN', '资产', '资产类')");
        DB.execute(gl, "insert into t_bd_accounttype_l (fpkid, fid, flocaleid, fname, ffullname) values ('b', 11, 'en_US', 'Asset', 'Assets')");
        Rows.save("bos_org", "id", 1L, "name", "总部");
        Rows.save("bd_accounttype", "id", 11L, "number", "1", "accounttableid", 3L);

        AccTypeMultilingual plugin = new AccTypeMultilingual();
        // Passing null to exportData is enough here.
        Workbook wb = plugin.exportData(null);
        Row head = wb.getSheetAt(0).getRow(0);
        Row row = wb.getSheetAt(0).getRow(1);
        // Headers pair a column title with a locale after an ampersand; column 7 holds the en_US
        // name.
        assertEquals("科目类型名称&en_US", head.getCell(7).getStringCellValue());
        // Type layout: table id, table name, type number, type name and org name, then the zh_CN
        // name and full name, then the en_US name and full name.
        assertEquals(Arrays.asList("3", "新会计准则", "1", "资产", "总部", "资产", "资产类", "Asset", "Assets"),
                Arrays.asList(text(row, 0), text(row, 1), text(row, 2), text(row, 3), text(row, 4), text(row, 5), text(row, 6), text(row, 7), text(row, 8)));

        row.getCell(7).setCellValue("Assets item");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        // importData reports 1 here, for the single type row in the file.
        assertEquals(1, plugin.importData(new ByteArrayInputStream(out.toByteArray())));
        assertEquals("Assets item", DB.query(gl, "select fname from t_bd_accounttype_l where fid = 11 and flocaleid = 'en_US'",
                rs -> rs.next() ? rs.getString(1) : null));
        // The count stays at 2, so the import rewrites the existing en_US row rather than adding a
        // third locale row.
        assertEquals(Integer.valueOf(2), DB.query(gl, "select count(*) from t_bd_accounttype_l where fid = 11", rs -> rs.next() ? rs.getInt(1) : 0));
    }

    @Test
    void exportThenImportAccountNames() throws IOException {
        Rows.reset();
        DBRoute gl = DBRoute.of("gl");
        for (String t : new String[] {"t_bd_account", "t_bd_account_u", "t_bd_account_l", "t_bd_accounttable"}) {
            DB.execute(gl, "delete from " + t);
        }
        DB.execute(gl, "insert into t_bd_accounttable (fid, fname) values (?, ?)", new Object[] {3L, "新会计准则"});
        DB.execute(gl, "insert into t_bd_account (fid, fmasterid, fnumber, faccounttableid, fcreateorgid) values (?, ?, ?, ?, ?)",
                new Object[] {50L, 50L, "1001", 3L, 1L});
        // Account 50 is used by two orgs; the row count check below shows these use rows do not
        // multiply the exported rows.
        for (long useOrg : new long[] {1, 2}) DB.execute(gl, "insert into t_bd_account_u (fdataid, fuseorgid) values (?, ?)", new Object[] {50L, useOrg});
        for (Object[] l : new Object[][] {{"a", 50L, "zh_CN", "库存现金", "库存现金"}, {"b", 50L, "en_US", "Cash", "Cash"}})
            DB.execute(gl, "insert into t_bd_account_l (fpkid, fid, flocaleid, fname, ffullname) values (?, ?, ?, ?, ?)", l);
        Rows.save("bos_org", "id", 1L, "name", "总部");
        Rows.save("bd_accountview", "id", 50L, "masterid", 50L, "number", "1001");

        AccMultilingual plugin = new AccMultilingual();
        Workbook wb = plugin.exportData(null);
        Row head = wb.getSheetAt(0).getRow(0);
        assertEquals("科目名称&en_US", head.getCell(6).getStringCellValue());
        // getLastRowNum is zero-based: a last index of 1 plus 1 gives two rows, the header and a
        // single account.
        assertEquals(2, wb.getSheetAt(0).getLastRowNum() + 1);   // one row per account, whatever its use orgs
        Row row = wb.getSheetAt(0).getRow(1);
        // Account layout differs from the type layout: id, number, table name and org name come
        // first, so the en_US name sits in column 6.
        assertEquals(Arrays.asList("50", "1001", "新会计准则", "总部", "库存现金", "库存现金", "Cash", "Cash"),
                Arrays.asList(text(row, 0), text(row, 1), text(row, 2), text(row, 3), text(row, 4), text(row, 5), text(row, 6), text(row, 7)));

        row.getCell(6).setCellValue("Cash on hand");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        plugin.importData(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Cash on hand", DB.query(gl, "select fname from t_bd_account_l where fid = ? and flocaleid = ?",
                new Object[] {50L, "en_US"}, rs -> rs.next() ? rs.getString(1) : null));
        // As with types, the import updates the en_US row in place and leaves two locale rows.
        assertEquals(Integer.valueOf(2), DB.query(gl, "select count(*) from t_bd_account_l where fid = ?", new Object[] {50L}, rs -> rs.next() ? rs.getInt(1) : 0));
    }

    /**
     * getStringCellValue fails on numeric cells, so this helper relies on every exported cell read
     * here, ids included, being text.
     */
    private static String text(Row row, int col) {
        return row.getCell(col).getStringCellValue();
    }
}
