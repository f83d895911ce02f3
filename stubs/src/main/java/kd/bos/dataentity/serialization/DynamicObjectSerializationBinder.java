// Stand-in for the host platform: DynamicObjectSerializationBinder, written from its callers.
package kd.bos.dataentity.serialization;

public class DynamicObjectSerializationBinder {
}
