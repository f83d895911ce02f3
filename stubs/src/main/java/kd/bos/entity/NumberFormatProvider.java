// Stand-in for the host platform: NumberFormatProvider, written from its callers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FmtField;

/** The number fields of a list's rows to format, each with the field holding its currency. */
public class NumberFormatProvider {
    private final List<FmtField> fmtFields;
    private final DynamicObjectCollection rows;

    public NumberFormatProvider() {
        this(new ArrayList<>(), null);
    }

    public NumberFormatProvider(List<FmtField> fmtFields, DynamicObjectCollection rows) {
        this.fmtFields = fmtFields;
        this.rows = rows;
    }

    public List<FmtField> getFmtFields() {
        return fmtFields;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }
}
