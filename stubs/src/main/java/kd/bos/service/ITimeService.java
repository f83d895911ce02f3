// Stand-in for the host platform: ITimeService, written from its callers.
package kd.bos.service;

/** The view's time service. */
public interface ITimeService {
    /** The one a view hands out (callers pass its class name on and make a new one by reflection). */
    class Default implements ITimeService {
    }
}
