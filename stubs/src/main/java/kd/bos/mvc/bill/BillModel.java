// Stand-in for the host platform: BillModel, written from its callers.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IBillModel;
import kd.bos.mvc.form.FormDataModel;

public class BillModel extends FormDataModel implements IBillModel {
    public BillModel(String entityId) { super(entityId); }
    @Override public Object getPKValue() { return getDataEntity().getPkValue(); }
    @Override public void load(Object pkValue) { setDataEntity(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pkValue, entityId)); }
    public boolean isFromImport() { return false; }
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex, boolean fireEvent) { setEntryCurrentRowIndex(entryKey, rowIndex); }
}
