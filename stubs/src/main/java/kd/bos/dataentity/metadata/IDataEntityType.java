// Stand-in for the host platform: IDataEntityType, written from its callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    LocaleString getDisplayName();

    String getAlias();

    String getDBRouteKey();

    IDataEntityType getParent();

    ISimpleProperty getPrimaryKey();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getProperty(String name);

    Object createInstance();
}
