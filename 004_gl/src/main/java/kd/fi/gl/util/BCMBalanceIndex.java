/*
 * Evaluates a fetch-type code against one balance row by column position rather than by
 * expression. Each code has two entries, a plain key and a key with an _ALL suffix, and each maps
 * to a small formula over positions in the column-name array. rowCountByFetchType reads those
 * columns from the row and combines them left to right with plus and minus.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class BCMBalanceIndex {
	/**
	 * Column names in a fixed order. The numbers in FETCHJTYPE_INDEX are positions in this array,
	 * so reordering or inserting a name changes what every formula reads.
	 */
	protected static final String[] BALANCE_INDEX = { "account", "currency", "hg",  "beginfor", "beginlocal",
		"beginqty", "endfor", "endlocal", "endqty", "yeardebitfor", "yeardebitlocal",
		"yeardebitqty", "yearcreditfor", "yearcreditlocal", "yearcreditqty", "debitfor",
		"debitlocal", "debitqty", "creditfor", "creditlocal", "creditqty" };
	
	/**
	 * Each formula is a start position followed by operator and position pairs. The plain key
	 * points at the for columns and the _ALL key at the local columns, except for quantity codes,
	 * which use the same qty column for both. JC and DC read the same column, as do JY and DY, so
	 * no debit/credit split is done here.
	 */
	protected static final Map<String,Object[]> FETCHJTYPE_INDEX = new HashMap<>();
	static {
		FETCHJTYPE_INDEX.put("C",new Object[]{3});//期初余额
		FETCHJTYPE_INDEX.put("C_ALL",new Object[]{4});//期初余额
		FETCHJTYPE_INDEX.put("Y",new Object[]{6});//期末余额
		FETCHJTYPE_INDEX.put("Y_ALL",new Object[]{7});//期末余额
		FETCHJTYPE_INDEX.put("JF",new Object[]{15});//借方
		FETCHJTYPE_INDEX.put("JF_ALL",new Object[]{16});//借方
		FETCHJTYPE_INDEX.put("DF",new Object[]{18});//贷方
		FETCHJTYPE_INDEX.put("DF_ALL",new Object[]{19});//贷方
		FETCHJTYPE_INDEX.put("JL",new Object[]{9});//借方累计
		FETCHJTYPE_INDEX.put("JL_ALL",new Object[]{10});//借方累计
		FETCHJTYPE_INDEX.put("DL",new Object[]{12});//贷方累计
		FETCHJTYPE_INDEX.put("DL_ALL",new Object[]{13});//贷方累计
		FETCHJTYPE_INDEX.put("QC",new Object[]{5});//数量期初
		FETCHJTYPE_INDEX.put("QC_ALL",new Object[]{5});//数量期初
		FETCHJTYPE_INDEX.put("QY",new Object[]{8});//数量期末
		FETCHJTYPE_INDEX.put("QY_ALL",new Object[]{8});//数量期末
		FETCHJTYPE_INDEX.put("QJF",new Object[]{17});//数量借方
		FETCHJTYPE_INDEX.put("QJF_ALL",new Object[]{17});//数量借方
		FETCHJTYPE_INDEX.put("QDF",new Object[]{20});//数量贷方
		FETCHJTYPE_INDEX.put("QDF_ALL",new Object[]{20});//数量贷方
		FETCHJTYPE_INDEX.put("QJL",new Object[]{11});//数量借方累计
		FETCHJTYPE_INDEX.put("QJL_ALL",new Object[]{11});//数量借方累计
		FETCHJTYPE_INDEX.put("QDL",new Object[]{14});//数量贷方累计
		FETCHJTYPE_INDEX.put("QDL_ALL",new Object[]{14});//数量贷方累计
		FETCHJTYPE_INDEX.put("CY",new Object[]{6,"-",9,"+",12});//统计余额=期末余额-借方累计+贷方累计
		FETCHJTYPE_INDEX.put("CY_ALL",new Object[]{7,"-",10,"+",13});
		FETCHJTYPE_INDEX.put("JFCY",new Object[]{6,"-",9,"+",12});//统计余额=期末余额-借方累计+贷方累计
		FETCHJTYPE_INDEX.put("JFCY_ALL",new Object[]{7,"-",10,"+",13});
		FETCHJTYPE_INDEX.put("DFCY",new Object[]{6,"-",9,"+",12});//统计余额=期末余额-借方累计+贷方累计
		FETCHJTYPE_INDEX.put("DFCY_ALL",new Object[]{7,"-",10,"+",13});
		FETCHJTYPE_INDEX.put("JC",new Object[]{3});//借方期初
		FETCHJTYPE_INDEX.put("JC_ALL",new Object[]{4});//借方期初
		FETCHJTYPE_INDEX.put("DC",new Object[]{3});//贷方期初
		FETCHJTYPE_INDEX.put("DC_ALL",new Object[]{4});//贷方期初
		FETCHJTYPE_INDEX.put("JY",new Object[]{6});//借方期末
		FETCHJTYPE_INDEX.put("JY_ALL",new Object[]{7});//借方期末
		FETCHJTYPE_INDEX.put("DY",new Object[]{6});//贷方期末
		FETCHJTYPE_INDEX.put("DY_ALL",new Object[]{7});//贷方期末
		FETCHJTYPE_INDEX.put("FS",new Object[]{15,"-",18});//发生额
		FETCHJTYPE_INDEX.put("FS_ALL",new Object[]{16,"-",19});//发生额
		FETCHJTYPE_INDEX.put("SY",new Object[]{15,"-",18});//本期差额
		FETCHJTYPE_INDEX.put("SY_ALL",new Object[]{16,"-",19});//本期差额
		FETCHJTYPE_INDEX.put("LJ",new Object[]{9,"-",12});//累计差额
		FETCHJTYPE_INDEX.put("LJ_ALL",new Object[]{10,"-",13});//累计差额
		FETCHJTYPE_INDEX.put("SL",new Object[]{9,"-",12});//本年累计差额
		FETCHJTYPE_INDEX.put("SL_ALL",new Object[]{10,"-",13});//本年累计差额
	}
		
	
		/**
		 * The key is fetchType plus _ALL when isBaseCurrency is true. For example, CY with true
		 * selects {7,"-",10,"+",13}, so endlocal 100, yeardebitlocal 30 and yearcreditlocal 10
		 * give 80.
		 */
		public static BigDecimal rowCountByFetchType(Row row,String fetchType,boolean isBaseCurrency) {
			String _ALL="";
			if(isBaseCurrency) {_ALL="_ALL";}
			Object[] fieldIndex = FETCHJTYPE_INDEX.get(fetchType+_ALL);
			// An unknown code fails here with a localized business exception that names the code.
			if(fieldIndex == null) {// 未知的取数类型
				throw new KDBizException(String.format("%1$s %2$s",
						ResManager.loadKDString("不支持取数类型", "BCMBalanceIndex_0", "fi-gl-mservice"), fetchType));
			}
			
			int baseIndex=(int) fieldIndex[0];
			BigDecimal baseValue = row.getBigDecimal(BALANCE_INDEX[baseIndex]);
			// A null start column counts as zero.
			BigDecimal result=baseValue==null?new BigDecimal("0"):baseValue;
			String flag;
			int index;
			// Odd positions hold the operator and the next slot holds its column, so even
			// positions are skipped and an operator other than + or - is ignored. No dc sign
			// adjustment is applied to the result.
			for(int i=1;i<fieldIndex.length;i++) {
				if(i%2==1) {
					flag=(String) fieldIndex[i];
					index=(int) fieldIndex[i+1];
					if("+".equals(flag)) {
						result=result.add(row.getBigDecimal(BALANCE_INDEX[index]));
					}else if("-".equals(flag)){
						result=result.subtract(row.getBigDecimal(BALANCE_INDEX[index]));
					}
				}
			}
			return result;
		}

	
}
