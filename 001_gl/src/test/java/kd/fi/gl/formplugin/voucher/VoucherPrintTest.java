/*
 * Runs the two voucher print plugins on one saved voucher and checks that entries sharing an
 * account print as a single row. voucher() builds the voucher for user 7. Each test then stores
 * the sumfilter setting for that user, runs the plugin and clears the setting before asserting.
 * VoucherPrint rewrites the entity list inside CustomPrintDataEntitiesArgs. VoucherPrintNew is
 * driven through beforeLoadData, which may add query fields, and then through afterLoadData on
 * rows built from those fields. In both paths the cash debits 10.004 and 20 merge to 30.00 at the
 * currency's precision of 2.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.gl.formplugin.Rows;

/** Job 7: printing a voucher merges its entries as the user's print setting says, with account texts and amounts at precision. */
class VoucherPrintTest {

    /** A voucher of two debit entries on cash and one credit entry on sales. */
    private static DynamicObject voucher() {
        Rows.reset();
        // The id "7" matches the 7L passed to saveSetting, so a plugin reading the current user's
        // print setting finds the stored sumfilter.
        RequestContext.get().setUserId("7");
        // Pairs each reference field with its entity: the voucher's local currency and each
        // entry's currency point to bd_currency, and each entry's account points to
        // bd_accountview.
        Rows.refs("gl_voucher", "localcur", "bd_currency", "entries.account", "bd_accountview", "entries.currency", "bd_currency");
        // amtprecision 2 sets the printed scale, so 10.004 + 20 = 30.004 prints as 30.00; sign "¥"
        // is the symbol the second test expects on decimal fields.
        DynamicObject cny = Rows.save("bd_currency", "id", 5L, "number", "CNY", "sign", "¥", "amtprecision", 2);
        DynamicObject cash = Rows.save("bd_accountview", "id", 11L, "number", "1001", "fullname", "Cash");
        DynamicObject sales = Rows.save("bd_accountview", "id", 12L, "number", "6001", "fullname", "Sales");
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        v.set("localcur", cny);
        v.set("org", Rows.save("bos_org", "id", 1L));
        v.set("bookeddate", java.sql.Date.valueOf("2026-01-05"));
        // Each row holds account, debit, credit and entrydc; the two rows on cash are the ones to
        // merge, and the .004 fractions make the rounding visible.
        Object[][] rows = {{cash, "10.004", "0", "1"}, {cash, "20", "0", "1"}, {sales, "0", "30.004", "-1"}};
        for (Object[] r : rows) {
            DynamicObject e = v.getDynamicObjectCollection("entries").addNew();
            e.set("account", r[0]);
            e.set("currency", cny);
            // Amounts are parsed from strings so the BigDecimal keeps exact digits such as 10.004;
            // local and original amounts are set equal.
            e.set("debitlocal", new BigDecimal((String) r[1]));
            e.set("debitori", new BigDecimal((String) r[1]));
            e.set("creditlocal", new BigDecimal((String) r[2]));
            e.set("creditori", new BigDecimal((String) r[2]));
            e.set("entrydc", r[3]);
        }
        // Saving gives the voucher the primary key that the print args and the id filter use.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {v});
        return v;
    }

