// Stand-in for the host platform: MetadataServiceHelper, written from its callers.
package kd.bos.servicehelper;

public class MetadataServiceHelper {
}
