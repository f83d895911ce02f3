// Stand-in for the host platform: FlexEntityType, written from its callers.
package kd.bos.entity;

public class FlexEntityType extends MainEntityType {
    public FlexEntityType() {
    }

    public FlexEntityType(String name) {
        super(name);
    }
}
