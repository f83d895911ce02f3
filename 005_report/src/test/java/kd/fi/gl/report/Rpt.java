package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data for the report plug-ins: rows put into the stand-in's store, and reading result rows. */
public final class Rpt {
    private Rpt() {
    }

    /** A new object of the entity with these (field, value) pairs, not saved. */
    public static DynamicObject obj(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = obj(entity, fieldsAndValues);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Period ids as the host codes them: type 5, year, number. */
    public static final long P1 = 520240001L, P2 = 520240002L, P3 = 520240003L, P0 = 520230012L, MAX = 99999999999L;
    public static final long ORG = 1L, BOOKTYPE = 2L, TABLE = 3L, CNY = 9L, USD = 7L;

    /**
     * A book of org 1, book type 2, account table 3, base currency 9, periods P0 (Dec 2023) to P3 (Mar 2024); accounts
     * 1001 cash (id 11, debit), 1122 receivable (id 10, debit) with its leaf 112201 (id 13, assist), 2202 payable (id 12, credit).
     */
    public static void book() {
        save("gl_accountbook", "org", ORG, "bookstype", BOOKTYPE, "accounttable", TABLE, "basecurrency", CNY, "periodtype", 5L,
                "startperiod", P1, "curperiod", P3, "accountingsys", 4L, "isbizunit", true);
        save("bd_accounttable", "id", TABLE, "number", "T1", "name", "T1");
        period(P0, 2023, 12);
        period(P1, 2024, 1);
        period(P2, 2024, 2);
        period(P3, 2024, 3);
        account(11L, "1001", "Cash", 1, true, 0L, "1");
        account(10L, "1122", "Receivable", 1, false, 0L, "1");
        account(13L, "112201", "Customer", 2, true, 10L, "1");
        account(12L, "2202", "Payable", 1, true, 0L, "-1");
    }

    /**
     * The customer dimension (flex field f0001) on account 112201 (t_bd_account rows for the account's assist
     * items), customers 601 Alpha and 602 Beta, assist groups 501 (Alpha) and 502 (Beta).
     */
    public static void customers() {
        kd.bos.db.DBRoute gl = kd.bos.db.DBRoute.of("gl");
        kd.bos.db.DB.execute(gl, "delete from t_bd_account where fid = 13");
        kd.bos.db.DB.execute(gl, "delete from t_bd_accountasstactitem where fentryid = 131");
        kd.bos.db.DB.execute(gl, "insert into t_bd_account (fid, fmasterid, fnumber, faccounttableid, fctrlstrategy, fstatus, fstartdate, fenddate)"
                + " values (13, 13, '112201', 3, '5', 'C', '1970-01-01', '2100-01-01')");
        kd.bos.db.DB.execute(gl, "insert into t_bd_accountasstactitem (fentryid, fid, fasstactitemid) values (131, 13, 401)");
        save("bd_asstacttype", "id", 401L, "number", "customer", "name", "Customer", "flexfield", "f0001", "valuesource", "bd_customer", "valuetype", "1");
        save("bd_customer", "id", 601L, "masterid", 601L, "number", "C1", "name", "Alpha");
        save("bd_customer", "id", 602L, "masterid", 602L, "number", "C2", "name", "Beta");
        save("gl_assist_bd", "hg", 501L, "asstype", "f0001", "assval", 601L);
        save("gl_assist_bd", "hg", 502L, "asstype", "f0001", "assval", 602L);
    }

    public static void period(long id, int year, int number) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, number - 1, 1);
        java.util.Date begin = c.getTime();
        c.add(java.util.Calendar.MONTH, 1);
        c.add(java.util.Calendar.DATE, -1);
        save("bd_period", "id", id, "number", year + "-" + number, "name", year + "-" + number, "periodtype", 5L, "periodyear", year,
                "periodnumber", number, "begindate", begin, "enddate", c.getTime(), "isadjustperiod", false);
    }

    public static DynamicObject account(long id, String number, String name, int level, boolean leaf, long parent, String dc) {
        return save("bd_accountview", "id", id, "masterid", id, "number", number, "longnumber", parent == 10L ? "1122_" + number : number, "name", name, "fullname", name, "level", level,
                "isleaf", leaf, "parent", parent, "dc", dc, "accounttable", TABLE, "createorg", ORG, "isassist", id == 13L, "enable", true,
                "startdate", new java.util.Date(0L), "enddate", new java.util.Date(4102444800000L));
    }

    /**
     * A balance row of the book: account, currency, assist group, from period to endperiod (exclusive), with begin,
     * debit, credit, year debit/credit and end amounts in local and original currency alike.
     */
    public static DynamicObject balance(long account, long currency, long assgrp, long period, long endperiod, int begin, int debit, int credit,
            int yearDebit, int yearCredit) {
        BigDecimal b = BigDecimal.valueOf(begin), d = BigDecimal.valueOf(debit), c = BigDecimal.valueOf(credit);
        BigDecimal yd = BigDecimal.valueOf(yearDebit), yc = BigDecimal.valueOf(yearCredit);
        return balanceOf(BOOKTYPE, account, currency, assgrp, period, endperiod, b, d, c, yd, yc);
    }

    /** A balance row of another book type of the org (end = begin + debit - credit). */
    public static DynamicObject balanceOf(long bookType, long account, long currency, long assgrp, long period, long endperiod, BigDecimal b,
            BigDecimal d, BigDecimal c, BigDecimal yd, BigDecimal yc) {
        BigDecimal e = b.add(d).subtract(c);
        return save("gl_balance", "org", ORG, "booktype", bookType, "accounttable", TABLE, "account", account, "currency", currency,
                "assgrp", assgrp, "measureunit", 0L, "period", period, "endperiod", endperiod, "beginlocal", b, "beginfor", b,
                "debitlocal", d, "debitfor", d, "creditlocal", c, "creditfor", c, "yeardebitlocal", yd, "yeardebitfor", yd,
                "yearcreditlocal", yc, "yearcreditfor", yc, "endlocal", e, "endfor", e, "beginqty", BigDecimal.ZERO, "debitqty", BigDecimal.ZERO,
                "creditqty", BigDecimal.ZERO, "yeardebitqty", BigDecimal.ZERO, "yearcreditqty", BigDecimal.ZERO, "endqty", BigDecimal.ZERO,
                "count", d.signum() != 0 || c.signum() != 0 ? 1 : 0);
    }

    /** A voucher (header pairs) with entry rows (each a field/value array), saved. */
    public static DynamicObject voucher(Object[] head, Object[]... entries) {
        DynamicObject v = obj("gl_voucher", head);
        DynamicObjectCollection rows = v.getDynamicObjectCollection("entries");
        for (Object[] e : entries) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < e.length; i += 2) {
                row.set((String) e[i], e[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {v});
        return v;
    }

    /** A reference of the entity holding only its id, as a filter's F7 value. */
    public static DynamicObject ref(String entity, long id) {
        return obj(entity, "id", id);
    }

    public static DynamicObjectCollection refs(String entity, long... ids) {
        DynamicObjectCollection c = new DynamicObjectCollection();
        for (long id : ids) {
            c.add(ref(entity, id));
        }
        return c;
    }

    /** Accounts as a filter's F7 values: each with its id as master id. */
    public static DynamicObjectCollection accts(long... ids) {
        DynamicObjectCollection c = refs("bd_accountview", ids);
        c.forEach(a -> a.set("masterid", a.getPkValue()));
        return c;
    }

    public static BigDecimal dec(Object v) {
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    /** The values of a field over the rows. */
    public static String col(List<Map<String, Object>> rows, String field) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> r : rows) {
            Object v = r.get(field);
            sb.append(sb.length() == 0 ? "" : ",").append(v instanceof BigDecimal || v instanceof Double ? new BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : v);
        }
        return sb.toString();
    }
}
