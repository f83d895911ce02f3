// Stand-in for the host platform: ITimeService, written from its callers.
package kd.bos.service;

/** The view's time service. */
public interface ITimeService {
}
