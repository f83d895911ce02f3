// Stand-in for the host platform: FlexColumnDesc, written from its callers.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FlexColumnDesc extends AbstractColumnDesc {
    private final IDataEntityProperty srcProperty;
    private final String basePropertyKey;
    public FlexColumnDesc(String key, IDataEntityProperty property, IDataEntityProperty srcProperty, String basePropertyKey) { super(key, property); this.srcProperty = srcProperty; this.basePropertyKey = basePropertyKey; }
    public IDataEntityProperty getSrcProperty() { return srcProperty; }
    public String getBasePropertyKey() { return basePropertyKey; }
}
