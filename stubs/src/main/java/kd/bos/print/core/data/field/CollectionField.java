// Stand-in for the host platform: CollectionField, written from its callers.
package kd.bos.print.core.data.field;

public class CollectionField {
}
