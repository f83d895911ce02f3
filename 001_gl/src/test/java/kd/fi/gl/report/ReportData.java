/*
 * Builds the book the report tests share and opens report forms on it. book() empties the store,
 * then saves the org, currency, book type, an account book whose current period is P3, the account
 * table, the period type, three monthly periods, two accounts and their balance rows. open()
 * extends the form's entity type with a multi-select account and the caller's (field, default)
 * pairs, binds base-data, combo and grid controls and any extra plug-ins, opens the host, and only
 * then sets the data plug-in. view() and col() read the searched report back as text. Every test
 * calls book() before open().
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.gl.formplugin.Rows;

/** A book for the report screens' tests: org 1, book type 2, account table 3, currency 9, periods Jan-Mar 2024, three accounts and balances. */
final class ReportData {
    /**
     * Period ids are 520240000 plus the month number, matching book()'s loop; MAX is the end
     * period of the balance rows with no later row.
     */
    static final long P1 = 520240001L, P2 = 520240002L, P3 = 520240003L, MAX = 99999999999L;
    /**
     * The tests' raw SQL uses the same ids: org 1, book type 2, table 3.
     */
    static final long ORG = 1L, BOOKTYPE = 2L, TABLE = 3L, CNY = 9L;

    private ReportData() {
    }

