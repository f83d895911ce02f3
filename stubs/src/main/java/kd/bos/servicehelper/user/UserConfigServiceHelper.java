// Stand-in for the host platform: UserConfigServiceHelper, written from its callers.
package kd.bos.servicehelper.user;

public class UserConfigServiceHelper {
}
