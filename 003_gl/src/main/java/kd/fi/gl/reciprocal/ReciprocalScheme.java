/*
 * Holds the settings of one reciprocal write-off scheme, which callers fill through setters and
 * read back through getters. SingleReciprocalEngine wraps the scheme in a ReciprocalContext and
 * calls isEquaCanVerfi to choose its logic units. Every setter except setWriteOffMode stores the
 * given reference unchanged, so the lists, sets and maps stay shared with the caller that passed
 * them. clone makes a shallow copy. compareTo ranks schemes so that those limited to specific
 * accounts or currencies sort ahead of schemes that leave those lists empty.
 */
package kd.fi.gl.reciprocal;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.reciprocal.simulate.SimulateRecord;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;

public class ReciprocalScheme implements Cloneable, Comparable<ReciprocalScheme> {

    /**
     * Used only by clone, to log the failure before it is rethrown.
     */
    private static final Log logger = LogFactory.getLog(ReciprocalScheme.class);

    /**
     * Weight of an account-list difference in compareTo. It is twice the currency weight, so an
     * account difference always outweighs a currency difference.
     */
    private static final int TWO = 2;

    private String number;
    //主体id
    private Long org;
    //账簿类型id
    private Long bookType;
    //科目表Id
    private Long accountTableId;
    //核算科目list
    private List<Long> accountList;
    //界面勾选的核算科目
    private List<Long> accountListFromPage;
    //币别list
    private List<Long> currencyList;
    //清理方式
    private WriteOffMode writeOffMode;
    //清理顺序
    private String verifiOrder;
    //反向凭证清理顺序
    private boolean reverOrderSameDire;

    private boolean equalamountpriority;

    //是否可清理不同业务单据
    private boolean verifiDiffBusiNo;
    //是否可清理未填单据编号
    private boolean noVerifiBusiNoEmpty;
    //融合对冲与清理
    private boolean equaCanVerfi;
    //排除未审核凭证
    private boolean exculdeUnPostVoucher;
    //开始期间
    private Long startPeriod;
    //结束期间
    private Long endperiod;
    //方案Id
    private Long Id;
    //子公司List
    private Set<Long> childOrgs;
    //清理日期
    private Date bookedDate;
    //清理期间
    private Long bookedDatePeriod;
    //反向清理类型
    private int writeOffType;
    //期间类型
    private Long periodType;

    /**
     * Simulation records keyed by a Long. The field is null until setSimulateMap is called, and
     * the getter returns the same map instance.
     */
    private Map<Long, SimulateRecord> simulateMap;

    /**
     * The voucher filter is kept in two forms, this JSON text and the QFilter below. Setting one
     * never updates the other, so the two can disagree.
     */
    private String voucherFilterJson;

    private QFilter vchQFilterFromPage;

    private Set<Long> assgrpIdList;
    /**
     * Unlike the other collection fields, which start as null, this map exists from construction.
     * A LinkedHashMap keeps insertion order when the map is iterated, and getAssistVOMap returns
     * null only if setAssistVOMap has stored null.
     */
    private Map<String, AssistVO> assistVOMap = new LinkedHashMap<>(8);
    private Set<Long> reciprocalIdList;

    // event handler service property
    private String timeService;
    /**
     * Event-handler service settings, kept as plain strings and not interpreted anywhere in this
     * class.
     */
    private String userService;

    private boolean manualWriteoff;

    private boolean showByamount;

    public boolean isManualWriteoff() {
        return manualWriteoff;
    }

    public void setManualWriteoff(boolean manualWriteoff) {
        this.manualWriteoff = manualWriteoff;
    }

    public boolean isShowByamount() {
        return showByamount;
    }

    public void setShowByamount(boolean showByamount) {
        this.showByamount = showByamount;
    }

    public Set<Long> getReciprocalIdList() {
        return reciprocalIdList;
    }

    public void setReciprocalIdList(Set<Long> reciprocalIdList) {
        this.reciprocalIdList = reciprocalIdList;
    }

    public Set<Long> getAssgrpIdList() {
        return assgrpIdList;
    }

    public void setAssgrpIdList(Set<Long> assgrpIdList) {
        this.assgrpIdList = assgrpIdList;
    }

    public Map<String, AssistVO> getAssistVOMap() {
        return assistVOMap;
    }

    public void setAssistVOMap(Map<String, AssistVO> assistVOMap) {
        this.assistVOMap = assistVOMap;
    }

    public QFilter getVchQFilterFromPage() {
        return vchQFilterFromPage;
    }

