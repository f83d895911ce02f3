// Stand-in for the host platform: OpFieldValueReader, written from its callers.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Reads fields of the bills an operation of a view went over. */
public class OpFieldValueReader {
    private final IFormView view;
    private OpFieldValueReader(IFormView view) { this.view = view; }
    public static OpFieldValueReader get(IFormView view) { return new OpFieldValueReader(view); }
    /** The bill number of a bill of the view's entity (its id when it has none). */
    public String getBillNo(Object pkValue) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkValue, view.getEntityId());
        String no = bill == null ? null : bill.getString("billno");
        return no == null || no.isEmpty() ? String.valueOf(pkValue) : no;
    }
}
