/*
 * Narrows a voucher list so its organisation and book-type filters only offer orgs with enabled
 * business-unit account books whose book type has accounttype "2". The book type with accounttype
 * "1" is removed from the choices. Each hook calls the parent first and then adds its own filters.
 * The column filter and the F7 picker both find orgs through an account book query. On init and on
 * search, the book-type value is moved off the removed type and onto the first type that remains.
 */
package kd.fi.gl.formplugin.voucherref;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.schema.basedata.AccountBookSchema;
import kd.fi.bd.model.schema.basedata.BookTypeSchema;
import kd.fi.bd.model.schema.basedata.OrgSchema;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.formplugin.voucher.VoucherList;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

public class ManageBookVoucherList extends VoucherList {

    /**
     * For the org column, the user's conditions on the org are rebased onto the account book's org
     * property, for example "name" becomes "<org full name>.name". They are combined with book
     * type "2", enabled and business-unit conditions, and the orgs found are added as an "in"
     * filter on org id. If no book matches, the set is empty and the filter matches no org.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        switch (args.getFieldName()) {
            case "org.name":
                AccountBookSchema bookSchema = new AccountBookSchema();
                String orgPropPrefix = bookSchema.org.toFullName() + ".";
                List<QFilter> bookFilters = args.getQFilters().stream().map(filterForOrg -> new QFilter(orgPropPrefix + filterForOrg.getProperty(),
                        filterForOrg.getCP(),
                        filterForOrg.getValue()))
                        .collect(Collectors.toList());
                bookFilters.add(bookSchema.bookType.toInnerProp(new BookTypeSchema().accountType).toFilter("2"));
                bookFilters.add(bookSchema.enable.toFilter("1"));
                bookFilters.add(bookSchema.isBizUnit.toFilter(true));
                DynamicObjectCollection bizUnitBooks = QueryServiceHelper.query(bookSchema.entity,
                        Prop.toSelectFieldStr(bookSchema.org),
                        bookFilters.toArray(new QFilter[0]));
                Set<Long> orgSet = bizUnitBooks.stream()
                        .map(bizUnitBook -> bizUnitBook.getLong(bookSchema.org.toFullName()))
                        .collect(Collectors.toSet());
                args.getQFilters().add(new OrgSchema().id.toFilter("in", orgSet));
                break;
            // The book type column and any other column keep only the parent's filtering.
            case "booktype.name":
            default:
        }
    }
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        // The org picker is limited to accounting orgs the user may view vouchers for, and further
        // to those orgs that own an enabled business-unit book of type "2".
        if (field.startsWith("org.")) {
            // 过滤当前用户有权限的核算主体
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
            QFilter orgF = new QFilter("org", "in", pkSet);
            QFilter bookTypeF = new QFilter("bookstype.accounttype", "=", "2");
            QFilter enableF = new QFilter("enable", "=", "1");
            QFilter isbiz = new QFilter("isbizunit", "=", true);
            DynamicObjectCollection orgDyns = QueryServiceHelper.query("gl_accountbook", "org", new QFilter[]{orgF, bookTypeF, enableF, isbiz
            });
            Set<Long> orgs = new HashSet<Long>(orgDyns.size());
            for (DynamicObject org : orgDyns) {
                orgs.add(org.getLong("org"));
            }
            args.addCustomQFilter(new QFilter("id", "in", orgs));
        }
        // 会计账簿类型只显示核算类型为"2"的
        if (field.startsWith("booktype")) {
            args.addCustomQFilter(new QFilter("accounttype", "=", "2"));
        }
    }

    /**
     * getPkValue expects a book type with accounttype "1" to exist. That type's items are removed
     * from the list the column returns, and the default becomes the first remaining item, or stays
     * unset when none remain.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        BookTypeSchema bookTypeSchema = new BookTypeSchema();

        String mainBookTypeID = BusinessDataServiceHelper.loadSingleFromCache(bookTypeSchema.entity, Prop.toSelectFieldStr(bookTypeSchema.id), new QFilter[]{
                bookTypeSchema.accountType.toFilter("1")
        }).getPkValue().toString();

        args.getFilterContainerInitEvent()
                .getCommonFilterColumns()
                .stream()
                .map(CommonFilterColumn.class::cast)
                .filter(
                        filterColumn -> "booktype.name".equals(filterColumn.getFieldName())
                ).forEach(filterColumn -> {
                    List<ComboItem> originalComboItems = filterColumn.getComboItems();
                    List<ComboItem> mainBookTypeItems = originalComboItems.stream()
                            .filter(
                                    comboItem -> comboItem.getValue().equals(mainBookTypeID)
                            ).collect(Collectors.toList());
                    originalComboItems.removeAll(mainBookTypeItems);
                    if (originalComboItems.size() > 0) {
                        filterColumn.setDefaultValue(originalComboItems.get(0).getValue());
                    }
                });
    }

    /**
     * Checks the chosen book type against the types offered for the filtered orgs. An unknown
     * value is replaced by the first offered type, or by "" when there is none. Example: the
     * offered types are A and B, and the user picked C, so the value becomes A.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filValues = args.getFilterValues();
        List<Map<String, List<Object>>> customFils = filValues.get("customfilter");
        if (customFils == null || customFils.size() == 0) {
            return;
        }
        boolean isClear = true;
        List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
        if (orgIds == null || orgIds.size() < 1) {
            return;
        }
        List<ComboItem> comboItems = getAjustBookType(orgIds);
        for (Map<String, List<Object>> map : customFils) {
            String fieldName = (String) map.get("FieldName").get(0);
            List<Object> val = map.get("Value");
            if ("booktype.id".equals(fieldName)) {
                // An empty book type value breaks out of the whole loop, so any later custom
                // filter entries are not checked.
                if (val.get(0).equals("")) {
                    break;
                }
                for (ComboItem ci : comboItems) {
                    if (ci.getValue().equals(val.get(0).toString())) {
                        isClear = false;
                        break;
                    }
                }
                if (isClear) {
                    val.clear();
                    if (comboItems.size() > 0) {
                        val.add(comboItems.get(0).getValue());
                    }
                    else {
                        val.add("");
                    }
                }
            }
        }
    }

    // 过滤主账簿类型
    private static List<ComboItem> getAjustBookType(List<Long> orgIds) {
        List<ComboItem> comboItems = AccSysUtil.getBookTypeCombo(orgIds);
        DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                new QFilter[]{new QFilter("accounttype", "=", "1")});
        for (ComboItem item : comboItems) {
            if (item.getValue().equals(String.valueOf(bookType.getLong("id")))) {
                comboItems.remove(item);
                break;
            }
        }
        return comboItems;
    }
}
