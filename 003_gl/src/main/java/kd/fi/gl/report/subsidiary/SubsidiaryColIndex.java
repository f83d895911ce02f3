/*
 * Turns a RowMeta's field names into fixed column positions for the subsidiary report, so that
 * rows can be read by number instead of by name. A factory resolves each name once through
 * getFieldIndex and stores the result in an int field, and the getters pass those positions to the
 * code that reads the rows. Two layouts are supported: of looks up one set of column names and
 * ofAux looks up another. Both map their names onto the same getters, so a reader works the same
 * way with either layout. Any field that a factory does not look up keeps its default of 0.
 */
package kd.fi.gl.report.subsidiary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;

/**
 * Instances come only from the static factories, because the constructor is private. The chainable
 * setters stay public, so an index can still be changed after it is built, and every holder of the
 * same instance sees that change.
 */
public class SubsidiaryColIndex {
    /**
     * Each int field holds the position that getFieldIndex returned for one name. That position
     * only has meaning for rows that share the same RowMeta.
     */
    private int accountId;
    private int accountName;
    private int accountNumber;
    private int accountDc;
    private int orgId;
    private int orgName;

    /**
     * 业务日期
     */
    private int bizDate;

    /**
     * Filled from datefield by of and from bookeddate by ofAux.
     */
    private int dateField;

    /**
     * 摘要
     */
    private int voucherDesc;
    private int voucherId;
    private int fentryId;
    private int voucherNumber;
    /**
     * billNo, vtNumber and bookedDateStr are looked up only by ofAux, as are nameCtrlDate,
     * accountSeq and rowType. An index built by of leaves them at 0, and a reader cannot tell that
     * apart from a real column 0.
     */
    private int billNo;
    private int vtNumber;
    private int bookedDateStr;
    /**
     * 命名控制日期
     */
    private int nameCtrlDate;

    private int period;
    /**
     * localRate, like accountDc, orgName and the three price columns, is set only by of; ofAux
     * leaves it at 0.
     */
    private int localRate;
    private int measureUnit;
    private int currencyColumn;
    private int baseCurrency;

    /**
     * 借贷
     */
    private int dc;

    private int accountSeq;
    private int rowType;

    /**
     * The end, credit and debit columns each come in For, Local, Qty and Price forms. of resolves
     * all four forms, while ofAux resolves only the first three.
     */
    private int endFor;
    private int endLocal;
    private int endQty;
    private int endPrice;

    private int creditFor;
    private int creditLocal;
    private int creditQty;
    private int creditPrice;

    private int debitFor;
    private int debitLocal;
    private int debitQty;
    private int debitPrice;

    /**
     * Holds one entry per flex field name, in the order the names were given, so position i
     * matches the caller's i-th name. Duplicate names give duplicate entries.
     */
    private List<Integer> flexIndexes;

    /**
     * Keyed by custom voucher field name. It stays null unless the three-argument of built the
     * index.
     */
    private Map<String, Integer> cusVoucherFieldIndexes;

    private SubsidiaryColIndex() {}

    /**
     * Builds the standard layout through the two-argument of, then adds a map from each custom
     * voucher field name to its column. A null list throws NullPointerException at forEach.
     * Duplicate names collapse into one key, and each put stores the same index, so the result
     * does not change.
     */
    public static SubsidiaryColIndex of(RowMeta rowMeta, List<String> flexFieldNames, List<String> cusVoucherFieldNames) {
        SubsidiaryColIndex index = of(rowMeta, flexFieldNames);
        Map<String, Integer> cusVoucherFieldIndexes = new HashMap<>(cusVoucherFieldNames.size());
        cusVoucherFieldNames.forEach(x -> cusVoucherFieldIndexes.put(x, rowMeta.getFieldIndex(x)));
        index.cusVoucherFieldIndexes(cusVoucherFieldIndexes);
        return index;
    }

