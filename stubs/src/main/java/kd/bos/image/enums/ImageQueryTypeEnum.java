// Stand-in for the host platform: ImageQueryTypeEnum, written from its callers.
package kd.bos.image.enums;

/** What image lookups are keyed by. */
public enum ImageQueryTypeEnum {
    BillId("billid");

    private final String field;

    ImageQueryTypeEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
