/*
 * Collapses the entries of one voucher in place, folding each entry whose GLVoucherEntryGroupKey
 * matches an earlier entry into that earlier row. The constructor picks one strategy object per
 * concern from the EntryMergeOption flags. These are key readers for description, rate and price,
 * and mergers for description, rate, price and direction. mergeEntries builds a key per entry, and
 * mergeSingleEntryRow sums the amounts and then applies the mergers in a fixed order. The currency
 * cache used for price precision lives inside the price merger and lasts as long as the helper.
 */
package kd.fi.gl.synvoucher;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.finalprocess.merge.EntryMergeOption;

/**
 * 
 *根据分录合并参数合并凭证分录
 *     分组键:
 *     科目、辅助项、币别、计量单位、主现金流量项目始终参与比较；
 *     摘要、借贷方向、单价在对应合并参数未选时才参与比较
 * 
 *       mergeEntries:
 *       分组键相同的分录合并为一行，借贷金额、现金流量金额累加，同方向时数量累加
 *          
 *        摘要：选了摘要合并时，用新分录的摘要覆盖旧分录的摘要
 *        借贷方向：选了借贷方向合并且方向不同时，按借贷差额确定方向和金额
 *        单价：选了单价合并时，用原币金额除以数量得到新的单价
 *     
 */



public class VoucherEntryMergeHelper {

    // 获取分录摘要
    private IGetExplanation getExplanation;

    // 获取汇率
    private IGetLocalRate getLocalExchangeRate;
    
    //获取单价
    private IGetPrice getPrice;
    
    // 合并分录摘要
    private IMergeExplanation mergeExplanation;

    // 合并汇率
    private IMergeLocalRate mergeLocalRate;

   //合并单价
    private IMergePrice mergePrice;
    
    // 合并借贷方向
    private IMergeDc mergeDc;
    
    //分录合并参数
    private EntryMergeOption entryMergeOption;

    public VoucherEntryMergeHelper(EntryMergeOption entryMergeOption) {
        this.entryMergeOption = entryMergeOption;
        // A null option falls back to a newly constructed EntryMergeOption, so the builders below
        // always read flags from a real object. The strategies are fixed here and do not follow
        // later changes to the flags.
        if (entryMergeOption == null) this.entryMergeOption = new EntryMergeOption();
        buildGetExplanation();
        buildGetLocalExchangeRate();
        buildGetPrice();
        buildMergeExplanation();
        buildMergeLocalRate();
        buildMergePrice();
        buildMergeDc();
    }

    /**
     * The first entry seen for a key is the row kept, and later matching rows are added into it
     * and dropped. For example, rows A, B and C where C matches A leave A, now holding the amounts
     * of A plus C, and B.
     */
    public void mergeEntries(DynamicObject voucher) {
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        Map<GLVoucherEntryGroupKey, DynamicObject> newEntries = new HashMap<>();
        for (DynamicObject entry : entries) {
            GLVoucherEntryGroupKey key = createEntryGroupKey(entry);
            if (newEntries.containsKey(key)) {
                DynamicObject oldEntry = newEntries.get(key);
                mergeSingleEntryRow(oldEntry, entry);
            } else {
                newEntries.put(key, entry);
            }
        }

        // The collection is refilled from the map, so the kept rows follow HashMap iteration order
        // rather than their original order.
        entries.clear();
        entries.addAll(newEntries.values());
    }

    private GLVoucherEntryGroupKey createEntryGroupKey(DynamicObject entry) {
        // The rate is placed in the key but never compared. With price merge on, the price is the
        // constant from getPrice.
        GLVoucherEntryGroupKey groupKey = new GLVoucherEntryGroupKey(//含借贷方向及主现金流量项目
                getExplanation(entry), entry.getLong("account.id"),
                entry.getLong("assgrp.id"), entry.getLong("currency.id"),
                getLocalExchangeRate(entry),entry.getInt("entrydc"),
                entry.getLong("measureunit.id"),getPrice(entry),entry.getLong("maincfitem.id"),
                this.entryMergeOption);
        return groupKey;
    }