    /**
     * Resolves the standard column names, including accountdc, orgname, localrate and the price
     * columns that ofAux does not use. The lookups are independent, so their order does not
     * matter; only the flex list keeps its order. Example: flex names [f1, f2] found at positions
     * 7 and 3 give flexIndexes [7, 3].
     */
    public static SubsidiaryColIndex of(RowMeta rowMeta, List<String> flexFieldNames) {
        SubsidiaryColIndex index = new SubsidiaryColIndex();
        int accountId = rowMeta.getFieldIndex("accountid");
        int accountName = rowMeta.getFieldIndex("accountname");
        int accountNumber = rowMeta.getFieldIndex("accountnumber");
        int accountDc = rowMeta.getFieldIndex("accountdc");
        int orgName = rowMeta.getFieldIndex("orgname");
        int orgId = rowMeta.getFieldIndex("orgid");
        int bizDate = rowMeta.getFieldIndex("bizdate");
        int dateField = rowMeta.getFieldIndex("datefield");
        int voucherDesc = rowMeta.getFieldIndex("desc");
        int voucherId = rowMeta.getFieldIndex("voucherid");
        int fentryId = rowMeta.getFieldIndex("fentryid");
        int voucherNumber = rowMeta.getFieldIndex("vouchernumber");
        int period = rowMeta.getFieldIndex("period");
        int localRate = rowMeta.getFieldIndex("localrate");
        int measureUnit = rowMeta.getFieldIndex("measureunit");
        int currencyColumn = rowMeta.getFieldIndex("currencycolumn");
        int baseCurrency = rowMeta.getFieldIndex("basecurrency");
        int dc = rowMeta.getFieldIndex("dc");
        int endFor = rowMeta.getFieldIndex("endfor");
        int endLocal = rowMeta.getFieldIndex("endlocal");
        int endQty = rowMeta.getFieldIndex("endqty");
        int endPrice = rowMeta.getFieldIndex("endprice");
        int creditFor = rowMeta.getFieldIndex("creditfor");
        int creditLocal = rowMeta.getFieldIndex("creditlocal");
        int creditQty = rowMeta.getFieldIndex("creditqty");
        int creditPrice = rowMeta.getFieldIndex("creditprice");
        int debitFor = rowMeta.getFieldIndex("debitfor");
        int debitLocal = rowMeta.getFieldIndex("debitlocal");
        int debitQty = rowMeta.getFieldIndex("debitqty");
        int debitPrice = rowMeta.getFieldIndex("debitprice");
        // The capacity of 8 only sizes the list at the start; more names still fit because
        // ArrayList grows.
        List<Integer> flexIndexes = new ArrayList<>(8);
        flexFieldNames.forEach(x -> flexIndexes.add(rowMeta.getFieldIndex(x)));
        // All values are attached in one chain on the new instance. getFieldIndex has already run
        // for every name, so an exception from any lookup leaves this method before the index is
        // filled.
        index.accountId(accountId).accountName(accountName).accountNumber(accountNumber).accountDc(accountDc)
            .orgName(orgName).orgId(orgId).bizDate(bizDate).dateField(dateField)
            .voucherDesc(voucherDesc).voucherId(voucherId).fentryId(fentryId).voucherNumber(voucherNumber).period(period)
            .localRate(localRate).measureUnit(measureUnit)
            .currencyColumn(currencyColumn).baseCurrency(baseCurrency).dc(dc)
            .endFor(endFor).endLocal(endLocal).endQty(endQty).endPrice(endPrice)
            .creditFor(creditFor).creditLocal(creditLocal).creditQty(creditQty).creditPrice(creditPrice)
            .debitFor(debitFor).debitLocal(debitLocal).debitQty(debitQty).debitPrice(debitPrice)
            .flexIndexes(flexIndexes);
        return index;
    }

