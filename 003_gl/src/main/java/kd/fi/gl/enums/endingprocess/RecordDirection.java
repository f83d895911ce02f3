/*
 * Account or record direction as 1 for debit, -1 for credit and 0 for self-adapting, parsed from
 * its string form.
 */
package kd.fi.gl.enums.endingprocess;

public enum RecordDirection {

    DEBIT(1),
    SELF_ADAPTION(0),
    CREDIT(-1);

    public final int value;

    RecordDirection(int value) {this.value = value;}

    public static RecordDirection of(String dc) {
        // Parses numerically, so "01" gives DEBIT; non-numeric or null input throws
        // NumberFormatException before the switch.
        int value = Integer.parseInt(dc);
        switch (value) {
            case 1:
                return DEBIT;
            case -1:
                return CREDIT;
            case 0:
                return SELF_ADAPTION;
            default:
                // Any other integer, such as 2, is rejected.
                throw new IllegalArgumentException(String.format("undefined account direction [%s].", dc));
        }
    }

    public boolean ifSelfAdapted() {
        return this == SELF_ADAPTION;
    }
}
