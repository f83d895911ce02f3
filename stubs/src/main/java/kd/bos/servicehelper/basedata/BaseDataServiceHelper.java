// Stand-in for the host platform: BaseDataServiceHelper, written from its callers.
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {
}