    /**
     * Resolves a layout whose names differ from those in of. account feeds accountId, org feeds
     * orgId, bookeddate feeds dateField, voucherno feeds voucherNumber, currency feeds
     * currencyColumn and currencylocalid feeds baseCurrency. It also fills the six columns only
     * this layout has, and leaves accountDc, orgName, localRate and the price columns at 0.
     */
    public static SubsidiaryColIndex ofAux(RowMeta rowMeta, List<String> flexFieldNames) {
        SubsidiaryColIndex index = new SubsidiaryColIndex();
        int accountId = rowMeta.getFieldIndex("account");
        int accountName = rowMeta.getFieldIndex("accountname");
        int accountNumber = rowMeta.getFieldIndex("accountnumber");
        int orgId = rowMeta.getFieldIndex("org");
        int bizDate = rowMeta.getFieldIndex("bizdate");
        int dateField = rowMeta.getFieldIndex("bookeddate");
        int bookedDateStr = rowMeta.getFieldIndex("bookeddatestr");
        int nameCtrlDate = rowMeta.getFieldIndex("namectrldate");
        int voucherDesc = rowMeta.getFieldIndex("desc");
        int voucherId = rowMeta.getFieldIndex("voucherid");
        int fentryId = rowMeta.getFieldIndex("fentryid");
        int voucherNumber = rowMeta.getFieldIndex("voucherno");
        int vtNumber = rowMeta.getFieldIndex("vtnumber");
        int billNo = rowMeta.getFieldIndex("billno");
        int period = rowMeta.getFieldIndex("period");
        // This lookup and those for currency, creditfor, creditqty, debitfor and debitqty pass
        // false as a second argument, unlike every other lookup here. These six columns are
        // therefore resolved through a different form of getFieldIndex than the rest.
        int measureUnit = rowMeta.getFieldIndex("measureunit", false);
        int currencyColumn = rowMeta.getFieldIndex("currency", false);
        int baseCurrency = rowMeta.getFieldIndex("currencylocalid");
        int dc = rowMeta.getFieldIndex("dc");
        int rowType = rowMeta.getFieldIndex("rowtype");
        int accountSeq = rowMeta.getFieldIndex("accountseq");
        int endFor = rowMeta.getFieldIndex("endfor");
        int endLocal = rowMeta.getFieldIndex("endlocal");
        int endQty = rowMeta.getFieldIndex("endqty");
        int creditFor = rowMeta.getFieldIndex("creditfor", false);
        int creditLocal = rowMeta.getFieldIndex("creditlocal");
        int creditQty = rowMeta.getFieldIndex("creditqty", false);
        int debitFor = rowMeta.getFieldIndex("debitfor", false);
        int debitLocal = rowMeta.getFieldIndex("debitlocal");
        int debitQty = rowMeta.getFieldIndex("debitqty", false);
        List<Integer> flexIndexes = new ArrayList<>(8);
        flexFieldNames.forEach(x -> flexIndexes.add(rowMeta.getFieldIndex(x)));
        // The setter calls come in a different order than in of, but the result is the same,
        // because each setter writes only its own field.
        index.accountId(accountId).accountName(accountName).accountNumber(accountNumber)
                .orgId(orgId).bizDate(bizDate).dateField(dateField)
                .voucherDesc(voucherDesc).voucherId(voucherId).fentryId(fentryId).period(period)
                .voucherNumber(voucherNumber)
                .measureUnit(measureUnit).currencyColumn(currencyColumn)
                .baseCurrency(baseCurrency).dc(dc)
                .endFor(endFor).endLocal(endLocal).endQty(endQty)
                .creditFor(creditFor).creditLocal(creditLocal).creditQty(creditQty)
                .debitFor(debitFor).debitLocal(debitLocal).debitQty(debitQty)
                .nameCtrlDate(nameCtrlDate).billNo(billNo).bookedDateStr(bookedDateStr).vtNumber(vtNumber)
                .accountSeq(accountSeq).rowType(rowType)
                .flexIndexes(flexIndexes);
        return index;
    }

