/*
 * Hashable key that groups initial cash flow records by org, book type, cash flow item, assist
 * group, currency and a list of common-assist ids. It is built from raw ids or read from a
 * DynamicObject.
 */
package kd.fi.gl.balcal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.constant.InitBalance;

/**
 * 现金流量期初对象
 *
 */
public class InitCashFlowKey {
	
	/**
	 * Cached hash, where 0 means not yet computed. The comAssists list must not change after the
	 * first call, or the cached value no longer matches the fields.
	 */
	private int hashcode;
	private long org;
	private long bookType;
	private long cfitem;
	private long assgrp;
	private long currency;
    /**
     * Must be non-null, because hashCode, equals and toString all dereference it.
     */
    private List<Long> comAssists;
    
	public InitCashFlowKey(long org, long bookType, long cfitem, long assgrp, long currency, List<Long> comAssists) {
		this.org = org;
    	this.bookType=bookType;
    	this.cfitem = cfitem;
    	this.assgrp = assgrp;
    	this.currency = currency;
        this.comAssists = comAssists;
	}

	public InitCashFlowKey(DynamicObject dyn) {
		org = dyn.getLong(InitBalance.id_("org"));
    	bookType = dyn.getLong(InitBalance.id_("booktype"));
    	cfitem = dyn.getLong("account.masterid");
    	assgrp = dyn.getLong(InitBalance.id_("assgrp"));
    	currency = dyn.getLong(InitBalance.id_("currency"));
	}

	@Override
	public int hashCode() {
		int result = hashcode;
		if(result==0) {
			result = Long.hashCode(cfitem);
			result = 31 * result + Long.hashCode(assgrp);
			result = 31 * result + Long.hashCode(currency);
			result = 31 * result + Long.hashCode(org);
			result = 31 * result + Long.hashCode(bookType);
			// Each element is unboxed by Long.hashCode, so a null entry throws.
			for (Long comassist : comAssists) {
			    result = 31 * result + Long.hashCode(comassist);
			}
			this.hashcode=result;
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof InitCashFlowKey)) 
			return false;
		InitCashFlowKey bal = (InitCashFlowKey)obj;
		// Uses List.equals, so the same ids in a different order make the keys unequal.
		return bal.cfitem== cfitem &&
				bal.assgrp == assgrp &&
				bal.currency == currency &&
				bal.org == org &&
				bal.bookType == bookType&&
				bal.comAssists.equals(comAssists);
				
	}

	@Override
	public String toString() {
		return "org:"+org+";bookType:"+bookType+";account:"+cfitem+";assgrp:"+assgrp+";currency:"+currency+"comassists:"+comAssists.toString();
	}

    public long getOrg() {
        return org;
    }

    public long getBookType() {
        return bookType;
    }

    public long getCfitem() {
        return cfitem;
    }

    public long getAssgrp() {
        return assgrp;
    }

    public long getCurrency() {
        return currency;
    }

    public List<Long> getComAssists() {
        return comAssists;
    }
}
