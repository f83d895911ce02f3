/*
 * Extends the voucher list provider. setListFields adds the supplementary item and local credit
 * fields before the parent builds its field list, and getData rewrites each fetched row. In each
 * row, debit shows debit plus credit and the description shows the item's number and name.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.IFormView;
import kd.fi.gl.formplugin.voucher.VoucherListDataProvider;

public class AddendumAjustListDataProvider extends VoucherListDataProvider {

    public AddendumAjustListDataProvider(IFormView view) {
        super(view);
    }

    @Override
    public void setListFields(List<ListField> listFields) {
        ListField suppcfitemField = new ListField("suppcfitem");
        suppcfitemField.setFieldName("entries.suppcfitem");
        listFields.add(suppcfitemField);
        ListField creditlocalField = new ListField("creditlocal");
        creditlocalField.setFieldName("entries.creditlocal");
        listFields.add(creditlocalField);
        // The fields are added before delegating, so the parent's query includes them.
        super.setListFields(listFields);
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject row : rows) {
            if (row.containsProperty("entries.debitlocal") && row.containsProperty("entries.creditlocal")) {
                BigDecimal debitlocal = row.getBigDecimal("entries.debitlocal");
                BigDecimal creditlocal = row.getBigDecimal("entries.creditlocal");
                // The change is applied only when both amounts are present, so debit 0 and credit
                // 50 displays as 50.
                row.set("entries.debitlocal", debitlocal.add(creditlocal));
            }
            // The description becomes the item's number and name joined by a space, for example
            // "1001 Cash"; it is emptied when the row has no item.
            if (row.containsProperty("entries.suppcfitem") && row.containsProperty("entries.edescription")) {
                DynamicObject supp = row.getDynamicObject("entries.suppcfitem");
                if (supp == null) {
                    row.set("entries.edescription", "");
                    continue;
                }
                String number = supp.getString("number");
                String name = supp.getString("name");
                row.set("entries.edescription", number + " " + name);
            }
        }
        return rows;
    }
}
