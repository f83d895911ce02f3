// Stand-in for the host platform: UserServiceHelper, written from its callers.
package kd.bos.servicehelper.user;

public class UserServiceHelper {
}
