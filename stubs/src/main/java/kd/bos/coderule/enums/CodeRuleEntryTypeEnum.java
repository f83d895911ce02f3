// Stand-in for the host platform: CodeRuleEntryTypeEnum, written from its callers.
package kd.bos.coderule.enums;

/** The kinds of code rule entries, by their attribute type value. */
public enum CodeRuleEntryTypeEnum {
    TYPE_FIX_TEXT("1"), TYPE_SYSTEM_TIME_FIELD("2"), TYPE_DATE_FIELD("3"), TYPE_ITEM_FIELD("4"), TYPE_SEQ("5"),
    TYPE_RANDOM_NUMBER("6");

    private final String value;

    CodeRuleEntryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static CodeRuleEntryTypeEnum getEnums(String value) {
        for (CodeRuleEntryTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