    /**
     * oldEntryRow is the kept row and is changed in place, while newEntryRow is only read.
     */
    private void mergeSingleEntryRow(DynamicObject oldEntryRow,
            DynamicObject newEntryRow) {
        mergeExplanation(oldEntryRow, newEntryRow);
        // All six amount fields are summed whatever the direction, so the direction merger that
        // runs afterwards sees the combined debit and credit.
        BigDecimal oldOriDebit = oldEntryRow.getBigDecimal("debitori");
        BigDecimal oldOriCredit = oldEntryRow.getBigDecimal("creditori");
        BigDecimal oldLocalDebit = oldEntryRow.getBigDecimal("debitlocal");
        BigDecimal oldLocalCredit = oldEntryRow.getBigDecimal("creditlocal");
        BigDecimal oldMainCf = oldEntryRow.getBigDecimal("maincfamount");
        BigDecimal oldSuppCf = oldEntryRow.getBigDecimal("suppcfamount");
        BigDecimal newOriDebit = oldOriDebit
                .add(newEntryRow.getBigDecimal("debitori"));
        BigDecimal newOriCredit = oldOriCredit
                .add(newEntryRow.getBigDecimal("creditori"));
        BigDecimal newLocalDebit = oldLocalDebit
                .add(newEntryRow.getBigDecimal("debitlocal"));
        BigDecimal newLocalCredit = oldLocalCredit
                .add(newEntryRow.getBigDecimal("creditlocal"));
        BigDecimal newMainCf = oldMainCf
                .add(newEntryRow.getBigDecimal("maincfamount"));
        BigDecimal newSuppCf = oldSuppCf
                .add(newEntryRow.getBigDecimal("suppcfamount"));
        
        oldEntryRow.set("debitori", newOriDebit);
        oldEntryRow.set("creditori", newOriCredit);
        oldEntryRow.set("debitlocal", newLocalDebit);
        oldEntryRow.set("creditlocal", newLocalCredit);
        oldEntryRow.set("maincfamount", newMainCf);
        oldEntryRow.set("suppcfamount", newSuppCf);
        
        // 同方向时数量累加，方向不同时由借贷方向合并处理
        if ((int)oldEntryRow.getInt("entrydc") == (int)newEntryRow.getInt("entrydc")) {
        	BigDecimal oldQty = oldEntryRow.getBigDecimal("quantity");
        	BigDecimal newQty = oldQty
                    .add(newEntryRow.getBigDecimal("quantity"));
        	oldEntryRow.set("quantity", newQty);
        }
        
        // Order matters: the direction merger needs the summed amounts, and the price merger must
        // come after it because it divides the net amount by the final quantity.
        mergeDc.merge(oldEntryRow, newEntryRow);
        mergeLocalRate(oldEntryRow, newEntryRow);
        mergePrice(oldEntryRow, newEntryRow);
    }

    private String getExplanation(DynamicObject entryRow) {
        String explanation = this.getExplanation.getValue(entryRow);
        return explanation;
    }

    private BigDecimal getLocalExchangeRate(DynamicObject entryRow) {
        BigDecimal rate = this.getLocalExchangeRate.getValue(entryRow);
        return rate;
    }
    
    private BigDecimal getPrice(DynamicObject entryRow) {
        BigDecimal price = this.getPrice.getValue(entryRow);
        return price;
    }

    private boolean mergeExplanation(DynamicObject oldEntryRow,
            DynamicObject newEntryRow) {
        boolean mergeSuccess = mergeExplanation.merge(oldEntryRow, newEntryRow);
        return mergeSuccess;
    }

    private boolean mergeLocalRate(DynamicObject oldEntryRow,
            DynamicObject newEntryRow) {

        boolean mergeSuccess = mergeLocalRate.merge(oldEntryRow, newEntryRow);

        return mergeSuccess;
    }
    
    private boolean mergePrice(DynamicObject oldEntryRow,
            DynamicObject newEntryRow) {

        boolean mergeSuccess = mergePrice.merge(oldEntryRow, newEntryRow);

        return mergeSuccess;
    }

