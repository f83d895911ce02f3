// Stand-in for the host platform: ShowFormHelper, written from its callers.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Makes the show parameters the host would make for its standard forms. */
public class ShowFormHelper {
    /** A modal list of the entity, for picking one row or (multi) many. */
    public static ListShowParameter createShowListForm(String entityId, Boolean multi) { return createShowListForm(entityId, multi, 0, false); }
    public static ListShowParameter createShowListForm(String entityId, boolean multi, int f7Style) { return createShowListForm(entityId, multi, f7Style, false); }
    public static ListShowParameter createShowListForm(String entityId, boolean multi, int f7Style, boolean showApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entityId);
        p.setLookUp(true);
        p.setMultiSelect(multi);
        p.setShowApproved(showApproved);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
