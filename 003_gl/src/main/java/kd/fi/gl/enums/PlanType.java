/*
 * Codes plan types FIXED, ENDLOCAL and VOUCHER as "0", "1" and "2".
 */
package kd.fi.gl.enums;

public enum  PlanType{
    FIXED("0"),ENDLOCAL("1"),VOUCHER("2");

        private String type;

        PlanType(String type) {
            this.type = type;
        }

        public String getValue() {
            return type;
        }

        /**
         * Unknown codes fall back to FIXED rather than failing, so "7" gives FIXED; null throws
         * NullPointerException.
         */
        public static PlanType getType(String value){
            switch (value){
                case  "0" :
                    return FIXED;
                case  "1":
                    return ENDLOCAL;
                case  "2" :
                    return VOUCHER;
                default :
                    return FIXED;
            }
        }
}
