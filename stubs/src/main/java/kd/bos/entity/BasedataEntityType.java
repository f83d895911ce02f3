// Stand-in for the host platform: BasedataEntityType, written from its callers.
package kd.bos.entity;

/** The type of base data: objects with a "number" and a "name", sharing no master id. */
public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }

    public int getMasteridType() {
        return 0;
    }

    public String getMasteridPropName() {
        return "";
    }
}