    @Test
    void printMergesEntriesByAccount() {
        DynamicObject v = voucher();
        UserConfigServiceHelper.saveSetting(7L, "gl_voucher_customprintsetting", "{\"sumfilter\":\"1\"}");
        List<DynamicObject> entries = new ArrayList<>(v.getDynamicObjectCollection("entries"));
        // The entries are copied into a new list for the args, so the plugin can replace the list
        // it prints without altering the voucher's own collection, as the last assertion checks.
        CustomPrintDataEntitiesArgs e = new CustomPrintDataEntitiesArgs("p1", "entries", false, Collections.singletonList(v.getPkValue()),
                Collections.singleton("accountname"), entries.get(0).getDynamicObjectType(), new QFilter("id", "=", v.getPkValue()), entries);
        new VoucherPrint().customPrintDataEntities(e);
        // The setting is cleared before the assertions so a failed check does not leave merging on
        // for user 7.
        UserConfigServiceHelper.saveSetting(7L, "gl_voucher_customprintsetting", null);
        // seq is renumbered 1 and 2, accountname joins number and fullname, and the sales credit
        // 30.004 also rounds to 30.00.
        assertEquals("[1 1001 Cash 30.00 0.00, 2 6001 Sales 0.00 30.00]", e.getDataEntities().stream()
                .map(r -> r.get("seq") + " " + r.get("accountname") + " " + r.get("debitlocal") + " " + r.get("creditlocal"))
                .collect(Collectors.toList()).toString());
        assertEquals(3, v.getDynamicObjectCollection("entries").size());  // the voucher's own entries stay as they are
    }

    @Test
    void newPrintMergesEntryRowsByAccount() {
        DynamicObject v = voucher();
        UserConfigServiceHelper.saveSetting(7L, "gl_voucher_customprintsetting", "{\"sumfilter\":\"1\"}");
        MainDataSource main = new MainDataSource();
        main.setDsName("gl_voucher");
        Collections.addAll(main.getQueryField(), "id", "bookeddate", "org.id");
        main.getChildrenDs().add(new CustomDataSource());
        Collections.addAll(main.getChildrenDs().get(0).getQueryField(), "id", "account.id", "account.number", "currency.id", "measureunit.id", "debitlocal", "creditlocal", "quantity");
        VoucherPrintNew print = new VoucherPrintNew();
        // beforeLoadData runs before any row is built, and the rows below take their fields from
        // the query lists afterwards, so any field the plugin adds is loaded too.
        print.beforeLoadData(new BeforeLoadDataEvent(main));
        DataRowSet row = row(v, main.getQueryField());  // the rows the print service loads for the template's fields
        List<DataRowSet> entries = v.getDynamicObjectCollection("entries").stream().map(e -> row(e, main.getChildrenDs().get(0).getQueryField())).collect(Collectors.toList());
        // The entry rows go under the key entries as one collection field, which afterLoadData
        // replaces with the merged rows read back below.
        row.put("entries", new CollectionField(entries));
        print.afterLoadData(new AfterLoadDataEvent(main, Collections.singletonList(row)));
        UserConfigServiceHelper.saveSetting(7L, "gl_voucher_customprintsetting", null);
        @SuppressWarnings("unchecked")
        List<DataRowSet> printed = (List<DataRowSet>) row.getCollectionField("entries").getValue();
        // The symbol on each amount comes from the currency's sign, ¥.
        assertEquals("[1 1001 30.00 0.00 ¥, 2 6001 0.00 30.00 ¥]", printed.stream().map(r -> r.getField("seq") + " " + r.getField("account.number") + " "
                + r.getField("debitlocal") + " " + r.getField("creditlocal") + " " + ((DecimalField) r.getField("debitlocal")).getSymbol()).collect(Collectors.toList()).toString());
    }

    /**
     * Builds a print row with one print field per name, chosen by the Java type of the value.
     * Long, Integer, BigDecimal and java.util.Date (which the java.sql.Date bookeddate also is)
     * each get their own field type, null stays null, and anything else is stored as its
     * String.valueOf text.
     */
    private static DataRowSet row(DynamicObject o, List<String> fields) {
        DataRowSet row = new DataRowSet();
        for (String f : fields) {
            Object v = o.get(f);
            row.put(f, v instanceof Long ? new LongField((Long) v) : v instanceof Integer ? new IntegerField((Integer) v) : v instanceof BigDecimal ? new DecimalField((BigDecimal) v)
                    : v instanceof java.util.Date ? new DateTimeField((java.util.Date) v) : v == null ? null : new TextField(String.valueOf(v)));
        }
        return row;
    }
}
