// Stand-in for the host platform: BillView, written from its callers.
package kd.bos.mvc.bill;

import kd.bos.bill.BillViewPluginProxy;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;

/** A plain bill view: its operations run on the server side over the bill being edited. */
public class BillView extends FormView implements IBillView {
    public BillView(FormShowParameter formShowParameter, IDataModel model) { super(formShowParameter, model); }
    @Override public void load(Object pkValue) {
        ((kd.bos.entity.datamodel.IBillModel) getModel()).load(pkValue);
        java.util.EventObject e = new java.util.EventObject(getModel());
        pluginProxy.fire(p -> p.afterLoadData(e));
    }
    @Override protected FormViewPluginProxy createPluginProxy() { return new BillViewPluginProxy(); }
    @Override protected OperationResult executeOperation(DefaultEntityOperate op) {
        op.setDataEntities(new DynamicObject[] { getModel().getDataEntity() });
        return op.invokeOperation();
    }
}
