// Stand-in for the host platform: FlexEntityMetaUtils, written from its callers.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.FlexEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The dimensions of the flexible field, read from the assistant accounting types (bd_asstacttype). */
public class FlexEntityMetaUtils {
    private static final String TYPE = "bd_asstacttype";

    private static List<FlexProperty> load(QFilter filter) {
        List<FlexProperty> list = new ArrayList<>();
        for (DynamicObject t : BusinessDataServiceHelper.load(TYPE,
            "id,number,name,flexfield,valuesource,valuetype,assistanttype,orgfunc,disprops",
            filter == null ? null : new QFilter[] {filter})) {
            list.add(FlexProperty.of(t));
        }
        return list;
    }

    /** All dimensions (the stand-in keeps one flex type, the assistant group). */
    public static List<FlexProperty> getFlexProperties(int flexTypeId) {
        return load(null);
    }

    public static FlexProperty getFlexProperty(String flexField) {
        List<FlexProperty> list = load(new QFilter("flexfield", "=", flexField));
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<FlexProperty> getFlexProperty(List<Long> propertyIds) {
        return load(new QFilter("id", "in", propertyIds));
    }

    /** The type of the flex data of a base-data field of an entity: its combinations of the given dimensions. */
    public static FlexEntityType getBasedataPropFlexEntityType(String entityName, String propName, int flexTypeId,
        ArrayList<Long> propertyIds) {
        FlexEntityType type = new FlexEntityType(entityName + "_" + propName + "_flex");
        type.setAlias("T_GL_ASSIST");
        type.setDBRouteKey("gl");
        return type;
    }
}
