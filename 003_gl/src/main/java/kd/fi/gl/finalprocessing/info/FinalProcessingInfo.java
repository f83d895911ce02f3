/*
 * Holds the shared context for a period-end processing run: the source data entity, its account
 * book, a business date, a voucher info holder, and lazily loaded current-period and base-currency
 * records. One constructor takes an already resolved account book. The other resolves the book
 * from the entity's "org" reference and a caller-named book-type field, and is the only path here
 * that sets curPeriodId, asking the book for the current period based on the "openedperiod" option
 * variable. getCurPeroid and getCurPeriodEndDate share one cached bd_period record, loaded by
 * curPeriodId on first use, while the id getters fall back to 0 when no account book is set.
 */
package kd.fi.gl.finalprocessing.info;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherInfo;

public class FinalProcessingInfo implements Serializable {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    //会计期间业务模型
    public static final String BD_PERIOD   = "bd_period";
    
    /**
     * Source entity; the second constructor reads its "org" and book-type references, and getOrgId
     * reads "org_id" from it.
     */
    protected DynamicObject dataEntity;

    private VoucherInfo         voucherInfo      = new VoucherInfo();
    private AccountBookInfo     accountBookInfo;

    private Date                bizDate          = new Date();

    private BigDecimal zero = BigDecimal.ZERO;

    /**
     * Cache shared by getCurPeroid and getCurPeriodEndDate, so whichever runs first loads the
     * period record for both.
     */
    private DynamicObject       curPeriodDyn;
    /**
     * Cache for getBaseCurrencyDyn; it stays null while the base currency id is 0.
     */
    private DynamicObject       baseCurrency;
    
    /** 当前日期所在期间 ID **/
    private Long			curPeriodId;

    public FinalProcessingInfo(DynamicObject dataEntity, AccountBookInfo accountBookInfo) {
        this.dataEntity = dataEntity;
        this.accountBookInfo = accountBookInfo;
    }

    /**
     * bookType is the name of the entity field holding the book-type reference; the subclass
     * passes "book".
     */
    public FinalProcessingInfo(DynamicObject dataEntity, String bookType, OperateOption option) {
        this.dataEntity = dataEntity;

        long orgId = dataEntity.getDynamicObject("org").getLong("id");
        long booksTypeId = dataEntity.getDynamicObject(bookType).getLong("id");

        this.accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, booksTypeId);

        // A missing variable defaults to "0"; a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        String openedPeriod = option.getVariableValue("openedperiod", "0");
        Long openedPeriodId = Long.valueOf(openedPeriod);

        this.curPeriodId = accountBookInfo.getCurPeriodId(openedPeriodId.longValue());
    }

    public DynamicObject getDataEntity() {
        return this.dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public AccountBookInfo getAccountBookInfo() {
        return this.accountBookInfo;
    }

    public void setAccountBookInfo(AccountBookInfo accountBookInfo) {
        this.accountBookInfo = accountBookInfo;
    }

    public Date getBizDate() {
        return this.bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

	public DynamicObject getCurPeroid() {
		// Loaded at most once; without an account book nothing is loaded and null is returned.
		if (curPeriodDyn == null && accountBookInfo != null){
			curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache(getCurPeriodId(), BD_PERIOD);
		}
        return curPeriodDyn;
    }

    public void setCurPeroid(DynamicObject curPeroid) {
    }

    public VoucherInfo getVoucherInfo() {
        return this.voucherInfo;
    }

    public void setVoucherInfo(VoucherInfo voucherInfo) {
        this.voucherInfo = voucherInfo;
    }

    public BigDecimal getZero() {
        return this.zero;
    }

    public void setZero(BigDecimal zero) {
        this.zero = zero;
    }

    /**
     * Returns 0 when no account book is attached; getBaseCurrencyId and getAccountTableId follow
     * the same rule.
     */
    public long getExchangeTableId() {
        return (this.accountBookInfo != null) ? this.accountBookInfo.getExrateTableId() : 0L;
    }

    public long getBaseCurrencyId() {
        return (this.accountBookInfo != null) ? this.accountBookInfo.getBaseCurrencyId() : 0L;
    }

    public Date getCurPeriodEndDate() {
        if(curPeriodDyn == null && accountBookInfo != null) {
        	curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache(getCurPeriodId(), BD_PERIOD);
		}
        
        return (curPeriodDyn == null) ? null : curPeriodDyn.getDate("enddate");
    }

    public long getAccountTableId() {
        return (accountBookInfo != null) ? accountBookInfo.getAccountTableId() : 0L;
    }

    public DynamicObject getBaseCurrencyDyn() {
        if (baseCurrency == null) {
            long baseCurrencyId = getBaseCurrencyId();
            // An id of 0 skips the load, leaving the cache null so a later call tries again.
            if (baseCurrencyId > 0){
                baseCurrency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter("id", "=", baseCurrencyId).toArray());
            }
        }
        return baseCurrency;
    }

    public long getOrgId() {
        // Read from the entity's own "org_id" value, not from the account book.
        return dataEntity.getLong("org_id");
    }

	public Long getCurPeriodId() {
		return curPeriodId;
	}

	
}