    public void setVchQFilterFromPage(QFilter vchQFilterFromPage) {
        this.vchQFilterFromPage = vchQFilterFromPage;
    }

    public String getVoucherFilterJson() {
        return voucherFilterJson;
    }

    public void setVoucherFilterJson(String voucherFilterJson) {
        this.voucherFilterJson = voucherFilterJson;
    }

    public ReciprocalScheme() {

    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String sNumber) {
        this.number = sNumber;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long lOrg) {
        this.org = lOrg;
    }

    public Long getBookType() {
        return bookType;
    }

    public void setBookType(Long lBookType) {
        this.bookType = lBookType;
    }

    /**
     * @return the accountTableId
     */
    public Long getAccountTableId() {
        return accountTableId;
    }

    /**
     * @param accountTableId the accountTableId to set
     */
    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public List<Long> getAccountList() {
        return accountList;
    }

    public void setAccountList(List<Long> lAccountList) {
        this.accountList = lAccountList;
    }

    public List<Long> getAccountListFromPage() {
        return accountListFromPage;
    }

    public void setAccountListFromPage(List<Long> lAccountListFromPage) {
        this.accountListFromPage = lAccountListFromPage;
    }

    public List<Long> getCurrencyList() {
        return currencyList;
    }

    public void setCurrencyList(List<Long> lCurrencyList) {
        this.currencyList = lCurrencyList;
    }

    /**
     * Returns null until setWriteOffMode has been called at least once.
     */
    public WriteOffMode getWriteOffMode() {
        return writeOffMode;
    }

    /**
     * Matches the text case-insensitively, so "Order" and "ORDER" both give ORDER. Any other text,
     * including null (equalsIgnoreCase returns false for null), falls back to BALANCE, so the mode
     * is never null after this call.
     */
    public void setWriteOffMode(String writeOffMode) {
        if ("balance".equalsIgnoreCase(writeOffMode)) {
            this.writeOffMode = WriteOffMode.BALANCE;
        } else if ("order".equalsIgnoreCase(writeOffMode)) {
            this.writeOffMode = WriteOffMode.ORDER;
        } else {
            this.writeOffMode = WriteOffMode.BALANCE;
        }
    }

    public String getVerifiOrder() {
        return verifiOrder;
    }

    public void setVerifiOrder(String sVerifiOrder) {
        this.verifiOrder = sVerifiOrder;
    }

    public boolean isReverOrderSameDire() {
        return reverOrderSameDire;
    }

    public void setReverOrderSameDire(boolean bReverOrderSameDire) {
        this.reverOrderSameDire = bReverOrderSameDire;
    }

    public boolean isVerifiDiffBusiNo() {
        return verifiDiffBusiNo;
    }

    public void setVerifiDiffBusiNo(boolean bVerifiDiffBusiNo) {
        this.verifiDiffBusiNo = bVerifiDiffBusiNo;
    }

    public boolean isNoVerifiBusiNoEmpty() {
        return noVerifiBusiNoEmpty;
    }

    public void setNoVerifiBusiNoEmpty(boolean bNoVerifiBusiNoEmpty) {
        this.noVerifiBusiNoEmpty = bNoVerifiBusiNoEmpty;
    }

    public boolean isEquaCanVerfi() {
        return equaCanVerfi;
    }

    public void setEquaCanVerfi(boolean bEquaCanVerfi) {
        this.equaCanVerfi = bEquaCanVerfi;
    }

    public boolean isExculdeUnPostVoucher() {
        return exculdeUnPostVoucher;
    }

    public void setExculdeUnPostVoucher(boolean bExculdeUnPostVoucher) {
        this.exculdeUnPostVoucher = bExculdeUnPostVoucher;
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
    }

    /**
     * Reads the field endperiod: the accessor capitalises "Period" but the field does not.
     */
    public Long getEndPeriod() {
        return endperiod;
    }

    public void setEndPeriod(Long endperiod) {
        this.endperiod = endperiod;
    }

    public Long getId() {
        return Id;
    }

    /**
     * The field Id differs from the parameter id only in case, so the assignment needs no "this."
     * prefix.
     */
    public void setId(Long id) {
        Id = id;
    }

    public Set<Long> getChildOrgs() {
        return childOrgs;
    }

    public void setChildOrgs(Set<Long> sChildOrgs) {
        this.childOrgs = sChildOrgs;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date dBookedDate) {
        this.bookedDate = dBookedDate;
    }

    public Long getBookedDatePeriod() {
        return bookedDatePeriod;
    }

