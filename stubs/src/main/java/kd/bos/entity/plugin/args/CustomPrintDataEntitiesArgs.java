// Stand-in for the host platform: CustomPrintDataEntitiesArgs, written from its callers.
package kd.bos.entity.plugin.args;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** One data source of a print: its rows (which the plug-in may replace), the template's fields and the filter. */
public class CustomPrintDataEntitiesArgs {
    private final String pageId;
    private final String dataSourceName;
    private final boolean mainDs;
    private final List<Object> pkIds;
    private final Set<String> customFields;
    private final DynamicObjectType dynamicObjectType;
    private final QFilter filter;
    private List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(String pageId, String dataSourceName, boolean mainDs, List<Object> pkIds,
            Set<String> customFields, DynamicObjectType dynamicObjectType, QFilter filter,
            List<DynamicObject> dataEntities) {
        this.pageId = pageId;
        this.dataSourceName = dataSourceName;
        this.mainDs = mainDs;
        this.pkIds = pkIds;
        this.customFields = customFields;
        this.dynamicObjectType = dynamicObjectType;
        this.filter = filter;
        this.dataEntities = dataEntities;
    }

    public String getPageId() {
        return pageId;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public boolean isMainDs() {
        return mainDs;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public Set<String> getCustomFields() {
        return customFields;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public QFilter getFilter() {
        return filter;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
