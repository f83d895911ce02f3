/*
 * Carries the inputs of one balance write-off: the org, book type, account table, booked date
 * range, account with its direction, assist items and currencies. The constructor normalises the
 * booked date to the start of its day and uses that value for the booked, start and end dates. It
 * also looks up the account book for the org and book type and takes the account table from that
 * book when none was given. Callers then set the account, direction, currencies and assist map
 * through setters, as WriteOffImpl does.
 */
package kd.fi.gl.reciprocal.simulate.balance;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.util.DateUtil;

public class WriteOffParam {

	// 核算组织ID
	private long orgId;
	// 账簿类型ID
	private long bookTypeId;
	// 当前账簿信息
	private AccountBookInfo bookInfo;
	// 科目表ID
	private long acctTableId;
	// 核销日期
	private Date bookeddate;
	// 核销开始日期
	private Date startBookedDate;
	// 核销结束日期
	private Date endBookedDate;
	// 需要核销的科目
	private Long account;
	// 需要核销的科目借贷
	private Integer accountDc;
	// 核算项目
	private Map<String, AssistVO> assistVOMap = new LinkedHashMap<>(8);
	// 币别ID
	private Set<Long> currencys;

	public WriteOffParam(long orgId, long bookTypeId, long acctTableId, Date bookeddate) {
		this.orgId = orgId;
		this.bookTypeId = bookTypeId;
		this.acctTableId = acctTableId;
		// The parameter is reassigned so that all three date fields share the same day-start
		// value.
		bookeddate = DateUtil.makeDateOnDayStrart(bookeddate);
		this.bookeddate = bookeddate;
		this.startBookedDate = bookeddate;
		this.endBookedDate = bookeddate;
		// The book can be null, and then the given acctTableId is kept even when it is 0.
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		this.bookInfo = bookInfo;
		// A value of 0 means no table was given, so a book with table 500, for example, turns 0
		// into 500; a non-zero argument is never overridden.
		if (Objects.nonNull(bookInfo) && acctTableId == 0) {
			this.acctTableId = bookInfo.getAccountTableId();
		}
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

	public AccountBookInfo getBookInfo() {
		return bookInfo;
	}

	public void setBookInfo(AccountBookInfo bookInfo) {
		this.bookInfo = bookInfo;
	}

	public long getAcctTableId() {
		return acctTableId;
	}

	public void setAcctTableId(long acctTableId) {
		this.acctTableId = acctTableId;
	}

	public Date getBookeddate() {
		return bookeddate;
	}

	public void setBookeddate(Date bookeddate) {
		this.bookeddate = bookeddate;
	}

	public Date getStartBookedDate() {
		return startBookedDate;
	}

	/**
	 * The constructor sets start and end to the same day, and only these setters can make the
	 * range span more than one day.
	 */
	public void setStartBookedDate(Date startBookedDate) {
		this.startBookedDate = startBookedDate;
	}

	public Date getEndBookedDate() {
		return endBookedDate;
	}

	public void setEndBookedDate(Date endBookedDate) {
		this.endBookedDate = endBookedDate;
	}

	public Long getAccount() {
		return account;
	}

	public void setAccount(Long account) {
		this.account = account;
	}

	public Integer getAccountDc() {
		return accountDc;
	}

	public void setAccountDc(Integer accountDc) {
		this.accountDc = accountDc;
	}

	public Map<String, AssistVO> getAssistVOMap() {
		return assistVOMap;
	}

	/**
	 * This replaces the default empty LinkedHashMap; WriteOffImpl passes in the scheme's own map,
	 * so later changes through either reference are seen by both.
	 */
	public void setAssistVOMap(Map<String, AssistVO> assistVOMap) {
		this.assistVOMap = assistVOMap;
	}

	public Set<Long> getCurrencys() {
		return currencys;
	}

	public void setCurrencys(Set<Long> currencys) {
		this.currencys = currencys;
	}

	@Override
	public String toString() {
		return "WriteOffParam{" +
				"orgId=" + orgId +
				", bookTypeId=" + bookTypeId +
				", bookInfo=" + bookInfo +
				", acctTableId=" + acctTableId +
				", bookeddate=" + bookeddate +
				", startBookedDate=" + startBookedDate +
				", endBookedDate=" + endBookedDate +
				", account=" + account +
				", accountDc=" + accountDc +
				", assistVOMap=" + assistVOMap +
				", currencys=" + currencys +
				'}';
	}
}
