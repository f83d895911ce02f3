/*
 * Fills a caller-supplied map with report figures, keyed by a report item number followed by a
 * digit that names the column (current period, previous period, prior year, and so on). It also
 * rewrites formula descriptions that use such keys into readable labels. Each get method calls
 * TaxReportFormHelper.collectBal for one report and period, then pairs result rows by position
 * with item numbers from the parent organization's edit records. The same map is mutated and
 * returned, so several get calls can fill one shared map. translateDesc reverses the keying: it
 * finds seven-digit tokens, splits each into a six-digit item number and a one-digit suffix, and
 * replaces the token with a localized label.
 */
package kd.fi.gl.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.FdaFormUtil;
import kd.fi.gl.util.TaxReportFormHelper;

/**
 * 财务指标定义获取值的辅助类
 */
public class FdaFinancialKpiGetValueHelp {	
	/**
     * 获取资产负债表基本信息
    */
	public static Map<String, BigDecimal> getBalanceValue(List<Long> orgIds,Set<Long> childOrgSet,Long orgViewId,
			  Long bookTypeId,Long accTableId,Long periodTypeId , Long periodId ,
			  int amtprecision,Map<String, BigDecimal> map){	
		//资产表项		
		List<List<BigDecimal>> resultList =TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, "balancesheet",
				"assetentryentity",amtprecision, true);
		// An empty asset result leaves the map untouched for that side; the equity side below is
		// still collected on its own.
		if(!resultList.isEmpty()){	
			//处理报表的手工折叠数据
			dealBalanceSheetEdit(resultList, map, orgIds, accTableId, bookTypeId,"assetentryentity");		
		}
		//权益类表项
		List<List<BigDecimal>> equiteyResultList =TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, "balancesheet",
				"equityentryentity",amtprecision, true);
		// Equity keys follow the same scheme as asset keys, so an item number present on both
		// sides ends up with the equity value, because it is written second.
		if(!equiteyResultList.isEmpty()){		
			//处理报表的手工折叠数据
			dealBalanceSheetEdit(equiteyResultList, map, orgIds, accTableId, bookTypeId,"equityentryentity");
		}
		// The returned object is the map that was passed in, not a copy.
		return map;
	}
	/**
     * 处理资产负债表的手工折叠数据
    */
	private static Map<String, BigDecimal> dealBalance(List<List<BigDecimal>> resultList,Map<String, BigDecimal> map,List<Long> orgIds,Long acctTableId,Long acctBookTypeId){
		// Edit records are looked up for the parent of orgIds only, so every organization in the
		// list shares one row-to-item layout.
		Long orgId=TaxReportFormHelper.getParentOrg(orgIds);  	  
		DynamicObjectCollection balsheetCol = TaxReportFormHelper.getBalSheets(Collections.singleton(orgId),acctTableId,new QFilter("booktype","=",acctBookTypeId).toArray());
		//如果资产负债表手工折叠不存在，直接返回map
		if(balsheetCol.isEmpty()){
			return map;
		}
		// Parallel lists in fold-row order: the asset item number and the equity item number of
		// the same row.
		List<String> itemList1 = new ArrayList<String>();
		List<String> itemList2 = new ArrayList<String>();
		for (DynamicObject dyn : balsheetCol) {		
			itemList1.add(dyn.getString("asset"));
			itemList2.add(dyn.getString("equity"));
		}
		// Row i of resultList pairs with fold row i. Columns 0 and 1 go to the asset item with
		// suffixes 1 and 2, and columns 2 and 3 go to the equity item with suffixes 1 and 2.
		// resultList may not have more rows than balsheetCol, or get(i) throws
		// IndexOutOfBoundsException.
		for(int i=0;i<resultList.size();i++){
			map.put(itemList1.get(i)+"1",resultList.get(i).get(0));
			map.put(itemList1.get(i)+"2",resultList.get(i).get(1));
			map.put(itemList2.get(i)+"1",resultList.get(i).get(2));
			map.put(itemList2.get(i)+"2",resultList.get(i).get(3));
		}
		return map;
	}
	
	/**
	 * Picks a layout from the metadata of gl_balancesheetedit. If that entity has its own entry
	 * named entryName, one item list is read for that side and only columns 0 and 1 are mapped.
	 * Otherwise, if it has a shared "entryentity", each row carries both an asset and an equity
	 * number, and four columns are mapped. If neither entry exists, nothing is written.
	 */
	private static void dealBalanceSheetEdit(List<List<BigDecimal>> resultList,Map<String, BigDecimal> map,List<Long> orgIds,Long acctTableId,Long acctBookTypeId,String entryName){
		Long orgId=TaxReportFormHelper.getParentOrg(orgIds);
		MainEntityType balancesheetEdit=EntityMetadataCache.getDataEntityType("gl_balancesheetedit");
		Set<String> glBalanceSheetEntries = balancesheetEdit.getAllEntities().keySet();
		if(glBalanceSheetEntries.contains(entryName)){
			// Rows are filtered by parent org, account table and book type, and come from the
			// entry for this side only.
			DynamicObjectCollection balsheetCol = TaxReportFormHelper.getBalSheetsByEntryName(Collections.singleton(orgId),acctTableId,new QFilter("booktype","=",acctBookTypeId).toArray(),entryName);
			// A null collection skips the mapping, leaving this side's keys absent.
			if(balsheetCol!=null){
				List<String> itemList = new ArrayList<String>(balsheetCol.size());
				for (DynamicObject dyn : balsheetCol) {	
					// The entry name decides which field holds the item number: "asset" for the
					// asset entry, "equity" for any other.
					if("assetentryentity".equals(entryName))
						itemList.add(dyn.getString("asset"));
					else itemList.add(dyn.getString("equity"));
				}
				// Example: if fold row 0 holds item 100101 and result row 0 is [a, b], the map
				// gains "1001011"=a and "1001012"=b.
				for(int i=0;i<resultList.size();i++){
					map.put(itemList.get(i)+"1",resultList.get(i).get(0));
					map.put(itemList.get(i)+"2",resultList.get(i).get(1));
				}
			}
		}else if(glBalanceSheetEntries.contains("entryentity")){
			DynamicObjectCollection balsheetCol = TaxReportFormHelper.getBalSheets(Collections.singleton(orgId),acctTableId,new QFilter("booktype","=",acctBookTypeId).toArray());
			//如果资产负债表手工折叠不存在，直接返回
			if(balsheetCol.isEmpty()){
				// With no fold rows, nothing is written for this side.
				return;
			}
			List<String> itemList1 = new ArrayList<String>(balsheetCol.size());
			List<String> itemList2 = new ArrayList<String>(balsheetCol.size());
			for (DynamicObject dyn : balsheetCol) {		
				itemList1.add(dyn.getString("asset"));
				itemList2.add(dyn.getString("equity"));
			}
			// This is the shared-entry layout, so columns 2 and 3 are read here too. Each result
			// row must have four values, and resultList may not outnumber balsheetCol.
			for(int i=0;i<resultList.size();i++){
				map.put(itemList1.get(i)+"1",resultList.get(i).get(0));
				map.put(itemList1.get(i)+"2",resultList.get(i).get(1));
				map.put(itemList2.get(i)+"1",resultList.get(i).get(2));
				map.put(itemList2.get(i)+"2",resultList.get(i).get(3));
			}		
		}
	}
	
	/**
     * 获取利润表基本信息，isNeedPreYear为true时同时获取上年同期数据
    */
	public static Map<String, BigDecimal> getIncomeValue(List<Long> orgIds,Set<Long> childOrgSet,Long orgViewId,
			  Long bookTypeId,Long accTableId,Long periodTypeId , Long periodId ,
			  int amtprecision,Map<String, BigDecimal> map,boolean isNeedPreYear){			
		List<List<BigDecimal>> resultList =TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, "income",
				2,amtprecision);
		//处理报表的手工折叠数据
		Long orgId=TaxReportFormHelper.getParentOrg(orgIds);  	  
		// The edit rows are read once and reused for the prior-year mapping, so both periods use
		// the same row-to-item pairing.
		DynamicObjectCollection incomeeditEntryCol =TaxReportFormHelper.getIncomeEdit(Collections.singleton(orgId),accTableId,"income",new QFilter("booktype","=",bookTypeId).toArray());
		// The prior-year fetch is nested here, so if the current period returns no rows, the prior
		// year is not fetched either.
		if(!resultList.isEmpty()){
			map=dealShowincome(resultList,map,1,incomeeditEntryCol);	
			//获取上一年度同期数据
			if(isNeedPreYear){
				DynamicObject preYearPeriodDyn = FdaFormUtil.getSamePeriodOfYear(periodId, 1);		
			    // If no matching period exists, id 0 is still passed to collectBal; only a
			    // non-empty result leads to mapping.
			    long preYearPeriodId = preYearPeriodDyn==null ? 0 :preYearPeriodDyn.getLong("id");
			    resultList =TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, preYearPeriodId, "income",
					2,amtprecision);
			    if(!resultList.isEmpty()){
				    // Suffix base 3 writes keys ending in 3 and 4, so the current-period keys
				    // ending in 1 and 2 are kept.
				    map=dealShowincome(resultList,map,3,incomeeditEntryCol);
			    }
			}
		}
		return map;
	}
	
	/**
     * 处理利润表手工录入数据
    */
	
	private static Map<String, BigDecimal> dealShowincome(List<List<BigDecimal>> list,Map<String, BigDecimal> map,int able,DynamicObjectCollection incomeeditEntryCol){
		// ids gathers project references for one batch query. indexMap maps each row's balrowid to
		// its project; if balrowid repeats, the last entry wins.
		List<Long> ids = new ArrayList();
		Map<Integer, Long> indexMap= new HashMap<Integer, Long>();
		for (DynamicObject dyn : incomeeditEntryCol) {
			ids.add(dyn.getLong("project"));
			indexMap.put(dyn.getInt("balrowid"), dyn.getLong("project"));
		}
		//获取项目号
		DynamicObjectCollection items = QueryServiceHelper.query("gl_manage_rptitem", "id,number", new QFilter("id", "in", ids).toArray());
		Map<Long, String> itemNumbers  = new HashMap<Long, String>();
		for (DynamicObject item : items) {
			itemNumbers.put(item.getLong("id"), item.getString("number"));
		}
		// Result row i is looked up as balrowid i, so balrowid values are used as zero-based row
		// positions.
		for(int i=0;i<list.size();i++){
			// able is the suffix for column 0 and able+1 the suffix for column 1. With able=1 the
			// keys end in "1" and "2"; with able=3 they end in "3" and "4".
			map.put(itemNumbers.get(indexMap.get(i))+""+able,list.get(i).get(0));
			map.put(itemNumbers.get(indexMap.get(i))+""+(able+1),list.get(i).get(1));
		}
		return map;
	}
	/**
     * 获取税务调整单据基本数据
    */
	
	public static Map<String, BigDecimal> getTaxShowValue(List<Long> orgIds,Set<Long> childOrgSet,Long orgViewId,
			                                              Long bookTypeId,Long accTableId,Long periodTypeId , Long periodId ,
			                                              int amtprecision,Map<String, BigDecimal> map){
		List<String> itemlist = new ArrayList<String>();
		Long orgId=TaxReportFormHelper.getParentOrg(orgIds);  	  
		// Item numbers come in edit-row order; that order must match the row order collectBal
		// returns for "taxshow".
		DynamicObjectCollection incomeeditEntryCol =TaxReportFormHelper.getIncomeEdits(Collections.singleton(orgId),accTableId,"taxshow",new QFilter("booktype","=",bookTypeId).toArray());
		for (DynamicObject dyn : incomeeditEntryCol) {		
			itemlist.add(dyn.getString("number"));
		}
		List<List<BigDecimal>> resultList =TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, "taxshow",
				2,amtprecision);
		if(!resultList.isEmpty()){	
			// The loop is bounded by the item list, so resultList needs at least as many rows as
			// there are items.
			for(int i=0;i<itemlist.size();i++){
				map.put(itemlist.get(i)+"1",resultList.get(i).get(0));
				map.put(itemlist.get(i)+"2",resultList.get(i).get(1));
			}		
		}	
		//获取上期数据
		DynamicObject prePeriodDyn = FdaFormUtil.getPreviousPeriod(periodId);
		long prePeriodId = prePeriodDyn==null ? 0 :prePeriodDyn.getLong("id");
		// The previous-period fetch runs only when a previous period exists. Unlike
		// getIncomeValue, it runs even if the current period was empty.
		if(prePeriodDyn!=null){
			resultList =TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, prePeriodId, "taxshow",
					2,amtprecision);
			if(!resultList.isEmpty()){	
				for(int i=0;i<itemlist.size();i++){
					// Previous period uses suffixes 3 and 4 here, which dealDesp labels as
					// previous-period amount and cumulative.
					map.put(itemlist.get(i)+"3",resultList.get(i).get(0));
					map.put(itemlist.get(i)+"4",resultList.get(i).get(1));
				}		
			}	
		}
		//获取上年同期数据
		DynamicObject preYearPeriodDyn = FdaFormUtil.getSamePeriodOfYear(periodId, 1);		
		long preYearPeriodId = preYearPeriodDyn==null ? 0 :preYearPeriodDyn.getLong("id");
		// Same period of last year goes to suffixes 5 and 6, the last pair dealDesp can label.
		if(preYearPeriodDyn!=null){
		    resultList =TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, preYearPeriodId, "taxshow",
				2,amtprecision);
		    if(!resultList.isEmpty()){	
				for(int i=0;i<itemlist.size();i++){
					map.put(itemlist.get(i)+"5",resultList.get(i).get(0));
					map.put(itemlist.get(i)+"6",resultList.get(i).get(1));
				}		
			}	
		}
		return map;
	}
	
	/**
     * 获取现金流量统计表数据
    */
	
	public static Map<String, BigDecimal> getCashFlowStatValue(List<Long> orgIds,Set<Long> childOrgSet,Long orgViewId,
			                                              Long bookTypeId,Long accTableId,Long periodTypeId , Long periodId ,
			                                              int amtprecision,Map<String, BigDecimal> map){
		// 本期数据
		List<List<BigDecimal>> resultList =TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, "cashflow",
				2,amtprecision);
		Long orgId=TaxReportFormHelper.getParentOrg(orgIds);  	  
		// Cash flow item numbers come from the edit records of type "cashflow" for the parent org
		// and book type.
		DynamicObjectCollection cashflowstatEntryCol =TaxReportFormHelper.getIncomeEdits(Collections.singleton(orgId), accTableId,"cashflow", new QFilter("booktype","=",bookTypeId).toArray());
		if(!resultList.isEmpty()){	
			// able=1 maps the current period; the subtotals read column 0.
			map= dealCashFlowStat(resultList,map,cashflowstatEntryCol,1);
		}
		//上年同期数据
		DynamicObject preYearPeriodDyn= FdaFormUtil.getSamePeriodOfYear(periodId, 1);
	    long preYearPeriodId =preYearPeriodDyn==null ? 0 :preYearPeriodDyn.getLong("id");
		// The prior-year result is processed with able=2, so its subtotals read column 1 of that
		// list, and its keys end in 2.
		if(preYearPeriodDyn!=null){
		    resultList =TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, preYearPeriodId, "cashflow",
					2,amtprecision);
			if(!resultList.isEmpty()){	
				map= dealCashFlowStat(resultList,map,cashflowstatEntryCol,2);	
			}	
		}
		return map;
	}
	/**
     * 处理现金流量统计表数据
    */
    private static Map<String, BigDecimal> dealCashFlowStat(List<List<BigDecimal>> list,Map<String, BigDecimal> map,DynamicObjectCollection cashflowstatEntryCol,int able){
		// Item numbers in edit-row order; item i is paired with result row i.
		List<String> itemlist = new ArrayList<>();
		for (DynamicObject dyn : cashflowstatEntryCol) {		
			itemlist.add(dyn.getString("number"));
		}
		// Detail items take column 0 for both able values, while the subtotals below read column
		// able-1.
		for(int i=0;i<itemlist.size();i++){
			map.put(itemlist.get(i)+able,list.get(i).get(0));
		}
		//经营活动现金流入小计
		BigDecimal cashIn1 = getSum(list, 2, 4,able);
	    map.put("100205"+able,cashIn1);
	    //经营活动现金流出小计
	    BigDecimal cashOut1 = getSum(list, 6, 9,able);
		map.put("100210"+able,cashOut1);
		//	经营活动产生的现金流量净额
		BigDecimal cashNet1  = cashIn1.subtract(cashOut1);
		map.put("100211"+able, cashNet1);
		//投资活动现金流入小计
		BigDecimal cashIn2 = getSum(list, 13, 17,able);
		map.put("100218"+able, cashIn2);
		//投资活动现金流出小计
		BigDecimal cashOut2 = getSum(list, 19, 22,able);
		map.put("100223"+able, cashOut2);
		//投资活动产生的现金流量净额
		BigDecimal cashNet2  = cashIn2.subtract(cashOut2);
		map.put("100224"+able,cashNet2);
		//筹资活动现金流入小计
		BigDecimal cashIn3 = getSum(list, 26, 28,able);
		map.put("100229"+able, cashIn3);
		//筹资活动现金流出小计
		BigDecimal cashOut3 = getSum(list, 30, 32,able);
		map.put("100233"+able, cashOut3);
		//筹资活动产生的现金流量净额
		BigDecimal cashNet3  = cashIn3.subtract(cashOut3);
		map.put("100234"+able,cashNet3);
		//三项净额加第35行
		BigDecimal cashNet  = cashNet1.add(cashNet2).add(cashNet3).add(list.get(34).get(able-1));
		map.put("100236"+able,cashNet);
		// The total from the previous step plus row 37 (index 36).
		BigDecimal cashBalance  = cashNet.add(list.get(36).get(able-1));
		map.put("100238"+able,cashBalance);
		//本期间接法净额	
		BigDecimal suppCashNet = getSum(list, 41, 56,able);
		map.put("100257"+able,suppCashNet);
		//現金及現金等價物淨增加额（减少）
		BigDecimal suppCashInc = list.get(62).get(able-1).subtract(list.get(63).get(able-1)).add(list.get(64).get(able-1)).subtract(list.get(65).get(able-1));
		map.put("100267"+able,suppCashInc);	
		return map;
	}
	    
	/**
	 * 转换公式描述信息
	 */
	public static String translateDesc(String desp,Long orgId){ 
		// A set so that a token repeated in the text is looked up once; String.replace later
		// changes every occurrence.
		Set<String> desps = new HashSet<>();
		// Any run of seven digits matches. A longer run is cut into back-to-back seven-digit
		// matches, so "12345678901234" yields "1234567" and "8901234".
		Pattern p = Pattern.compile("\\d{7}");  
		Matcher m = p.matcher(desp);    
		while(m.find()){
			desps.add(m.group());
		}
		Map<String, String> map =dealDesp(desps,orgId);
		// Tokens with no entry in the returned map are left unchanged in the text.
		for(Map.Entry<String, String> entry : map.entrySet()){
			String key = entry.getKey();
			desp = desp.replace(key, entry.getValue());
		}
		return desp;
	}
	/**
	 * 解析公式信息
	 */
	private static Map<String, String> dealDesp(Set<String> desps,Long orgId){
			Map<String, String> map = new HashMap<>();
			Map<String, String> codeValueMap = new HashMap<>();
			List<String> names = new ArrayList<String>();
			for(String item:desps){
				// The first six characters are the item number and the rest is the column suffix.
				// For "1002051" and "1002052", codeValueMap gets "100205" -> "1,2" and names gets
				// "100205" once.
				String key = item.substring(0, 6);
				if(!codeValueMap.containsKey(key)) {
					codeValueMap.put(item.substring(0, 6), item.substring(6));
					names.add(item.substring(0, 6));
					
				} else {
					codeValueMap.put(item.substring(0, 6), codeValueMap.get(key)+","+item.substring(6));
				}
			}	
			// Limits the lookup to report items that this organization may use under base-data
			// control.
			QFilter orgFilter=BaseDataServiceHelper.getBaseDataFilter("gl_manage_rptitem", orgId);
			QFilter numberFilter=new QFilter("number","in",names);
			DynamicObjectCollection dyns = QueryServiceHelper.query("gl_manage_rptitem", "name,number,rptunit",new QFilter[]{orgFilter,numberFilter});
			for(DynamicObject dyn:dyns){
					String number=dyn.getString("number");
					String name=dyn.getString("name");
					String rptunit=dyn.getString("rptunit");
					// Every returned number was put in codeValueMap, so the split finds at least
					// one suffix.
					String suffixStr = codeValueMap.get(number);
					String[] suffixs = suffixStr.split(",");
					for(String suffix:suffixs){
						// Balance sheet items: suffix 1 gets the opening-balance label and any
						// other suffix gets the closing-balance label.
						if("gl_balancesheet".equals(rptunit)){
							if("1".equals(suffix)){
								map.put(number+suffix,String.format(ResManager.loadKDString("%s.期初余额", 
										"FdaFinancialKpiGetValueHelp_0", "fi-gl-mservice"), name ));
							} else {
								map.put(number+suffix,String.format(ResManager.loadKDString("%s.期末余额", 
			 						"FdaFinancialKpiGetValueHelp_1", "fi-gl-mservice"), name ));
							}
						} else if("gl_cashflowstat".equals(rptunit)) {
							if("1".equals(suffix)){
								map.put(number+suffix,String.format(ResManager.loadKDString("%s.金额", 
										"FdaFinancialKpiGetValueHelp_2", "fi-gl-mservice"), name ));
							} else {
								map.put(number+suffix,String.format(ResManager.loadKDString("%s.上年同期金额", 
			 						"FdaFinancialKpiGetValueHelp_3", "fi-gl-mservice"), name ));
							}
						} else if("gl_showincome".equals(rptunit)) {
							if("1".equals(suffix)){
								map.put(number+suffix,String.format(ResManager.loadKDString("%s.本期金额", 
										"FdaFinancialKpiGetValueHelp_4", "fi-gl-mservice"), name ));
							} else if("2".equals(suffix)){
								map.put(number+suffix,String.format(ResManager.loadKDString("%s.本期累计", 
			 						"FdaFinancialKpiGetValueHelp_5", "fi-gl-mservice"), name ));
							} else if("3".equals(suffix)){
								map.put(number+suffix,String.format(ResManager.loadKDString("%s.上年同期金额", 
										"FdaFinancialKpiGetValueHelp_3", "fi-gl-mservice"), name ));
							} else {
								map.put(number+suffix,String.format(ResManager.loadKDString("%s.上年同期累计", 
			 						"FdaFinancialKpiGetValueHelp_6", "fi-gl-mservice"), name ));
							}
						}else {
							if("1".equals(suffix)){
									map.put(number+suffix,String.format(ResManager.loadKDString("%s.本期金额", 
											"FdaFinancialKpiGetValueHelp_4", "fi-gl-mservice"), name ));
								} else if("2".equals(suffix)){
									map.put(number+suffix,String.format(ResManager.loadKDString("%s.本期累计", 
											"FdaFinancialKpiGetValueHelp_5", "fi-gl-mservice"), name ));
								} else if("3".equals(suffix)){
									map.put(number+suffix,String.format(ResManager.loadKDString("%s.上期金额", 
											"FdaFinancialKpiGetValueHelp_7", "fi-gl-mservice"), name ));
								} else if("4".equals(suffix)){
									map.put(number+suffix,String.format(ResManager.loadKDString("%s.上期累计", 
											"FdaFinancialKpiGetValueHelp_8", "fi-gl-mservice"), name ));
								} else if("5".equals(suffix)){
									map.put(number+suffix,String.format(ResManager.loadKDString("%s.上年同期金额", 
											"FdaFinancialKpiGetValueHelp_3", "fi-gl-mservice"), name ));
								} else if("6".equals(suffix)){
									map.put(number+suffix,String.format(ResManager.loadKDString("%s.上年同期累计", 
											"FdaFinancialKpiGetValueHelp_6", "fi-gl-mservice"), name ));
								}
						}
					}
			}
			return map;			
		}
	
	/**
	 * 获取关键指标中小计项的数据，begin和end为从1开始的行号
	 */
	private static BigDecimal getSum(List<List<BigDecimal>> list,int begin,int end,int able){
		BigDecimal result = BigDecimal.ZERO;
		begin--;
		end--;
		for(int i=begin;i<=end;i++){
			result = result.add(list.get(i).get(able-1)); 
		}
		return result;
	}

}
