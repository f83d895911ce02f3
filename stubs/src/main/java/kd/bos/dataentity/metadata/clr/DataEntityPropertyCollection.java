// Stand-in for the host platform: DataEntityPropertyCollection, written from its callers.
package kd.bos.dataentity.metadata.clr;

public class DataEntityPropertyCollection {
}
