// Stand-in for the host platform: DataEntitySerializer, written from its callers.
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {
}