    static void book() {
        // The store is reset before the thread cache is cleared, so no value cached by an earlier
        // test is read back against the new rows.
        DataStore.reset();
        kd.bos.cache.ThreadCache.clear();
        Rows.save("bos_org", "id", ORG, "number", "O1", "name", "Org1", "fisaccounting", true, "enable", "1");
        Rows.save("bd_currency", "id", CNY, "number", "CNY", "name", "CNY", "amtprecision", 2, "priceprecision", 2);
        Rows.save("bd_accountbookstype", "id", BOOKTYPE, "number", "B1", "name", "Main", "accounttype", "1");
        // The book starts in P1 and is currently in P3, which is the end period the forms open on.
        Rows.save("gl_accountbook", "org", ORG, "bookstype", BOOKTYPE, "accounttable", TABLE, "basecurrency", CNY, "periodtype", 5L,
                "startperiod", P1, "curperiod", P3, "accountingsys", 4L, "isbizunit", true, "enable", true);
        Rows.save("bd_accounttable", "id", TABLE, "number", "T1", "name", "T1");
        Rows.save("bd_periodtype", "id", 5L, "number", "PT", "name", "PT");
        // For each month the calendar is cleared and set to its first day; adding one month and
        // then subtracting one day gives the month's last day as enddate.
        for (int m = 1; m <= 3; m++) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(2024, m - 1, 1);
            Date begin = c.getTime();
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.DATE, -1);
            // Ids 520240001 to 520240003 are P1 to P3.
            Rows.save("bd_period", "id", 520240000L + m, "number", "2024-" + m, "name", "2024-" + m, "periodtype", 5L, "periodyear", 2024,
                    "periodnumber", m, "begindate", begin, "enddate", c.getTime(), "isadjustperiod", false);
        }
        // Cash has direction "1" and Payable has "-1".
        account(11L, "1001", "Cash", "1");
        account(12L, "2202", "Payable", "-1");
        // Cash from P1 to P3: 100 + 50 - 20 = 130; from P3 on: 130 + 5 - 0 = 135, the closing
        // debit the multi-org test expects.
        balance(11L, P1, P3, 100, 50, 20);
        balance(11L, P3, MAX, 130, 5, 0);
        // Payable credits 80 from P1 on: 0 + 0 - 80 = -80.
        balance(12L, P1, MAX, 0, 0, 80);
    }

    /**
     * Each account is its own master, a leaf at level 1 with no parent, in TABLE and created by
     * ORG, valid from epoch zero to a fixed end instant; number and long number are the same, as
     * are name and full name.
     */
    static void account(long id, String number, String name, String dc) {
        Rows.save("bd_accountview", "id", id, "masterid", id, "number", number, "longnumber", number, "name", name, "fullname", name, "level", 1,
                "isleaf", true, "parent", 0L, "dc", dc, "accounttable", TABLE, "createorg", ORG, "isassist", false, "enable", true,
                "startdate", new Date(0L), "enddate", new Date(4102444800000L));
    }

    /**
     * The end value is begin + debit - credit; the year totals equal the period's, the foreign
     * amounts equal the local ones, every quantity is zero and count is 1.
     */
    static void balance(long account, long period, long endperiod, int begin, int debit, int credit) {
        BigDecimal b = BigDecimal.valueOf(begin), d = BigDecimal.valueOf(debit), c = BigDecimal.valueOf(credit), e = b.add(d).subtract(c);
        Rows.save("gl_balance", "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", account, "currency", CNY, "assgrp", 0L,
                "measureunit", 0L, "period", period, "endperiod", endperiod, "beginlocal", b, "beginfor", b, "debitlocal", d, "debitfor", d,
                "creditlocal", c, "creditfor", c, "yeardebitlocal", d, "yeardebitfor", d, "yearcreditlocal", c, "yearcreditfor", c,
                "endlocal", e, "endfor", e, "beginqty", BigDecimal.ZERO, "debitqty", BigDecimal.ZERO, "creditqty", BigDecimal.ZERO,
                "yeardebitqty", BigDecimal.ZERO, "yearcreditqty", BigDecimal.ZERO, "endqty", BigDecimal.ZERO, "count", 1);
    }

    static DynamicObject ref(String entity, Object id) {
        return Rows.ref(entity, id);
    }

    /** Opens the report form as the host does, with the data plug-in for its search and the form's (field, default) pairs. */
    static <P extends IFormPlugin> FormHost<P> open(Class<P> form, String formId, AbstractReportListDataPlugin data, Object... defaults) {
        return open(form, new IFormPlugin[0], formId, data, defaults);
    }

    /** The same, with more plug-ins of the form bound after the first (as the form lists them). */
    static <P extends IFormPlugin> FormHost<P> open(Class<P> form, IFormPlugin[] more, String formId, AbstractReportListDataPlugin data, Object... defaults) {
        // The properties below are added to the type of a freshly made object of the form's entity
        // before the host opens.
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject(formId).getDynamicObjectType();
        // The account is always multi-select over bd_accountview, which is why the tests set it to
        // an Object array.
        mul(type, "account", "bd_accountview");
        // The defaults are read as pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < defaults.length; i += 2) {
            if (defaults[i + 1] instanceof Class) {
                mul(type, (String) defaults[i], "bos_org");   // "orgs", Class: a multi-select org field
            } else {
                // The value's class sets the property's type and the value becomes its default;
                // "issupvir", false, for example, registers a Boolean defaulting to false.
                type.registerProperty((String) defaults[i], defaults[i + 1].getClass(), defaults[i + 1], false);
            }
        }
        // Makes each filter field a reference to its base entity.
        Rows.refs(formId, "org", "bos_org", "booktype", "bd_accountbookstype", "accounttable", "bd_accounttable", "periodtype", "bd_periodtype",
                "startperiod", "bd_period", "endperiod", "bd_period");
        FormHost<P> h = FormHost.of(form, formId);
        h.controls(kd.bos.form.field.BasedataEdit.class, "org", "orgs", "account", "orgview", "booktype", "accounttable", "periodtype", "startperiod",
                "endperiod", "assistant", "fieldname");
        h.controls(kd.bos.form.field.ComboEdit.class, "accountlevel", "currency", "itemlevel");
        h.controls(kd.bos.form.control.TreeEntryGrid.class, "entryentity", "treeentryentity").controls(kd.bos.form.control.FilterGrid.class, "voucherfiltergridap");
        // The extra plug-ins are bound before open(), in array order.
        for (IFormPlugin p : more) {
            h.plugIn(p);
        }
        h.open();
        // The data plug-in is set only after opening; with null the caller sets one itself or
        // leaves the search without one.
        if (data != null) {
            ((ReportView) h.view()).setDataPlugin(data);
        }
        return h;
    }

    /**
     * Builds a multi-select base-data property over baseEntity and adds it to the type under the
     * field's key.
     */
    private static void mul(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, String field, String baseEntity) {
        kd.bos.entity.property.MulBasedataProp mp = new kd.bos.entity.property.MulBasedataProp(field, null);
        mp.setBaseEntityId(baseEntity);
        mp.getRefBaseProp();
        type.addProperty(mp);
    }

    static ReportView view(FormHost<?> h) {
        return (ReportView) h.view();
    }

    /** The shown rows' values of a field, comma separated. */
    static String col(FormHost<?> h, String field) {
        kd.bos.report.ReportList list = view(h).getReportList();
        StringBuilder sb = new StringBuilder();
        // Walks every row of the report model, the total row included.
        for (int i = 0; i < list.getReportModel().getRowCount(); i++) {
            Object v = list.getReportModel().getRowData(i).get(field);
            // BigDecimals lose trailing zeros and print plainly, so 135.00 reads "135"; a null is
            // appended as "null", as in a total row's account.
            sb.append(i == 0 ? "" : ",").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
        }
        return sb.toString();
    }
}
