// Stand-in for the host platform: BaseDataRefrenceHelper, written from its callers.
package kd.bos.servicehelper.basedata;

public class BaseDataRefrenceHelper {
}
