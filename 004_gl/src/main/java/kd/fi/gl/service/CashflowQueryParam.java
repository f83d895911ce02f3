/*
 * Holds the parameters of a cash flow query; the query service builds it from JSON, and toString
 * serialises it back to JSON. The selector and group-by lists supply the selected and grouped
 * fields. Assgrps and comassit become filters, and cfitemAssgrp supplies cash flow item IDs when
 * cfitemIds is empty.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.JSONUtils;
import kd.fi.gl.exception.BOSException;

/**
 * 总账现金流量查询参数
 */
public class CashflowQueryParam {

    private List<String> selectors = new ArrayList<String>();
    private long orgId;
    private long bookTypeId;
    private long periodId;
    private long currencyId;
    private long[] cfitemIds;
    /**
     * Maps an assist type to its filter value; setAssgrp adds one entry at a time, so a repeated
     * type replaces the earlier value.
     */
    private Map<String,Object> assgrps = new HashMap<String,Object>();
    private List<String> groupBys = new ArrayList<String>();
    /**
     * Its keys serve as the cash flow item IDs when no cfitemIds array is given.
     */
    private  Map<Long,List<Map<String,Long>>> cfitemAssgrp = new HashMap<>();
    // "true" 时辅助核算无值的记录也一并查询
    private  String queryAll;

    // 通用字段组合辅助核算过滤 key:过滤字段 value:辅助核算类型id集合
    private Map<String, List<Long>> comassit = new HashMap<String, List<Long>>(1);
    
    /**
     * Returns the live list, so changes made through it reach the query.
     */
    public List<String> getSelector(){
        return selectors;
    }
    
    public void addSelector(String selector){
        selectors.add(selector);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long[] getCfitemIds() {
        return cfitemIds;
    }

    public void setCfitemIds(long[] cfitemIds) {
        this.cfitemIds = cfitemIds;
    }

    public Map<String, Object> getAssgrp() {
        return assgrps;
    }

    public void setAssgrp(String asstType, Object asstValue) {
        this.assgrps.put(asstType, asstValue);
    }

    public List<String> getGroupBy() {
        return groupBys;
    }
    
    public void addGroupBy(String groupBy){
        groupBys.add(groupBy);
    }
    
    public Map<String, List<Long>> getComassit() {
		return comassit;
	}

	public void setComassit(Map<String, List<Long>> comassit) {
		this.comassit = comassit;
	}

	@Override
    public String toString(){
        try {
            // Serialisation failures are wrapped in the unchecked BOSException, since toString
            // cannot declare checked exceptions.
            return JSONUtils.toString(this);
        }
        catch (Exception e) {
            throw new BOSException(e);
        }
    }

    public Map<Long,List<Map<String,Long>>> getCfitemAssgrp() {
        return cfitemAssgrp;
    }

    public void setCfitemAssgrp(Map<Long,List<Map<String,Long>>> cfitemAssgrp){
        this.cfitemAssgrp = cfitemAssgrp;
    }
    public boolean isQueryAll(){
        // Only the exact lowercase string "true" counts; null, "TRUE" or "yes" all give false.
        if("true".equals(queryAll )){
            return true;
        }else{
            return false;
        }
    }
    public void setQueryAll(String queryAll){
        this.queryAll = queryAll;
    }

}
