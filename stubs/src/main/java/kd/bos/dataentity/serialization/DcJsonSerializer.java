// Stand-in for the host platform: DcJsonSerializer, written from its callers.
package kd.bos.dataentity.serialization;

public class DcJsonSerializer {
}
