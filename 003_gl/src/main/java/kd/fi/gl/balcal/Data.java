/*
 * Mutable holder for one record id plus a period range, account table, account, org, book type and
 * a count. Only the id is fixed at construction; every other field stays 0 until its setter is
 * called.
 */
package kd.fi.gl.balcal;

public class Data{
	/**
	 * These are primitive longs, so an unset value reads as 0 rather than null.
	 */
	private long id,periodId,endPeriodId,accountTableId,acctId,orgId,btId;
	private int count;
	public Data(long id) {
		this.id=id;
	}

	public long getId() {
		return id;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public long getEndPeriodId() {
		return endPeriodId;
	}

	public void setEndPeriodId(long endPeriodId) {
		this.endPeriodId = endPeriodId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	public long getAccountTableId() {
		return accountTableId;
	}
	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBtId() {
        return btId;
    }

    public void setBtId(long btId) {
        this.btId = btId;
    }

    public long getAcctId() {
        return acctId;
    }

    public void setAcctId(long acctId) {
        this.acctId = acctId;
    }
}
