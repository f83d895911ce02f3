/*
 * Hashable key that groups initial balance records by org, book type, account, assist group,
 * currency, measure unit and an ordered list of common-assist ids. A key is built either from raw
 * ids or from a DynamicObject; in the second case the common-assist ids come from the keys defined
 * by the record's account table. hashCode and equals use all of these fields, so records with
 * equal values collapse into one map entry.
 */
package kd.fi.gl.balcal;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.InitBalance;

public class InitBalanceKey {

    /**
     * Cached hash, where 0 means not yet computed, so a key whose real hash is 0 is recomputed on
     * each call. The cache assumes that the fields, including the array contents, do not change
     * after the first call.
     */
    private int hashcode;
    
    private long org;

    private long bookType;
    
    private long account;
    
    private long assgrp;
    
    private long currency;
    
    private long measureunit;
    
    /**
     * Held by reference from the varargs call and returned as is by the getter. It must not be
     * null, because hashCode and equals walk through it.
     */
    private long [] comAssistIDs;
    
    public InitBalanceKey(long org, long bookType, long account, long assgrp, long currency, long measureunit,long... comAssistIDs) {
    	this.org=org;
    	this.bookType=bookType;
        this.account = account;
        this.assgrp = assgrp;
        this.currency = currency;
        this.measureunit = measureunit;
        this.comAssistIDs = comAssistIDs;
    }

    public InitBalanceKey(DynamicObject dyn) {
    	org = dyn.getLong(InitBalance.id_("org"));
    	bookType = dyn.getLong(InitBalance.id_("booktype"));
    	account = dyn.getLong("account.masterid");
    	assgrp = dyn.getLong(InitBalance.id_("assgrp"));
    	currency = dyn.getLong(InitBalance.id_("currency"));
    	measureunit = dyn.getLong(InitBalance.id_("measureunit"));
    	Object acctTable = dyn.get("accounttable");
    	// The account table may arrive as a bare id or as a loaded object, so both forms are
    	// reduced to its Long primary key. Each common-assist key is read from the record in the
    	// table's order. A null becomes 0 and an object gives its primary key, so a null value and
    	// an object with key 7 yield [0, 7].
    	comAssistIDs = ComAssistTable.get(acctTable instanceof Long ? (Long) acctTable : (Long) ((DynamicObject) acctTable).getPkValue()).getAllCommonAssistKeys().stream()
    			.map(dyn::get)
    			.map(value -> value == null ? Long.valueOf(0) : value)
				.mapToLong(value -> value instanceof Long ? (Long) value : ((Long) ((DynamicObject) value).getPkValue()))
    			.toArray();
	}

    @Override
    public int hashCode() {
        int result = hashcode;
        if (result == 0) {
            result = Long.hashCode(account);
            result = 31 * result + Long.hashCode(assgrp);
            result = 31 * result + Long.hashCode(currency);
            result = 31 * result + Long.hashCode(measureunit);
            result = 31 * result + Long.hashCode(org);
            result = 31 * result + Long.hashCode(bookType);
            for (long comAssistID : comAssistIDs) {
                result = 31 * result + Long.hashCode(comAssistID);
            }
            this.hashcode = result;
        }
        return result;
    }
  
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InitBalanceKey)) {
            return false;
        }
        InitBalanceKey bal = (InitBalanceKey) obj;
        boolean equals = bal.account == this.account && bal.assgrp == this.assgrp && bal.currency == this.currency
                && bal.measureunit == this.measureunit && bal.org == this.org && bal.bookType == this.bookType;
        // Arrays of different lengths never match; arrays of the same length are compared position
        // by position.
        if (equals && this.comAssistIDs.length == bal.comAssistIDs.length) {
        	for (int i = 0; i < this.comAssistIDs.length; i++) {
        		if (this.comAssistIDs[i] != bal.comAssistIDs[i])
        			return false;
			}
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "org:" + org + ";bookType:" + bookType + ";account:" + account + ";assgrp:" + assgrp + ";currency:"
                + currency + ";measureunit:" + measureunit + ";comassists:" + Arrays.toString(comAssistIDs);
    }

	public long getOrg() {
		return org;
	}

	public long getBookType() {
		return bookType;
	}

	public long getAccount() {
		return account;
	}

	public long getAssgrp() {
		return assgrp;
	}

	public long getCurrency() {
		return currency;
	}

	public long getMeasureunit() {
		return measureunit;
	}

	public long[] getComAssistIDs() {
		return comAssistIDs;
	}
    
	
   
    
}
