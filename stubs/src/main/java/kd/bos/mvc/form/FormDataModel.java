// Stand-in for the host platform: FormDataModel, written from its callers.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(String entityId) { super(entityId); }
    public MainEntityType getMainEntityType() { return getDataEntityType(); }
    public kd.bos.dataentity.entity.DynamicObject getEntryEntity(String entryKey, int rowIndex) { return getEntryRowEntity(entryKey, rowIndex); }
    public kd.bos.dataentity.entity.DynamicObject getEntryCurrentRow(String entryKey) { return getEntryRowEntity(entryKey, getEntryCurrentRowIndex(entryKey)); }
    public DynamicObjectCollection getEntityEntity(String entryKey) { return getEntryEntity(entryKey); }
}
