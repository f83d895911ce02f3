// Stand-in for the host platform: IRegisterPropertyListener, written from its callers.
package kd.bos.entity.datamodel;

public class IRegisterPropertyListener {
}
