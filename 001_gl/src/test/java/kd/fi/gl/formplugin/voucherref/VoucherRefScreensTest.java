/*
 * Covers three voucher list plugins over the books set up in books(): org 1 has a main book of
 * type 7 and a management book of type 8, while org 2 has only a main book. VoucherRefList, opened
 * with filters for org 1 and book type 8, is expected to list the main-book vouchers with the bill
 * number of their linked management-book voucher, and to narrow them by the reftype filter.
 * ManageBookVoucherList offers only the orgs and book types that have a management book.
 * VoucherSyncNumLogPlugin fills its filter defaults from the caller's custom params.
 */
package kd.fi.gl.formplugin.voucherref;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 14: main-book vouchers checked against their management-book copies, and the sync-number log list. */
class VoucherRefScreensTest {
    @BeforeEach
    void books() {
        Rows.reset();
        // Declares bookstype as a reference to bd_accountbookstype, the entity that the Rows.ref
        // values below point to.
        Rows.refs("gl_accountbook", "bookstype", "bd_accountbookstype");
        Rows.save("bd_accounttable", "id", 3L, "number", "T1");
        Rows.save("bos_org", "id", 1L, "number", "01");
        Rows.save("bos_org", "id", 2L, "number", "02");
        // The two types differ in accounttype, "1" and "2"; the expected results treat type 8 as
        // the management type.
        Rows.save("bd_accountbookstype", "id", 7L, "accounttype", "1", "name", "main");
        Rows.save("bd_accountbookstype", "id", 8L, "accounttype", "2", "name", "manage");
        Rows.save("gl_accountbook", "id", 101L, "org", 1L, "bookstype", Rows.ref("bd_accountbookstype", 7L), "enable", "1", "isbizunit", true, "accounttable", 3L);
        Rows.save("gl_accountbook", "id", 102L, "org", 1L, "bookstype", Rows.ref("bd_accountbookstype", 8L), "enable", "1", "isbizunit", true, "accounttable", 3L);
        Rows.save("gl_accountbook", "id", 103L, "org", 2L, "bookstype", Rows.ref("bd_accountbookstype", 7L), "enable", "1", "isbizunit", true, "accounttable", 3L);
    }

    @Test
    void refListShowsTheManagementBookVoucher() {
        Rows.save("gl_voucher", "id", 100L, "billno", "0001", "org", 1L, "booktype", 7L);
        Rows.save("gl_voucher", "id", 110L, "billno", "0002", "org", 1L, "booktype", 7L);
        Rows.save("gl_voucher", "id", 200L, "billno", "M001", "org", 1L, "booktype", 8L);
        // Links main voucher 100 in book 101 to management voucher 200 in book 102; voucher 110
        // has no link, so its refbillno is expected to be empty.
        Rows.save("gl_voucher_relation", "srcvoucherid", 100L, "destvoucherid", 200L, "srcbook", 101L, "destbook", 102L);
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("bos_list");
        sp.setBillFormId("gl_voucher");
        sp.getListFilterParameter().getQFilters().addAll(Arrays.asList(new QFilter("org.id", "=", 1L), new QFilter("booktype.id", "=", 8L)));
        FormHost<VoucherRefList> h = FormHost.of(new VoucherRefList(), sp);
        h.open();
        DynamicObjectCollection rows = h.listData("id, billno", 0, 50);
        // Only the two type-7 vouchers appear even though the filter names type 8; M001 shows up
        // only as the reference of 0001.
        assertEquals("[0001>M001, 0002>]", rows.stream().map(r -> r.getString("billno") + ">" + r.getString("refbillno")).collect(Collectors.toList()).toString());
        for (String converted : new String[] {"1", "0"}) {  // the conversion status filter
            ListShowParameter p = new ListShowParameter();
            p.setFormId("bos_list");
            p.setBillFormId("gl_voucher");
            // Each run copies the org and book-type filters and adds reftype: "1" keeps the
            // voucher with a link and "0" keeps the one without.
            p.getListFilterParameter().getQFilters().addAll(sp.getListFilterParameter().getQFilters());
            p.getListFilterParameter().getQFilters().add(new QFilter("reftype", "=", converted));
            h = FormHost.of(new VoucherRefList(), p);
            h.open();
            assertEquals("1".equals(converted) ? "[0001]" : "[0002]", h.listData("id, billno", 0, 50).stream().map(r -> r.getString("billno")).collect(Collectors.toList()).toString());
        }
    }

    @Test
    void manageBookListOffersOnlyOrgsAndTypesOfManagementBooks() {
        FormHost<ManageBookVoucherList> h = FormHost.of(ManageBookVoucherList.class, "gl_voucher");
        h.open();
        FilterColumn org = new CommonFilterColumn();
        org.setEntityType(EntityMetadataCache.getDataEntityType("gl_voucher"));
        // Starts from an empty filter list; the plugin's org filter is read as the last one added.
        SetFilterEvent e = new SetFilterEvent(org, "org.name", new ArrayList<>());
        h.plugin().filterColumnSetFilter(e);
        // Org 2 has no management book, so only org 1 is offered.
        assertEquals("id in (1)", e.getQFilters().get(e.getQFilters().size() - 1).toString());
        CommonFilterColumn bookType = new CommonFilterColumn();
        bookType.setFieldName("booktype.name");
        // Types 7 and 8 are both offered beforehand; the plugin is expected to drop 7 and make 8
        // the default.
        bookType.getComboItems().addAll(Arrays.asList(item("7"), item("8")));
        List<FilterColumn> columns = new ArrayList<>(Arrays.asList(bookType));
        h.plugin().filterContainerInit(new FilterContainerInitArgs(new FilterContainerInitEvent(h.view(), columns)));
        assertEquals("[8]", bookType.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()).toString());
        assertEquals("[8]", bookType.getDefaultValues().toString());
    }

    @Test
    void syncNumLogFiltersDefaultToTheCallersVoucher() {
        Rows.save("gl_voucher", "id", 100L, "billno", "0001", "org", 1L, "booktype", 7L);
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("bos_list");
        sp.setBillFormId("gl_syncnumvoucher_log");
        sp.setCustomParam("org", "1");
        sp.setCustomParam("booktype", "8");
        // mainvoucherid is passed as list text, and the expected default on mainvouchernum is
        // voucher 100's bill number 0001 rather than its id.
        sp.setCustomParam("mainvoucherid", "[100]");
        FormHost<VoucherSyncNumLogPlugin> h = FormHost.of(new VoucherSyncNumLogPlugin(), sp);
        h.open();
        CommonFilterColumn org = new CommonFilterColumn(), bookType = new CommonFilterColumn(), number = new CommonFilterColumn();
        org.setFieldName("org.name");
        bookType.setFieldName("booktype.name");
        bookType.getComboItems().addAll(Arrays.asList(item("7"), item("8")));
        number.setFieldName("mainvouchernum");
        FilterContainerInitEvent e = new FilterContainerInitEvent(h.view(), new ArrayList<>(Arrays.asList(org, bookType)));
        // The bill-number column goes into the fast filter columns, separate from the common
        // columns for org and book type.
        e.getFastFilterColumns().add(number);
        h.plugin().filterContainerInit(new FilterContainerInitArgs(e));
        assertEquals("[1] [8] [0001]", org.getDefaultValues() + " " + bookType.getDefaultValues() + " " + number.getDefaultValues());
    }

    /**
     * Builds a combo item that holds only a value, which is all the filter assertions compare.
     */
    private static ComboItem item(String value) {
        ComboItem i = new ComboItem();
        i.setValue(value);
        return i;
    }
}
