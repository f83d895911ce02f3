// Stand-in for the host platform: BusinessDataServiceHelper, written from its callers.
package kd.bos.servicehelper;

public class BusinessDataServiceHelper {
}
