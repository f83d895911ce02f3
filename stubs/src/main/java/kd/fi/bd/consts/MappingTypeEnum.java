// Stand-in for the host platform (its other module, fi.bd): MappingTypeEnum, written from its callers.
package kd.fi.bd.consts;

/** How the accounts of two books map: account by account ("0") or primary to secondary book ("1"). */
public enum MappingTypeEnum {
    PER_ACCOUNT("0"), PRIMARY_SECONDARY("1");

    private final String value;

    MappingTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
