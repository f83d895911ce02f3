/*
 * Holds the settings shared by one account-switch run: org, book type, date, period and
 * AccountTableRef, together with an AssistCache and an AccountCache. From the period table it
 * works out the previous period, the period year and whether the run crosses a year. All loading
 * happens in the constructor, so creating an instance costs database reads, and it throws
 * KDBizException if the period id is unknown. SingleAccountRefContext reads these values through
 * the protected getters.
 */
package kd.fi.gl.accountref.constant;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 科目引用的 统一上下文对象，包含科目替换时的相关数据
 */
public class AccountRefContext {
    // 组织ID
    private Long orgId;
    // 账簿类型ID
    private Long bookTypeId;
    // 日期
    private Date date;
    // 期间ID
    private Long periodId;
    // 上期期间Id
    private Long prePeriodId;
    // 期间的年度
    private int periodYear;
    // 是否跨年
    private boolean isCrossYear;
    // 科目表引用对象，获取新旧科目
    private AccountTableRef acctTblRef;
    // 辅助核算项的缓存管理
    private AssistCache assistCache;

    // 科目缓存管理
    private AccountCache accountCache;

    private static final String PERIOD_YEAR = "periodyear";

    public AccountRefContext(Long orgId, Long bookTypeId,
                             Date date, Long periodId, AccountTableRef acctTblRef, BalTransferType type) {
        super();
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.date = date;
        this.periodId = periodId;
        this.acctTblRef = acctTblRef;
        this.assistCache = new AssistCache();
        // AccountCache reads acctTblRef back from this object, so the assignment above must come
        // first. Only the ACCCURRENT type limits assist fields to those flagged enaccheck.
        this.accountCache = new AccountCache(this, BalTransferType.ACCCURRENT == type);

        // 判断是否跨年
        DynamicObject curPeriod = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");

        if (curPeriod == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("期间%s找不到对应数据，请校验传入的期间参数正确性。", "AccountRefContext_0","fi-gl-common", new Object[0]), periodId));
        }
        // The year is stored so later callers need not load the period again.
        periodYear = curPeriod.getInt(PERIOD_YEAR);
        DynamicObject previousPeriod = GLUtil.getPreviousPeriod(periodId);
        // When GLUtil finds no previous period, the current period stands in as its own previous
        // period and the run counts as not crossing a year.
        if (previousPeriod == null) {
            this.prePeriodId = periodId;
            this.isCrossYear = false;
        } else {
            this.prePeriodId = previousPeriod.getLong("id");
            // 上期与本期年度不同即为跨年
            this.isCrossYear = previousPeriod.getInt("periodyear") != curPeriod.getInt(PERIOD_YEAR);
        }

    }

    public Long getOrgId() {
        return orgId;
    }

    protected Long getBookTypeId() {
        return bookTypeId;
    }

    public Date getDate() {
        return date;
    }

    protected Long getPeriodId() {
        return periodId;
    }

    public AccountTableRef getAcctTblRef() {
        return acctTblRef;
    }

    protected AssistCache getAssistCache() {
        return assistCache;
    }

    protected AccountCache getAccountCache() {
        return accountCache;
    }

    protected Long getPrePeriodId() {
        return prePeriodId;
    }

    protected int getPeriodYear() {
        return periodYear;
    }

    protected boolean isCrossYear() {
        return isCrossYear;
    }
}