    /**
     * With description merge on, every row gives an empty description for its key, which matches
     * the key leaving description out of hash and equals.
     */
    private void buildGetExplanation() {//判断这一行的摘要合并参数是否选了，没有选的话，根据源分录的edescription返回，否则为空字符串
        if (this.entryMergeOption.isDescriptionMerge()) {
            this.getExplanation = new IGetExplanation() {

                @Override
                public String getValue(DynamicObject entryRow) {
                    return "";
                }
            };
        } else {
            this.getExplanation = new IGetExplanation() {

                @Override
                public String getValue(DynamicObject entryRow) {
                    return entryRow.getString("edescription");
                }
            };
        }
    }

    /**
     * This always reads localrate, and no flag changes it.
     */
    private void buildGetLocalExchangeRate() {//得到汇率
        this.getLocalExchangeRate = new IGetLocalRate() {

            @Override
            public BigDecimal getValue(DynamicObject entryRow) {
                return entryRow.getBigDecimal("localrate");
            }
        };
    }
    
    //判断这一行的单价合并参数是否选了，没有选的话，根据源分录的单价生成，否则为固定值9999
    private void buildGetPrice() {
       
        // A constant means price never separates keys, which agrees with the key skipping price
        // under this flag.
        if (this.entryMergeOption.isPriceMerge()) {
        	
        	this.getPrice = new IGetPrice() {

                @Override
                public BigDecimal getValue(DynamicObject entryRow) {
                    return new BigDecimal(Integer.toString(9999));
                }
            };
        }else {
        	this.getPrice = new IGetPrice(){
        		@Override
                public BigDecimal getValue(DynamicObject entryRow) {
                    return entryRow.getBigDecimal("price");
                }
        	};
        }
    }

    private void buildMergeExplanation() {//摘要合并参数没有选的话不处理，选了的话用新分录的摘要覆盖旧分录的摘要
        if (!this.entryMergeOption.isDescriptionMerge()) {
            this.mergeExplanation = new IMergeExplanation() {

                @Override
                public boolean merge(DynamicObject oldEntryRow,
                        DynamicObject newEntryRow) {
                    return true;
                }

            };
            return;
        }//用新的摘要覆盖旧的摘要
        // The kept row ends with the description of the last row merged into it.
        this.mergeExplanation = new IMergeExplanation() {

            @Override
            public boolean merge(DynamicObject oldEntryRow,
                    DynamicObject newEntryRow) {
                String explanation = newEntryRow.getString("edescription");
                oldEntryRow.set("edescription", explanation);
                return true;
            }
        };
    }

    private void buildMergeLocalRate() {//汇率不做合并处理
        // The kept row keeps the localrate of the first row.
        this.mergeLocalRate = new IMergeLocalRate() {

            @Override
            public boolean merge(DynamicObject oldEntryRow,
                    DynamicObject newEntryRow) {
                return true;
            }
        };
    }

    private void buildMergePrice() {//单价合并参数没有选的话不处理，否则用原币金额除以数量得到新的单价
         
        if (!this.entryMergeOption.isPriceMerge()) {
            this.mergePrice = new IMergePrice() {

                @Override
                public boolean merge(DynamicObject oldEntryRow,
                        DynamicObject newEntryRow) {
                    return true;
                }

            };
        } else {
            
            //通过币别id获取币别dya  <币别id,币别dya>
            Map<Object, DynamicObject> currencyMap = new HashMap<>();
    		
            // currencyMap is captured by this merger, so each currency's record is loaded once and
            // reused for every merge this helper does. Its keys are the boxed currency ids.
            this.mergePrice = new IMergePrice() {

                @Override
                public boolean merge(DynamicObject oldEntryRow,
                        DynamicObject newEntryRow) {
                    
                    // This is debitori plus creditori. After an opposite-direction merge one of
                    // the two is zero, so the sum is the net amount.
                    BigDecimal oriAmount = oldEntryRow.getBigDecimal("debitori").add(oldEntryRow.getBigDecimal("creditori"));
                    BigDecimal qty = oldEntryRow.getBigDecimal("quantity");
                    BigDecimal price;
                    
                    // A zero quantity gives a price of zero instead of dividing.
                    if(qty.compareTo(BigDecimal.ZERO) == 0) {
                    	oldEntryRow.set("price", BigDecimal.ZERO);
                    }
                    else {
                    	//price= oriAmount / qty
                    	DynamicObject curr = currencyMap.get(oldEntryRow.getLong("currency.id"));
                    	if(curr == null) {
                    		curr = BusinessDataServiceHelper.loadSingleFromCache(
                     		oldEntryRow.getLong("currency.id"),//币别
                             "bd_currency",
                             "amtprecision,priceprecision");
                    		currencyMap.put(oldEntryRow.getLong("currency.id"), curr);
                    	}
                    // The scale is the currency's priceprecision, or 4 when no currency record
                    // loads. For example, an amount of 100 over a quantity of 3 at scale 4 rounds
                    // half up to 33.3333.
                    price = oriAmount.divide(qty, curr == null ? 4:curr.getInt("priceprecision"), RoundingMode.HALF_UP);
                    oldEntryRow.set("price", price);
                    }
                    
                    return true;
                }

            };
        }
    }

    
    
