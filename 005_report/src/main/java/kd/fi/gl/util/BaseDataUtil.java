package kd.fi.gl.util;

import java.util.Collection;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.vo.NameHistoryVO;

/**
 * Base data helpers of the reports: names of base data values, and whether a base data field's
 * entity has a property.
 */
public class BaseDataUtil {

    /**
     * Fills the names of each VO's ids: the second of its select fields (e.g. "id,name"), read
     * from its entity.
     */
    public static void queryBaseDataByDate(Collection<NameHistoryVO> nameHistoryVOs) {
        for (NameHistoryVO vo : nameHistoryVOs) {
            if (vo.getAssIdSet().isEmpty()) {
                continue;
            }
            String[] fields = vo.getSelectFields().split(",");
            String nameField = fields.length > 1 ? fields[1].trim() : "name";
            nameField = nameField.substring(nameField.lastIndexOf(' ') + 1);
            try (DataSet ds = QueryServiceHelper.queryDataSet(BaseDataUtil.class.getName(), vo.getEntityId(), vo.getSelectFields(),
                    new QFilter[] {new QFilter("id", "in", vo.getAssIdSet())}, null)) {
                for (Row row : ds) {
                    vo.addAssIdMap(row.getLong("id"), row.getString(nameField));
                }
            }
        }
    }

    /** Whether the control is a base data field whose entity has the property. */
    public static boolean containsProp(Control control, String prop) {
        IDataEntityProperty property = control instanceof FieldEdit ? ((FieldEdit) control).getProperty() : null;
        return property instanceof BasedataProp && ((BasedataProp) property).getComplexType() != null
                && ((BasedataProp) property).getComplexType().getProperties().containsKey(prop);
    }
}
