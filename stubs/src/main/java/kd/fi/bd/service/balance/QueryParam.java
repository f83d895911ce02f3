// Stand-in for the host platform (its other module, fi.bd): QueryParam, written from its callers.
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Options of a balance query: which accounts (a filter on bd_accountview), currencies, measure units and
 * assist groups, extra filters on the balance rows, the balance entity, and which rows to leave out.
 */
public class QueryParam {
    private QFilter accountFilter;
    private boolean onlyLeafAcctBal;
    private Long[] currencyIds;
    private Long[] measureUnitIds;
    private Set<Long> assGrpIds;
    private List<QFilter> customFilter = new ArrayList<>();
    private boolean substractPL;
    private Boolean specialAccount;
    private boolean zeroBalNoDisplay;
    private boolean zeroAmtNoDisplay;
    private boolean sumAssgrp;
    private boolean addAmountFilter;
    private long accountVersionPeriodId;
    private MainEntityType balEntityType;

    public QFilter getAccountFilter() { return accountFilter; }
    public void setAccountFilter(QFilter accountFilter) { this.accountFilter = accountFilter; }
    public boolean isOnlyLeafAcctBal() { return onlyLeafAcctBal; }
    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) { this.onlyLeafAcctBal = onlyLeafAcctBal; }
    public Long[] getCurrencyIds() { return currencyIds; }
    public void setCurrencyIds(Long[] currencyIds) { this.currencyIds = currencyIds; }
    public Long[] getMeasureUnitIds() { return measureUnitIds; }
    public void setMeasureUnitIds(Long[] measureUnitIds) { this.measureUnitIds = measureUnitIds; }
    public Set<Long> getAssGrpIds() { return assGrpIds; }
    public void setAssGrpIds(Set<Long> assGrpIds) { this.assGrpIds = assGrpIds; }
    public List<QFilter> getCustomFilter() { return customFilter; }
    public void setCustomFilter(List<QFilter> customFilter) { this.customFilter = customFilter; }
    public boolean isSubstractPL() { return substractPL; }
    public void setSubstractPL(boolean substractPL) { this.substractPL = substractPL; }
    public Boolean getSpecialAccount() { return specialAccount; }
    public void setSpecialAccount(Boolean specialAccount) { this.specialAccount = specialAccount; }
    public boolean isZeroBalNoDisplay() { return zeroBalNoDisplay; }
    public void setZeroBalNoDisplay(boolean zeroBalNoDisplay) { this.zeroBalNoDisplay = zeroBalNoDisplay; }
    public boolean isZeroAmtNoDisplay() { return zeroAmtNoDisplay; }
    public void setZeroAmtNoDisplay(boolean zeroAmtNoDisplay) { this.zeroAmtNoDisplay = zeroAmtNoDisplay; }
    public boolean isSumAssgrp() { return sumAssgrp; }
    public void setSumAssgrp(boolean sumAssgrp) { this.sumAssgrp = sumAssgrp; }
    public boolean isAddAmountFilter() { return addAmountFilter; }
    public void setAddAmountFilter(boolean addAmountFilter) { this.addAmountFilter = addAmountFilter; }
    public long getAccountVersionPeriodId() { return accountVersionPeriodId; }
    public void setAccountVersionPeriodId(long accountVersionPeriodId) { this.accountVersionPeriodId = accountVersionPeriodId; }
    public MainEntityType getBalEntityType() { return balEntityType; }
    public void setBalEntityType(MainEntityType balEntityType) { this.balEntityType = balEntityType; }
}
