/*
 * Common field names plus helpers that build dotted and underscored field paths; the derived
 * constants are assembled from the base names by join.
 */
package kd.fi.gl.constant;

public class GLField {
	public static final String ID = "id";
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	// 核算组织
	public static final String ORG = "org";
	// 账簿类型
	public static final String BOOKTYPE = "booktype";
	// 账簿
	public static final String BOOK = "book";
	// 期间
	public static final String PERIOD = "period";
	public static final String PERIODTYPE = "periodtype";
	// 币别
	public static final String CURRENCY = "currency";
	//科目表
	public static final String ACCTTABLE = "accounttable";
	// 科目
	public static final String ACCT = "account";
	// 辅助核算
	public static final String ASSGRP = "assgrp";
	// 基础币
	public static final String BASE_CURRENCY = "basecurrency";
	// 計量單位
	public static final String UNIT = "measureunit";

	public static final String COMMA = ",";

	public static final String POINT = ".";

	public static final String BLANK_SPACE = " ";

	/**
	 * join reads POINT, which is a compile-time constant, so it already holds "." when these
	 * initializers run; this yields "org.id".
	 */
	public static final String ORG_ID = join(ORG, ID);
	public static final String BOOKTYPE_ID = join(BOOKTYPE, ID);
	public static final String BOOK_ID = join(BOOK, ID);
	public static final String PERIOD_ID = join(PERIOD, ID);
	public static final String CURRENCY_ID = join(CURRENCY, ID);
	public static final String ACCTTABLE_ID = join(ACCTTABLE, ID);
	public static final String ACCT_ID = join(ACCT, ID);
	// 辅助核算
	public static final String ASSGRP_ID = join(ASSGRP, ID);

	public static final String BASECURRENCY_ID = join(BASE_CURRENCY, ID);
	// 計量單位
	public static final String UNIT_ID = join(UNIT, ID);

	public static final String MUL_BASEDATA_FIELD = "multiplechoiceorg";

	public static final String PERIOD_QUARTER = "periodquarter";

	public static final String PERIOD_YEAR = "periodyear";

	/**
	 * Underscore form, e.g. id_("org") gives "org_id", unlike id which gives "org.id".
	 */
	public static String id_(String fieldName){
		return fieldName + "_id";
	}

	public static String id(String fieldName){
		return fieldName + ".id";
	}

	/**
	 * Puts a dot only between items, so join("a", "b", "c") gives "a.b.c" and no arguments give
	 * ""; a null item appends "null".
	 */
	public static String join(String ...fields){
		StringBuilder str = new StringBuilder();
		for (String f:fields){
			if(str.length()>0){
				str.append(POINT);
			}
			str.append(f);
		}
		return str.toString();
	}

}
