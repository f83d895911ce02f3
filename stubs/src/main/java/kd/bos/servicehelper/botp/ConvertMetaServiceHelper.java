// Stand-in for the host platform: ConvertMetaServiceHelper, written from its callers.
package kd.bos.servicehelper.botp;

public class ConvertMetaServiceHelper {
}
