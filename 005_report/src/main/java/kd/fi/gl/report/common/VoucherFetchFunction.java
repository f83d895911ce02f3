/*
 * Turns each grouped voucher or opening-balance row into a report output row, and can also add
 * per-day local debit and credit totals to a shared chart map. The constructor reads the query
 * parameters once, then fetch is called for each row. fetch stores the row's values in instance
 * fields that getRptAmount and the chart lambdas read, so one instance handles one row at a time.
 * Rows dated before dateBegin fill the leading pair of each amount block and other rows fill the
 * middle pair. Each kept row also fills a signed balance pair based on the account's direction.
 */
package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.DailyRptQueryParam;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.vo.RateBean;

public class VoucherFetchFunction implements DataFetchFunction {
    
    private final Date dateBegin;
    
    private final Field[] fields;
    
    /**
     * Maps the account id read from input column 0 to its tree node; when the id is missing, fetch
     * returns null.
     */
    private final Map<Object, TreeNode> accIdMap;
    
    /**
     * Number of leading grouping columns in both input and output; the amount columns start at
     * this index.
     */
    private final int grpSize;
    
    private final boolean showFor; // 是否显示原币字段
    
    private final boolean showQty; // 是否显示数量字段
    
    private final boolean showRpt; // 是否显示辅币字段
    
    /**
     * Position of orgid in the input row meta, used to look up the org's reporting-currency rate.
     */
    private final int inputOrgIndex;
    
    private Map<Long, RateBean> orgRateMap;
    
    /**
     * Per-row working state that fetch writes and that getRptAmount and the chart lambdas read.
     */
    private Object[] result;
    
    private int idx;
    
    private Long account;
    
    private Date bookedDate;
    
    private String dc;
    
    private String accDc;
    
    private BigDecimal debitFor;
    
    private BigDecimal creditFor;
    
    private BigDecimal debitLocal;
    
    private BigDecimal creditLocal;
    
    private BigDecimal debitqty;
    
    private BigDecimal creditqty;
    
    private RateBean rate;
    
    private TreeNode node;
    
    private boolean isPlvoucher;
    
    private boolean isInitBal;
    
    private Date initDate;
    
    private boolean showChart;
    
    /**
     * Keyed by the formatted date; each value holds {debit total, credit total} in local currency.
     */
    private Map<String, BigDecimal[]> chartDataMap;
    
    private String dateStr;
    
    private boolean isSameDay;
    
    private DateFormat dFormat;
    
    public VoucherFetchFunction(CollectorParam param, Map<Object, TreeNode> accIdMap, Map<String, BigDecimal[]> chartDataMap,
    RowMeta inputRowMeta, boolean isPlvoucher, boolean isInitBal) {
        this.chartDataMap = chartDataMap;
        this.accIdMap = accIdMap;
        fields = param.getRowMeta().getFields();
        DailyRptQueryParam qpRpt = (DailyRptQueryParam)param.getParam();
        dateBegin = qpRpt.getDateBegin();
        String[] grpFields = ((String[])qpRpt.getCustomParam("groupByFields"));
        grpSize = grpFields.length; 
        showFor = qpRpt.getCurType() == CurType.ALL 
        		|| qpRpt.getCurType() == CurType.FOREIGN;
        showQty = qpRpt.isShowQty();
        // Chart totals are not collected for the VIRTUAL_M org type.
        showChart = qpRpt.getOrgType() != OrgType.VIRTUAL_M;
        dFormat = DateFormat.getDateInstance();
        Date dateEnd = qpRpt.getDateEnd();
        // Compares only the formatted calendar day, so the times of day on dateBegin and dateEnd
        // are ignored.
        isSameDay = dFormat.format(dateBegin).equals(dFormat.format(dateEnd));
        // Stays an empty map when reporting currency is off and is replaced by the query's map
        // otherwise.
        orgRateMap = new HashMap<>();
        showRpt = qpRpt.isShowRpt();
        if(showRpt){
        	orgRateMap = qpRpt.getOrgRateMap();
        }
        inputOrgIndex = inputRowMeta.getFieldIndex("orgid", false);
        this.isPlvoucher = isPlvoucher;
        this.isInitBal = isInitBal;
        // One day (86,400,000 ms) before dateBegin, so opening-balance rows always compare earlier
        // than dateBegin and take the leading-pair branch in fetch.
        initDate = new Date(dateBegin.getTime() - 24 * 60 * 60 * 1000);
    }
    
