/*
 * Holds fixed lookup tables keyed by short fetch-type codes, built once in the static block and
 * handed out through read-only map views. For each code, one table gives a select expression
 * aliased to that code, and another lists the raw balance columns that expression reads. Two
 * further tables group the codes whose expressions read dc, and the credit-side codes whose value
 * is a negated amount. The string constants are plain keys kept next to these tables.
 */
package kd.fi.gl.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BCMAcctFiled {

	/**
	 * Plain string keys that are matched exactly, so note that ACCT is upper case while the rest
	 * are lower or camel case.
	 */
	public static final String FY = "fy";
	public static final String PERIOD = "period";
	public static final String ACCT = "ACCT";
	public static final String ORG = "org";
	public static final String ACCOUNT_RECLASS = "accountreclass";
	public static final String FORMULANAME = "formulaName";
	public static final String COMMPARAM = "commParam";
	public static final String PARAM_ACCT = "param";
	public static final String SCOPE_PERIOD = "scopePeriod";
	public static final String ISADJUST_PERIOD = "isAdjustPeriod";

	/**
	 * Codes whose expressions read one column each. C, Y, QC and QY flip the sign when dc is '-1',
	 * and the others pass the column through with the code as alias.
	 */
	private static final Map<String, String> FETCHJTYPE_BALANCE = new HashMap<String, String>();
	private static final Map<String, String> FETCHJTYPE_ACCT;
	private static final Map<String, List<String>> FETCHJTYPE_DC;
	private static final Map<String, List<String>> FETCHJTYPE_D;
	private static final Map<String, List<String>> FETCHJTYPE_FIELD;
	
	static {

		FETCHJTYPE_BALANCE.put("C","case when dc=='-1' then -1*beginlocal else beginlocal end as C");
		FETCHJTYPE_BALANCE.put("Y","case when dc=='-1' then -1*endlocal else endlocal end as Y");
		FETCHJTYPE_BALANCE.put("JF","debitlocal JF");
		FETCHJTYPE_BALANCE.put("DF","creditlocal DF");
		FETCHJTYPE_BALANCE.put("JL","yeardebitlocal JL");
		FETCHJTYPE_BALANCE.put("DL","yearcreditlocal DL");

		// 数量相关
		FETCHJTYPE_BALANCE.put("QC","case when dc=='-1' then -1*beginqty else beginqty end as QC");
		FETCHJTYPE_BALANCE.put("QY","case when dc=='-1' then -1*endqty else endqty end as QY");
		FETCHJTYPE_BALANCE.put("QJF","debitqty QJF");
		FETCHJTYPE_BALANCE.put("QDF","creditqty QDF");
		FETCHJTYPE_BALANCE.put("QJL","yeardebitqty QJL");
		FETCHJTYPE_BALANCE.put("QDL","yearcreditqty QDL");

		// Derived amounts built from several columns. Each expression is aliased to its code, so
		// the result column carries the code as its name.
		FETCHJTYPE_ACCT = new HashMap<String, String>();

		// CY is endlocal - yeardebitlocal + yearcreditlocal, negated when dc is '-1'. For example,
		// 100, 30 and 10 give 80, or -80 when dc is '-1'.
		String CY="(endlocal-yeardebitlocal+yearcreditlocal)";
		FETCHJTYPE_ACCT.put("CY", "case when dc=='-1' then "+CY+"*-1 else "+CY+" end as CY");

		// JFCY keeps this difference only when it is positive, and DFCY keeps its negation only
		// when it is negative, so at most one of the two is non-zero. A difference of -50 gives
		// JFCY 0 and DFCY 50. Neither expression looks at dc.
		String JFCY="endlocal-(yeardebitlocal-yearcreditlocal)";
		FETCHJTYPE_ACCT.put("JFCY", "case when "+JFCY+">0 then "+JFCY+" else 0 end as JFCY");

		String DFCY="endlocal-(yeardebitlocal-yearcreditlocal)";
		FETCHJTYPE_ACCT.put("DFCY", "case when "+DFCY+"<0 then ("+DFCY+")*-1 else 0 end as DFCY");

		// 借/贷方余额
		//@formatter:off
		FETCHJTYPE_ACCT.put("JC","case when beginlocal>0 then beginlocal else 0 end as JC");//借方期初
		FETCHJTYPE_ACCT.put("DC","case when beginlocal*-1>0 then beginlocal*-1 else 0 end as DC");//贷方期初
		FETCHJTYPE_ACCT.put("JY","case when endlocal>0 then endlocal else 0 end as JY");//借方期末
		FETCHJTYPE_ACCT.put("DY","case when endlocal*-1>0 then endlocal*-1 else 0 end as DY");//贷方期末
		// SY repeats the FS expression and SL repeats LJ, so either code of each pair yields the
		// same value.
		FETCHJTYPE_ACCT.put("FS","case when dc=='-1' then (debitlocal-creditlocal)*-1 else debitlocal-creditlocal end as FS");//发生额
		FETCHJTYPE_ACCT.put("SY","case when dc=='-1' then (debitlocal-creditlocal)*-1 else debitlocal-creditlocal end as SY");// 本期差额
		FETCHJTYPE_ACCT.put("LJ","case when dc=='-1' then (yeardebitlocal-yearcreditlocal)*-1 else yeardebitlocal-yearcreditlocal end as LJ");// 累计差额
		FETCHJTYPE_ACCT.put("SL","case when dc=='-1' then (yeardebitlocal-yearcreditlocal)*-1 else yeardebitlocal-yearcreditlocal end as SL");// 本年累计差额

		//求余额
		FETCHJTYPE_DC = new HashMap<String, List<String>>();
		FETCHJTYPE_DC.put("C", Arrays.asList("dc", "beginlocal"));//期初余额
		FETCHJTYPE_DC.put("Y", Arrays.asList("dc", "endlocal"));//期末余额
		FETCHJTYPE_DC.put("QC", Arrays.asList("dc", "beginqty"));//数量期初
		FETCHJTYPE_DC.put("QY", Arrays.asList("dc", "endqty"));//数量期末
		FETCHJTYPE_DC.put("CY", Arrays.asList("dc", "endlocal","yeardebitlocal","yearcreditlocal"));//统计余额=期末余额-累计借方+累计贷方
		FETCHJTYPE_DC.put("FS", Arrays.asList("dc", "debitlocal","creditlocal"));//本期发生额
		FETCHJTYPE_DC.put("SY", Arrays.asList("dc", "debitlocal","creditlocal"));
		FETCHJTYPE_DC.put("LJ", Arrays.asList("dc", "yeardebitlocal","yearcreditlocal"));//累计差额
		FETCHJTYPE_DC.put("SL", Arrays.asList("dc", "yeardebitlocal","yearcreditlocal"));

		// Only DFCY, DC and DY appear here, the codes whose value is an amount negated when it is
		// below zero, each with the columns it reads.
		FETCHJTYPE_D = new HashMap<String, List<String>>();
		FETCHJTYPE_D.put("DFCY", Arrays.asList("endlocal", "yeardebitlocal","yearcreditlocal"));//统计余额=期末余额-累计借方+累计贷方
		FETCHJTYPE_D.put("DC", Collections.singletonList("beginlocal"));//贷方期初
		FETCHJTYPE_D.put("DY", Collections.singletonList("endlocal"));//贷方期末

		// Every code of the two expression maps appears here with the raw columns its expression
		// reads, without dc.
		FETCHJTYPE_FIELD = new HashMap<String, List<String>>();
		FETCHJTYPE_FIELD.put("C", Collections.singletonList("beginlocal"));
		FETCHJTYPE_FIELD.put("Y", Collections.singletonList("endlocal"));
		FETCHJTYPE_FIELD.put("JF", Collections.singletonList("debitlocal"));
		FETCHJTYPE_FIELD.put("DF", Collections.singletonList("creditlocal"));
		FETCHJTYPE_FIELD.put("JL", Collections.singletonList("yeardebitlocal"));
		FETCHJTYPE_FIELD.put("DL", Collections.singletonList("yearcreditlocal"));
		FETCHJTYPE_FIELD.put("QC", Collections.singletonList("beginqty"));
		FETCHJTYPE_FIELD.put("QY", Collections.singletonList("endqty"));
		FETCHJTYPE_FIELD.put("QJF", Collections.singletonList("debitqty"));
		FETCHJTYPE_FIELD.put("QDF", Collections.singletonList("creditqty"));
		FETCHJTYPE_FIELD.put("QJL", Collections.singletonList("yeardebitqty"));
		FETCHJTYPE_FIELD.put("QDL", Collections.singletonList("yearcreditqty"));
		FETCHJTYPE_FIELD.put("CY", Arrays.asList("endlocal","yeardebitlocal","yearcreditlocal"));
		FETCHJTYPE_FIELD.put("JFCY", Arrays.asList("endlocal","yeardebitlocal","yearcreditlocal"));
		FETCHJTYPE_FIELD.put("DFCY", Arrays.asList("endlocal","yeardebitlocal","yearcreditlocal"));
		FETCHJTYPE_FIELD.put("JC", Collections.singletonList("beginlocal"));//借方期初
		FETCHJTYPE_FIELD.put("DC", Collections.singletonList("beginlocal"));//贷方期初
		FETCHJTYPE_FIELD.put("JY", Collections.singletonList("endlocal"));//借方期末
		FETCHJTYPE_FIELD.put("DY", Collections.singletonList("endlocal"));//贷方期末
		FETCHJTYPE_FIELD.put("FS", Arrays.asList("debitlocal","creditlocal"));
		FETCHJTYPE_FIELD.put("SY", Arrays.asList("debitlocal","creditlocal"));
		FETCHJTYPE_FIELD.put("LJ", Arrays.asList("yeardebitlocal","yearcreditlocal"));
		FETCHJTYPE_FIELD.put("SL", Arrays.asList("yeardebitlocal","yearcreditlocal"));
		//@formatter:on
	}


	/**
	 * Each getter wraps its static map in an unmodifiable view, so callers cannot add or remove
	 * codes. The lists inside are returned as they are stored.
	 */
	public static Map<String, String> getFetchTypeBalance() {
		return Collections.unmodifiableMap(FETCHJTYPE_BALANCE);
	}

	public static Map<String, String> getFetchTypeAcct() {
		return Collections.unmodifiableMap(FETCHJTYPE_ACCT);
	}

	public static Map<String, List<String>> getfetchjtype_dc() {
		return Collections.unmodifiableMap(FETCHJTYPE_DC);
	}

	public static Map<String, List<String>> getfetchjtype_d() {
		return Collections.unmodifiableMap(FETCHJTYPE_D);
	}

	public static Map<String, List<String>> getFetchjtype_field() {
		return Collections.unmodifiableMap(FETCHJTYPE_FIELD);
	}
}
