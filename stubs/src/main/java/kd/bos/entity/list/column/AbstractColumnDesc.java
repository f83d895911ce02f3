// Stand-in for the host platform: AbstractColumnDesc, written from its callers.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** How a list column shows a field. */
public abstract class AbstractColumnDesc {
    private final String key;
    private final IDataEntityProperty property;
    protected AbstractColumnDesc(String key, IDataEntityProperty property) { this.key = key; this.property = property; }
    public String getKey() { return key; }
    public IDataEntityProperty getProperty() { return property; }
}