    /**
     * Getters return the stored position unchanged, for use as an index into rows of the same
     * RowMeta.
     */
    public int getAccountId() {
        return accountId;
    }

    /**
     * Each setter stores the position and returns the same instance, which lets the factories set
     * every field in one chain.
     */
    public SubsidiaryColIndex accountId(int accountId) {
        this.accountId = accountId;
        return this;
    }

    public int getAccountName() {
        return accountName;
    }

    public SubsidiaryColIndex accountName(int accountName) {
        this.accountName = accountName;
        return this;
    }

    public int getAccountNumber() {
        return accountNumber;
    }

    public SubsidiaryColIndex accountNumber(int accountNumber) {
        this.accountNumber = accountNumber;
        return this;
    }

    public int getAccountDc() {
        return accountDc;
    }

    public SubsidiaryColIndex accountDc(int accountDc) {
        this.accountDc = accountDc;
        return this;
    }

    public int getOrgId() {
        return orgId;
    }

    public SubsidiaryColIndex orgId(int orgId) {
        this.orgId = orgId;
        return this;
    }

    public int getOrgName() {
        return orgName;
    }

    public SubsidiaryColIndex orgName(int orgName) {
        this.orgName = orgName;
        return this;
    }

    public int getBizDate() {
        return bizDate;
    }

    public SubsidiaryColIndex bizDate(int bizDate) {
        this.bizDate = bizDate;
        return this;
    }

    public int getDateField() {
        return dateField;
    }

    public SubsidiaryColIndex dateField(int dateField) {
        this.dateField = dateField;
        return this;
    }

    public int getVoucherDesc() {
        return voucherDesc;
    }

