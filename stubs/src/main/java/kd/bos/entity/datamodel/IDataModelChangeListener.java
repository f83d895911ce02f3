// Stand-in for the host platform: IDataModelChangeListener, written from its callers.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/** What the model tells its listeners (the bound plug-ins) when its data changes. */
public interface IDataModelChangeListener {
    default void beforePropertyChanged(PropertyChangedArgs e) { }
    default void propertyChanged(PropertyChangedArgs e) { }
    default void afterAddRow(AfterAddRowEventArgs e) { }
    default void beforeDeleteRow(BeforeDeleteRowEventArgs e) { }
    default void afterDeleteRow(AfterDeleteRowEventArgs e) { }
}