    public void setBookedDatePeriod(Long lBookedDatePeriod) {
        this.bookedDatePeriod = lBookedDatePeriod;
    }

    /**
     * A primitive int, so the type is 0 until a value is set.
     */
    public int getWriteOffType() {
        return writeOffType;
    }

    public void setWriteOffType(int writeOffType) {
        this.writeOffType = writeOffType;
    }

    public Long getPeriodType() {
        return periodType;
    }

    public void setPeriodType(Long lPeriodType) {
        this.periodType = lPeriodType;
    }

    public boolean isEqualamountpriority() {
        return equalamountpriority;
    }

    public void setEqualamountpriority(boolean equalamountpriority) {
        this.equalamountpriority = equalamountpriority;
    }

    public Map<Long, SimulateRecord> getSimulateMap() {
        return simulateMap;
    }

    public void setSimulateMap(Map<Long, SimulateRecord> simulateMap) {
        this.simulateMap = simulateMap;
    }

    public String getTimeService() {
        return timeService;
    }

    public void setTimeService(String timeService) {
        this.timeService = timeService;
    }

    public String getUserService() {
        return userService;
    }

    public void setUserService(String userService) {
        this.userService = userService;
    }

    /**
     * Object.clone copies only field references, so the copy shares accountList, currencyList,
     * childOrgs, simulateMap, assistVOMap and the other collections with this scheme. Mutating a
     * collection on either object is visible through both, and a caller needing independent
     * collections must replace them on the copy.
     */
    @Override
    public ReciprocalScheme clone() {
        ReciprocalScheme stu = null;           //声明克隆对象
        try {
            stu = (ReciprocalScheme) super.clone();        //将克隆后的对象赋值给stu

        } catch (CloneNotSupportedException e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        return stu;
    }

    /**
     * A negative result ranks this scheme first. Having accounts while the other scheme has none
     * subtracts 2, and the reverse adds 2; currencies work the same way with weight 1. For
     * example, if this scheme has accounts but no currencies and the other has currencies but no
     * accounts, the result is -2 + 1 = -1, so this scheme sorts first. Both accountList and
     * currencyList must be non-null on both schemes, or isEmpty throws NullPointerException.
     */
    @Override
    public int compareTo(ReciprocalScheme o) {
        int level = 0;
        if (!accountList.isEmpty() && o.accountList.isEmpty()) {
            level -= TWO;
        }
        if (accountList.isEmpty() && !o.accountList.isEmpty()) {
            level += TWO;
        }

        if (!currencyList.isEmpty() && o.currencyList.isEmpty()) {
            level -= 1;
        }
        if (currencyList.isEmpty() && !o.currencyList.isEmpty()) {
            level += 1;
        }
        return level;
    }

    /**
     * Prints every instance field except assistVOMap. The collections are printed in full through
     * their own toString, so a large simulateMap makes the output long.
     */
    @Override
    public String toString() {
        return "ReciprocalScheme{" +
                "number='" + number + '\'' +
                ", org=" + org +
                ", bookType=" + bookType +
                ", accountTableId=" + accountTableId +
                ", accountList=" + accountList +
                ", accountListFromPage=" + accountListFromPage +
                ", currencyList=" + currencyList +
                ", writeOffMode=" + writeOffMode +
                ", verifiOrder='" + verifiOrder + '\'' +
                ", reverOrderSameDire=" + reverOrderSameDire +
                ", equalamountpriority=" + equalamountpriority +
                ", verifiDiffBusiNo=" + verifiDiffBusiNo +
                ", noVerifiBusiNoEmpty=" + noVerifiBusiNoEmpty +
                ", equaCanVerfi=" + equaCanVerfi +
                ", exculdeUnPostVoucher=" + exculdeUnPostVoucher +
                ", startPeriod=" + startPeriod +
                ", endperiod=" + endperiod +
                ", Id=" + Id +
                ", childOrgs=" + childOrgs +
                ", bookedDate=" + bookedDate +
                ", bookedDatePeriod=" + bookedDatePeriod +
                ", writeOffType=" + writeOffType +
                ", periodType=" + periodType +
                ", simulateMap=" + simulateMap +
                ", voucherFilterJson='" + voucherFilterJson + '\'' +
                ", vchQFilterFromPage=" + vchQFilterFromPage +
                ", assgrpIdList=" + assgrpIdList +
                ", reciprocalIdList=" + reciprocalIdList +
                ", timeService='" + timeService + '\'' +
                ", userService='" + userService + '\'' +
                ", manualWriteoff=" + manualWriteoff +
                ", showByamount=" + showByamount +
                '}';
    }

}
