/*
 * Finds a default property on an entity's metadata. findDefaultProperty loads the entity type from
 * the metadata cache, lets the subclass's loopProperty filter its properties, and reduces the
 * matches to at most one property.
 */
package kd.fi.gl.util.findprop;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public abstract class AbstractPropFind implements IPropFind{
    protected String entity;
    protected String groupNumber;
    public AbstractPropFind(String entity,String groupNumber){
        this.entity = entity;
        this.groupNumber = groupNumber;
    }

    /**
     * 获取默认属性：只有一个时直接返回，多个时由loopCollection决定，没有则返回null
     * */
    @Override
    public IDataEntityProperty findDefaultProperty(){
        IDataEntityProperty property = null;
        //得到表对象
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        DataEntityPropertyCollection properties = entityType.getProperties();
        //获取符合条件的属性set
        Set<IDataEntityProperty> propertySet = loopProperty(properties);
        // No match gives null, and one match is returned directly. Several matches are handed to
        // loopCollection, which subclasses may override.
        if(propertySet.size()!=0){
            if(propertySet.size()==1){
                property = propertySet.iterator().next();
            }else {
                property = loopCollection(propertySet);
            }
        }
        return property;
    }

    /**
     * 遍历collection
     * @param propertySet
     * @return
     */
    @Override
    public IDataEntityProperty loopCollection(Set<IDataEntityProperty> propertySet){
        IDataEntityProperty defProp = null;
        // A null or empty set yields null.
        if(null != propertySet && propertySet.size()>0){
            // Takes whatever element the set's iterator yields first. For a HashSet that order is
            // undefined, so which match wins is not fixed.
            defProp = propertySet.iterator().next();
        }
        return defProp;
    }

}
