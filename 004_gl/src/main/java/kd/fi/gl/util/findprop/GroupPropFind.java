/*
 * Selects the entity's GroupProp properties that name a base entity, collecting them into a
 * HashSet for findDefaultProperty to reduce.
 */
package kd.fi.gl.util.findprop;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.GroupProp;

public class GroupPropFind extends AbstractPropFind{
    public GroupPropFind(String entity, String groupNumber) {
        super(entity, groupNumber);
    }

    @Override
    public Set<IDataEntityProperty> loopProperty(DataEntityPropertyCollection properties){
        Set<IDataEntityProperty> propertySet = new HashSet<>();
        for(IDataEntityProperty property : properties){
            // Properties of any other type are ignored.
            if(property instanceof GroupProp){
                GroupProp groupProp = (GroupProp)property;
                String baseEntityId = groupProp.getBaseEntityId();
                // A group property without a base entity ID is skipped, so it can never become the
                // default.
                if(null == baseEntityId){
                    continue;
                }
                propertySet.add(property);
            }
        }
        return propertySet;
    }
}
