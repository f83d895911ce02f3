/*
 * Contract for property finders: loopProperty filters an entity's properties, loopCollection picks
 * one from several, and findDefaultProperty combines the two.
 */
package kd.fi.gl.util.findprop;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IPropFind {
    IDataEntityProperty findDefaultProperty();
    IDataEntityProperty loopCollection(Set<IDataEntityProperty> propertySet);
    Set<IDataEntityProperty> loopProperty(DataEntityPropertyCollection properties);
}
