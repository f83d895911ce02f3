/*
 * Maps the stored amortization style codes "1" to "4" to enum constants, with none ("-1") for any
 * other code.
 */
package kd.fi.gl.finalprocess.constant;

public enum AmortStyle {
    amortOnPeriodInCst("4"),
    amortOnPeriodInFix("2"),
    amortOnPeriodInAvr("1"),
    amortOnDate("3"),
    none("-1");
    public final String key;

    AmortStyle(String key) {
        this.key = key;
    }

    public boolean isCustom() {
        return this == amortOnPeriodInCst;
    }

    public boolean isAmortOnDate(String type) {
        // True only when type equals this constant's own key, for example
        // amortOnDate.isAmortOnDate("3").
        return key.equals(type);
    }

    public static AmortStyle getTypeEnum(String type) {
        // A null type throws NullPointerException from the String switch, while "-1" and unknown
        // codes both give none.
        switch (type) {
            case "3":
                return amortOnDate;
            case "4":
                return amortOnPeriodInCst;
            case "1":
                return amortOnPeriodInAvr;
            case "2":
                return amortOnPeriodInFix;
            default:
                return none;
        }
    }
}
