/*
 * Copies one voucher entry row from a query result into typed fields once, at construction, so
 * that later validation reads getters instead of column indices. The account, the main cash flow
 * item and the two DynamicObject cash flow items are not taken from the row; callers attach them
 * afterwards through the setters, and they stay null until then.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.validate.bigdata.RowWrapper;

public class VoucherRowWrapper extends RowWrapper {
    //凭证分录id
    private long entryId;
    //科目
    private AccountWrapper account;
    //现金流量主项
    private CfMainItemWrapper cfMainItem;

    private int seq;
    private long accId;
    private long cfMainItemId;
    private long currencyId;
    private int curAmtPrecision;
    private long flexGroupId;
    private long cfFlexGroupId;
    private String direction;
    private BigDecimal debitLocAmt;
    private BigDecimal creditLocAmt;
    private BigDecimal debitOriAmt;
    private BigDecimal creditOriAmt;
    private Date expireDate;
    private long mainCfItemId;
    private DynamicObject mainCfItem;
    private long suppCfItemId;
    private DynamicObject suppCfItem;
    private BigDecimal mainCfAmt;
    private BigDecimal suppCfAmt;

    /**
     * initValue must come after super(row), since it reads every column through the inherited
     * getRow().
     */
    public VoucherRowWrapper(Row row) {
        super(row);
        initValue();
    }

    /**
     * The indices are fixed positions in the row's dataset, not the field order: credit amounts
     * sit at 10 and 11, ahead of debit at 12 and 13. Any change to the columns of the query that
     * builds the row must be mirrored here, or values silently land in the wrong fields.
     */
    private void initValue(){
        entryId = getRow().getLong(8);
        seq = getRow().getInteger(9);
        accId = getRow().getLong(7);
        cfMainItemId = getRow().getLong(14);
        currencyId = getRow().getLong(26);
        // The precision column may be null, and unboxing null straight into the int field would
        // throw NullPointerException, so a null precision becomes 0.
        curAmtPrecision = getRow().getInteger(30)==null?0:getRow().getInteger(30);
        flexGroupId = getRow().getLong(24);
        cfFlexGroupId = getRow().getLong(15);
        direction = getRow().getString(23);
        debitLocAmt = getRow().getBigDecimal(12);
        creditLocAmt = getRow().getBigDecimal(10);
        debitOriAmt = getRow().getBigDecimal(13);
        creditOriAmt = getRow().getBigDecimal(11);
        expireDate = getRow().getDate(21);
        // Reads column 14, the same column as cfMainItemId, so getMainCfItemId and getCfMainItemId
        // return the same id.
        mainCfItemId = getRow().getLong(14);
        mainCfAmt = getRow().getBigDecimal(16);
        // The supplementary item id and amount come from columns 17 and 18, in the same
        // id-then-amount order as the main item's 14 and 16.
        suppCfItemId = getRow().getLong(17);
        suppCfAmt = getRow().getBigDecimal(18);
    }

    public long getEntryId() {
        return entryId;
    }

    public AccountWrapper getAccount() {
        return account;
    }

    public void setAccount(AccountWrapper account) {
        this.account = account;
    }

    public CfMainItemWrapper getCfMainItem() {
        return cfMainItem;
    }

    public void setCfMainItem(CfMainItemWrapper cfMainItem) {
        this.cfMainItem = cfMainItem;
    }

    public int getSeq() {
        return seq;
    }

    public long getAccId() {
        return accId;
    }

    public long getCfMainItemId() {
        return cfMainItemId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public int getCurAmtPrecision() {
        return curAmtPrecision;
    }

    public long getFlexGroupId() {
        return flexGroupId;
    }

    public long getCfFlexGroupId() {
        return cfFlexGroupId;
    }

    public String getDirection() {
        return direction;
    }

    public BigDecimal getDebitLocAmt() {
        return debitLocAmt;
    }

    public BigDecimal getCreditLocAmt() {
        return creditLocAmt;
    }

    public BigDecimal getDebitOriAmt() {
        return debitOriAmt;
    }

    public BigDecimal getCreditOriAmt() {
        return creditOriAmt;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public long getMainCfItemId() {
        return mainCfItemId;
    }

    public long getSuppCfItemId() {
        return suppCfItemId;
    }

    public DynamicObject getMainCfItem() {
        return mainCfItem;
    }

    public void setMainCfItem(DynamicObject mainCfItem) {
        this.mainCfItem = mainCfItem;
    }

    public DynamicObject getSuppCfItem() {
        return suppCfItem;
    }

    public void setSuppCfItem(DynamicObject suppCfItem) {
        this.suppCfItem = suppCfItem;
    }

    public BigDecimal getMainCfAmt() {
        return mainCfAmt;
    }

    public BigDecimal getSuppCfAmt() {
        return suppCfAmt;
    }
}
