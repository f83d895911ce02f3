// Stand-in for the host platform: IUserService, written from its callers.
package kd.bos.service;

public class IUserService {
}