    public SubsidiaryColIndex voucherDesc(int voucherDesc) {
        this.voucherDesc = voucherDesc;
        return this;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public SubsidiaryColIndex voucherId(int voucherId) {
        this.voucherId = voucherId;
        return this;
    }

    public int getFentryId() {
        return fentryId;
    }

    public SubsidiaryColIndex fentryId(int fentryId) {
        this.fentryId = fentryId;
        return this;
    }

    public int getVoucherNumber() {
        return voucherNumber;
    }

    public SubsidiaryColIndex voucherNumber(int voucherNumber) {
        this.voucherNumber = voucherNumber;
        return this;
    }

    public int getBillNo() {
        return billNo;
    }

    public SubsidiaryColIndex billNo(int billNo) {
        this.billNo = billNo;
        return this;
    }

    public int getVtNumber() {
        return vtNumber;
    }

    public SubsidiaryColIndex vtNumber(int vtNumber) {
        this.vtNumber = vtNumber;
        return this;
    }

    public int getBookedDateStr() {
        return bookedDateStr;
    }

    public SubsidiaryColIndex bookedDateStr(int bookedDateStr) {
        this.bookedDateStr = bookedDateStr;
        return this;
    }

    public int getNameCtrlDate() {
        return nameCtrlDate;
    }

    public SubsidiaryColIndex nameCtrlDate(int nameCtrlDate) {
        this.nameCtrlDate = nameCtrlDate;
        return this;
    }

    public int getPeriod() {
        return period;
    }

    public SubsidiaryColIndex period(int period) {
        this.period = period;
        return this;
    }

    public int getLocalRate() {
        return localRate;
    }

    public SubsidiaryColIndex localRate(int localRate) {
        this.localRate = localRate;
        return this;
    }

    public int getMeasureUnit() {
        return measureUnit;
    }

    public SubsidiaryColIndex measureUnit(int measureUnit) {
        this.measureUnit = measureUnit;
        return this;
    }

    public int getCurrencyColumn() {
        return currencyColumn;
    }

    public SubsidiaryColIndex currencyColumn(int currencyColumn) {
        this.currencyColumn = currencyColumn;
        return this;
    }

    public int getBaseCurrency() {
        return baseCurrency;
    }

    public SubsidiaryColIndex baseCurrency(int baseCurrency) {
        this.baseCurrency = baseCurrency;
        return this;
    }

    public int getDc() {
        return dc;
    }

    public SubsidiaryColIndex dc(int dc) {
        this.dc = dc;
        return this;
    }

    public int getAccountSeq() {
        return accountSeq;
    }

    public SubsidiaryColIndex accountSeq(int accountSeq) {
        this.accountSeq = accountSeq;
        return this;
    }

    public int getRowType() {
        return rowType;
    }

    public SubsidiaryColIndex rowType(int rowType) {
        this.rowType = rowType;
        return this;
    }

    public int getEndFor() {
        return endFor;
    }

    public SubsidiaryColIndex endFor(int endFor) {
        this.endFor = endFor;
        return this;
    }

    public int getEndLocal() {
        return endLocal;
    }

    public SubsidiaryColIndex endLocal(int endLocal) {
        this.endLocal = endLocal;
        return this;
    }

    public int getEndQty() {
        return endQty;
    }

    public SubsidiaryColIndex endQty(int endQty) {
        this.endQty = endQty;
        return this;
    }

    public int getEndPrice() {
        return endPrice;
    }

    public SubsidiaryColIndex endPrice(int endPrice) {
        this.endPrice = endPrice;
        return this;
    }

    public int getCreditFor() {
        return creditFor;
    }

    public SubsidiaryColIndex creditFor(int creditFor) {
        this.creditFor = creditFor;
        return this;
    }

    public int getCreditLocal() {
        return creditLocal;
    }

    public SubsidiaryColIndex creditLocal(int creditLocal) {
        this.creditLocal = creditLocal;
        return this;
    }

    public int getCreditQty() {
        return creditQty;
    }

    public SubsidiaryColIndex creditQty(int creditQty) {
        this.creditQty = creditQty;
        return this;
    }

    public int getCreditPrice() {
        return creditPrice;
    }

    public SubsidiaryColIndex creditPrice(int creditPrice) {
        this.creditPrice = creditPrice;
        return this;
    }

    public int getDebitFor() {
        return debitFor;
    }

    public SubsidiaryColIndex debitFor(int debitFor) {
        this.debitFor = debitFor;
        return this;
    }

    public int getDebitLocal() {
        return debitLocal;
    }

    public SubsidiaryColIndex debitLocal(int debitLocal) {
        this.debitLocal = debitLocal;
        return this;
    }

    public int getDebitQty() {
        return debitQty;
    }

    public SubsidiaryColIndex debitQty(int debitQty) {
        this.debitQty = debitQty;
        return this;
    }

    public int getDebitPrice() {
        return debitPrice;
    }

    public SubsidiaryColIndex debitPrice(int debitPrice) {
        this.debitPrice = debitPrice;
        return this;
    }

    /**
     * Returns the stored list itself, so any change made through it shows up in this index.
     */
    public List<Integer> getFlexIndexes() {
        return flexIndexes;
    }

    /**
     * Keeps the given list by reference; the factories pass a list that they build and do not keep
     * anywhere else.
     */
    public SubsidiaryColIndex flexIndexes(List<Integer> flexIndexes) {
        this.flexIndexes = flexIndexes;
        return this;
    }

    /**
     * Null for indexes built by the two-argument of or by ofAux.
     */
    public Map<String, Integer> getCusVoucherFieldIndexes() {
        return cusVoucherFieldIndexes;
    }

    /**
     * Called only by the three-argument of, after the standard lookups; the map is stored by
     * reference.
     */
    public SubsidiaryColIndex cusVoucherFieldIndexes(Map<String, Integer> cusVoucherFieldIndexes) {
        this.cusVoucherFieldIndexes = cusVoucherFieldIndexes;
        return this;
    }
}
