// Stand-in for the host platform: BasedataField, written from its callers.
package kd.bos.metadata.entity.businessfield;

public class BasedataField {
}
