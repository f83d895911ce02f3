/*
 * Field keys of the period-close form: finance organisation, accounting period, book type and
 * period type.
 */
package kd.fi.gl.closeperiod.constant;

public class PeriodCloseConstant {


	// 财务组织
    public static final String FIELD_ORG = "periodcloseorg";
    
    // 会计期间
    public static final String FIELD_PERIOD = "periodedit";

    // 账簿类型
    public static final String FIELD_BOOKS = "bookscombo";
    
	// 期间类型
	 public static final String FIELD_PERIODTYPE = "periodtype";
    
}
