/*
 * Shared string constants used as key names; lookups match them case-sensitively, and ACCT is
 * upper case while the other values are lower or camel case.
 */
package kd.fi.gl.acct.param;

public class BCMAcctFiledParam {
    public static final String FY="fy";
    public static final String PERIOD="period";
    public static final String ACCT="ACCT";
    public static final String ORG="org";
    public static final String ACCOUNT_RECLASS="accountreclass";
    public static final String FORMULANAME="formulaName";
    public static final String COMMPARAM="commParam";
    public static final String PARAM_ACCT="param";
    public static final String REF_PARAM="ref_param";
    public static final String SCOPE_PERIOD="scopePeriod";
    public static final String ISADJUSTPERIOD="isAdjustPeriod";

}
