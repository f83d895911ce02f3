// Stand-in for the host platform: SystemParamServiceHelper, written from its callers.
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
}
