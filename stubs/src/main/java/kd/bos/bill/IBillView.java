// Stand-in for the host platform: IBillView, written from its callers.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    /** Loads the stored bill of this id into the view's model: afterLoadData on the plug-ins. */
    void load(Object pkValue);
}
