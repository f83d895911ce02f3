// Stand-in for the host platform: SerializationUtils, written from its callers.
package kd.bos.dataentity.serialization;

public class SerializationUtils {
}
