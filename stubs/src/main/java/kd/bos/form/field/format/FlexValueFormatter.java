// Stand-in for the host platform: FlexValueFormatter, written from its callers.
package kd.bos.form.field.format;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.flex.FlexValueFormatUtils;

/** Shows the flex values of report rows. */
public class FlexValueFormatter {
    private final FieldFormatContext context;
    private final String fieldKey;
    public FlexValueFormatter(FieldFormatContext context, String fieldKey) { this.context = context; this.fieldKey = fieldKey; }
    /** "name: value" per dimension; a list when there are several. */
    public Object getDisplayValueForReport(DynamicObject row, FlexProp prop, String basePropertyKey) {
        List<String> values = new ArrayList<>();
        for (Map<String, Object> m : FlexValueFormatUtils.getListDisplayValue(row, prop, basePropertyKey)) values.add(m.get("name") + ": " + m.get("value"));
        return values.size() == 1 ? values.get(0) : values.isEmpty() ? "" : values;
    }
}
