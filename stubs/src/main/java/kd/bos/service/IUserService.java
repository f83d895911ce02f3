// Stand-in for the host platform: IUserService, written from its callers.
package kd.bos.service;

/** The view's user service. */
public interface IUserService {
    /** The one a view hands out (callers pass its class name on and make a new one by reflection). */
    class Default implements IUserService {
    }
}