    //合并借贷
    private void buildMergeDc() {
        
        // With direction merge off, rows of opposite direction never share a key, so this no-op
        // never sees them.
        if (!this.entryMergeOption.isDcMerge()) {
            this.mergeDc = new IMergeDc() {

                @Override
                public boolean merge(DynamicObject oldEntryRow,
                        DynamicObject newEntryRow) {
                    return true;
                }

            };
        } else {
        this.mergeDc = new IMergeDc() {

            @Override
            public boolean merge(DynamicObject oldEntryRow,
                    DynamicObject newEntryRow) {
                //判断旧分录和新分录的方向
                if((int)oldEntryRow.getInt("entrydc") != (int)newEntryRow.getInt("entrydc")) {
                	// Quantities were not summed earlier for opposite directions, so oldQty is
                	// still the kept row's own quantity. Example: an old debit of 100 with
                	// quantity 10 and entrydc 1 meets a new credit of 30 with quantity 3 and
                	// entrydc -1. The sums give debit 100 and credit 30, qtyBalance is 10 - 3 = 7,
                	// and the else branch leaves entrydc 1, debitori 70, creditori 0 and quantity
                	// 7.
                	BigDecimal oldQty = oldEntryRow.getBigDecimal("quantity");
                	BigDecimal newQty = newEntryRow.getBigDecimal("quantity");
                	//对旧分录的数量乘上旧分录的方向得到结果累加 负数即贷，正数即借
                	BigDecimal qtyBalance = oldQty.multiply(new BigDecimal(oldEntryRow.getInt("entrydc")))
                			.add(newQty.multiply(new BigDecimal(newEntryRow.getInt("entrydc"))));
                	//贷方大于借方：方向为贷，以差额作为贷方金额
                	if(oldEntryRow.getBigDecimal("creditori").compareTo(oldEntryRow.getBigDecimal("debitori"))>0) {
                		// When credit wins, the difference moves to the credit side, and the
                		// signed quantity balance is negated to match the credit direction.
                		oldEntryRow.set("entrydc", -1);
                		oldEntryRow.set("creditori", oldEntryRow.getBigDecimal("creditori").subtract(oldEntryRow.getBigDecimal("debitori")));
                		oldEntryRow.set("debitori",BigDecimal.ZERO);
                		oldEntryRow.set("creditlocal", oldEntryRow.getBigDecimal("creditlocal").subtract(oldEntryRow.getBigDecimal("debitlocal")));
                		oldEntryRow.set("debitlocal",BigDecimal.ZERO);
                		oldEntryRow.set("quantity", qtyBalance.negate());
                	//否则方向为借，以差额作为借方金额
                	}else {
                		// A tie, where credit equals debit, also lands here and leaves entrydc 1
                		// with zero amounts.
                		oldEntryRow.set("entrydc", 1);
                		oldEntryRow.set("debitori", oldEntryRow.getBigDecimal("debitori").subtract(oldEntryRow.getBigDecimal("creditori")));
                		oldEntryRow.set("creditori",BigDecimal.ZERO);
                		oldEntryRow.set("debitlocal", oldEntryRow.getBigDecimal("debitlocal").subtract(oldEntryRow.getBigDecimal("creditlocal")));
                		oldEntryRow.set("creditlocal",BigDecimal.ZERO);
                		oldEntryRow.set("quantity", qtyBalance);
                	}
                }
                
                return true;
            }

            
        };
        }
    }
}
