// Stand-in for the host platform: IRegisterPropertyListener, written from its callers.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.RegisterPropertyArgs;

public interface IRegisterPropertyListener {
    default void registerSimpleProperty(RegisterPropertyArgs args) { }
    default void registerComplexProperty(RegisterPropertyArgs args) { }
}
