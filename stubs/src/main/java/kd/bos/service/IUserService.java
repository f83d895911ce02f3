// Stand-in for the host platform: IUserService, written from its callers.
package kd.bos.service;

/** The view's user service. */
public interface IUserService {
}