    @Override
    public Object[] fetch(Row row) {
        result = new Object[fields.length];
        // Input layout: account at 0, other group fields up to grpSize-1, then date, dc, local
        // debit, local credit, and after them the optional foreign and quantity pairs.
        idx = grpSize;
        account = row.getLong(0);
        if(isInitBal) {
            bookedDate = initDate;
            // Opening-balance input still has a date column; it is skipped and initDate is used in
            // its place.
            idx++;
        }else {
            bookedDate = row.getDate(idx++);
        }
        dc = row.getString(idx++);
        debitLocal = row.getBigDecimal(idx++);
        creditLocal = row.getBigDecimal(idx++);
        if(isInitBal && creditLocal.compareTo(BigDecimal.ZERO) != 0) {
            // dc is an integer string, and multiplying it by -1 flips its sign, so "1" becomes
            // "-1" and a nonzero-credit opening row is treated as the opposite direction.
            dc = String.valueOf(-1 * Integer.parseInt(dc));
        }
        if(showFor) {
            debitFor = row.getBigDecimal(idx++);
            creditFor = row.getBigDecimal(idx++);
        }
        // Negates the local and foreign amounts; the foreign fields stay null when showFor is
        // false because they are only assigned above, which is why they are null-checked.
        if(isPlvoucher) {
            debitLocal = debitLocal.negate();
            creditLocal = creditLocal.negate();
            if(debitFor != null ) {
                debitFor = debitFor.negate();
            }
            if(creditFor != null) {
                creditFor = creditFor.negate();
            }
        }
        if(showQty) {
            debitqty = row.getBigDecimal(idx++);
            // No idx++ here because the quantity credit is the last input column read.
            creditqty = row.getBigDecimal(idx);
        }
        if(showRpt){
        	rate = orgRateMap.get(row.getLong(inputOrgIndex));
        }
        node = accIdMap.get(account);
        // Returns before any output or chart update, so rows with unknown accounts contribute
        // nothing.
        if(node == null){
        	return null;
        }
        accDc = (String)node.getPropValue("dc");
        // Column 0 is replaced by the node's master id; the other group values are copied
        // unchanged.
        result[0] = node.getMasterId();
        for(int i = 1; i < this.grpSize; i++) {
            result[i] = row.get(i);
        }
        // Rewinds idx so output amounts are written right after the group columns.
        idx = grpSize;
        // For rows dated before dateBegin, both counts are zero, the amount goes only into the
        // leading pair, the middle pair is zero, and the balance pair is copied from the leading
        // pair.
        if(dateBegin.compareTo(bookedDate) > 0) {
            result[idx++] = 0;
            result[idx++] = 0;
            // The amount goes on the account's own side with a sign. For a debit account (accDc
            // "1"), a debit row gives debitLocal and a credit row gives creditLocal negated; other
            // accounts get the reverse.
            if("1".equals(accDc)) {
                result[idx++] = "1".equals(dc) ? debitLocal : creditLocal.negate();
                result[idx++] = BigDecimal.ZERO;
            }else {
                result[idx++] = BigDecimal.ZERO;
                result[idx++] = "1".equals(dc) ? debitLocal.negate() : creditLocal;
            }
            result[idx++] = BigDecimal.ZERO;
            result[idx++] = BigDecimal.ZERO;
            // idx is incremented before idx - 5 is evaluated, so each copy reads four slots back.
            // With grpSize 3, the pair written at 5 and 6 is copied to 9 and 10.
            result[idx++] = result[idx - 5];
            result[idx++] = result[idx - 5];
            if(showFor) {
                if("1".equals(accDc)) {
                    result[idx++] = "1".equals(dc) ? debitFor : creditFor.negate();
                    result[idx++] = BigDecimal.ZERO;
                }else {
                    result[idx++] = BigDecimal.ZERO;
                    result[idx++] = "1".equals(dc) ? debitFor.negate() : creditFor;
                }
                result[idx++] = BigDecimal.ZERO;
                result[idx++] = BigDecimal.ZERO;
                result[idx++] = result[idx - 5];
                result[idx++] = result[idx - 5];
            }
         
            if(showQty) {
                if("1".equals(accDc)) {
                    // Unlike amounts, the quantity uses debitqty on the debit-account side and
                    // creditqty on the other side, with only its sign chosen by dc.
                    result[idx++] = "1".equals(dc) ? debitqty : debitqty.negate();
                    result[idx++] = BigDecimal.ZERO;
                }else {
                    result[idx++] = BigDecimal.ZERO;
                    result[idx++] = "1".equals(dc) ?  creditqty.negate() : creditqty;
                }
                result[idx++] = BigDecimal.ZERO;
                result[idx++] = BigDecimal.ZERO;
                result[idx++] = result[idx - 5];
                result[idx++] = result[idx - 5];
            }
            // The leading reporting pair comes from getRptAmount and is placed on the account's
            // side, like the local pair.
            if(showRpt){
            	if("1".equals(accDc)) {
                    result[idx++] = getRptAmount();
                    result[idx++] = BigDecimal.ZERO;
                }else {
                    result[idx++] = BigDecimal.ZERO;
                    result[idx++] = getRptAmount();
                }
                result[idx++] = BigDecimal.ZERO;
                result[idx++] = BigDecimal.ZERO;
                result[idx++] = result[idx - 5];
                result[idx++] = result[idx - 5];
            }
        }else {
            // A period row counts as one debit entry or one credit entry depending on dc.
            result[idx++] = "1".equals(dc) ? 1 : 0;
            result[idx++] = "1".equals(dc) ? 0 : 1;
            result[idx++] = BigDecimal.ZERO;
            result[idx++] = BigDecimal.ZERO;
            // The middle pair takes both raw local amounts, while the quantity pair below fills
            // only the side that matches dc.
            result[idx++] = debitLocal;
            result[idx++] = creditLocal;
            if("1".equals(accDc)) {
                result[idx++] = "1".equals(dc) ? debitLocal : creditLocal.negate();
                result[idx++] = BigDecimal.ZERO;
            }else {
                result[idx++] = BigDecimal.ZERO;
                result[idx++] = "1".equals(dc) ? debitLocal.negate() : creditLocal;
            }
            if(showFor) {
                result[idx++] = BigDecimal.ZERO;
                result[idx++] = BigDecimal.ZERO;
                result[idx++] = debitFor;
                result[idx++] = creditFor;
                if("1".equals(accDc)) {
                    result[idx++] = "1".equals(dc) ? debitFor : creditFor.negate();
                    result[idx++] = BigDecimal.ZERO;
                }else {
                    result[idx++] = BigDecimal.ZERO;
                    result[idx++] = "1".equals(dc) ? debitFor.negate() : creditFor;
                }
            }
           
            if(showQty) {
                result[idx++] = BigDecimal.ZERO;
                result[idx++] = BigDecimal.ZERO;
                result[idx++] = "1".equals(dc) ? debitqty : BigDecimal.ZERO;
                result[idx++] = "1".equals(dc) ? BigDecimal.ZERO : creditqty;
                if("1".equals(accDc)) {
                    result[idx++] = "1".equals(dc) ? debitqty : debitqty.negate();
                    result[idx++] = BigDecimal.ZERO;
                }else {
                    result[idx++] = BigDecimal.ZERO;
                    result[idx++] = "1".equals(dc) ? creditqty.negate() : creditqty;
                }
            }
            if(showRpt){
            	result[idx++] = BigDecimal.ZERO;
            	result[idx++] = BigDecimal.ZERO;
            	// For the reporting currency, a direct rate multiplies and otherwise the amount is
            	// divided at the rate's precision with HALF_UP. For example, 100 at direct rate 7
            	// gives 700, and at indirect rate 8 with precision 2 gives 12.50.
            	result[idx++] = rate.isDirect() 
            			? debitLocal.multiply(rate.getRateVal()) 
            			: debitLocal.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
                result[idx++] = rate.isDirect() 
                		? creditLocal.multiply(rate.getRateVal()) 
                		: creditLocal.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
                if("1".equals(accDc)) {
                    result[idx++] = getRptAmount();
                    result[idx++] = BigDecimal.ZERO;
                }else {
                    result[idx++] = BigDecimal.ZERO;
                    result[idx++] = getRptAmount();
                }
            }
        }
        
        // Chart totals include rows on or after dateBegin, and every row, opening ones included,
        // when the range is a single day.
        if(showChart && (isSameDay || dateBegin.compareTo(bookedDate) <= 0)) {
            dateStr = dFormat.format(bookedDate);
            if("1".equals(dc)) {
                // The lambda reads the debitLocal field when it runs, which holds this row's
                // value, including the negation for plvoucher rows.
                chartDataMap.compute(dateStr, (k, v)-> {
                    if(v == null) {
                        return new BigDecimal[]{debitLocal, BigDecimal.ZERO};
                    }else {
                        v[0] = v[0].add(debitLocal);
                        return v;
                    }
                });
            }else {
                chartDataMap.compute(dateStr, (k, v)-> {
                    if(v == null) {
                        return new BigDecimal[]{BigDecimal.ZERO, creditLocal};
                    }else {
                        v[1] = v[1].add(creditLocal);
                        return v;
                    }
                });
            }
        }
        return result;
    }
    
    /**
     * Converts the local amount picked by dc with the row's rate and applies the same sign rule as
     * the local balance pair, so fetch must first set rate, accDc, dc and the local amounts.
     */
    private BigDecimal getRptAmount() {
    	  BigDecimal rptAmt ;
    	   if("1".equals(accDc)) {
               if("1".equals(dc)) {
            	   rptAmt = rate.isDirect() 
            			   ? debitLocal.multiply(rate.getRateVal()) 
           					: debitLocal.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
               }else {
            	  rptAmt = rate.isDirect() 
               			? creditLocal.multiply(rate.getRateVal()) 
              				: creditLocal.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
            	  rptAmt = rptAmt.negate();
               }
           }else {
               if("1".equals(dc)) {
            	   rptAmt = rate.isDirect() 
            			   ? debitLocal.multiply(rate.getRateVal()) 
                      		: debitLocal.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
            	   rptAmt = rptAmt.negate();
               }else {
            	   rptAmt = rate.isDirect() ? creditLocal.multiply(rate.getRateVal()) 
                          		: creditLocal.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
               }
           }
    	   return rptAmt;
    }
}
