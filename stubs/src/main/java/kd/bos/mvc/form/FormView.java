// Stand-in for the host platform: FormView, written from its callers.
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;

public class FormView extends BaseView {
    public FormView(FormShowParameter formShowParameter, IDataModel model) { super(formShowParameter, model); }
}
