/*
 * Base for period-end processing schemes: it wraps a scheme record and the account book resolved
 * from that record's org and book type, and exposes book, period, currency and voucher-type
 * lookups. Most getters delegate to AccountBookInfo, while period and currency records are loaded
 * from cache by id on each call. Voucher-type lookup maps the id stored on the scheme to matching
 * base data for the book's org. Built from an AccountBookInfo alone, the instance has no scheme
 * record, date or field keys, so getDataEntity and getCurDate return null and getVoucherTypeId
 * fails on the null field key.
 */
package kd.fi.gl.finalprocess.info.scheme;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.basedata.CurrencyConstant;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;

public abstract class AbstractEndingProcessScheme {

    private static final String MASTERID = "masterid";

    private DynamicObject schemeDyn;
    private AccountBookInfo accountBookInfo;
    // 指特定日期，比如定时任务触发的日期、手工调用的日期
    private Date curDate;
    private FinalProcessCommonFieldKey commonFieldKey;

    public final void makeFinalProcessSchemeInfo(final DynamicObject schemeDyn, FinalProcessCommonFieldKey commonFieldKey, Long openPeriodID) {
        // A null scheme leaves every field null, including the account book, so the book-based
        // getters then throw NullPointerException.
        if (schemeDyn == null) {
            return;
        }
        this.schemeDyn = schemeDyn;
        // 组装期末公共信息
        long orgId = schemeDyn.getLong(GLField.id_("org"));
        long booksTypeId = schemeDyn.getLong(GLField.id_(commonFieldKey.getBooksTypeFieldKey()));
        this.accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, booksTypeId);
        // The current time is captured once here and later returned by getCurDate and getBizDate,
        // so it reflects when the scheme was built, not when a getter is called.
        this.curDate = new Date();
        this.commonFieldKey = commonFieldKey;
    }

    public abstract String getEndingProcessType();

    /**
     * 简单期末处理
     *
     * @param schemeDyn 方案单据对象
     * @param commonFieldKey 期末公共（账簿）字段信息
     * @param openPeriodID 账簿开启期间
     */
    public AbstractEndingProcessScheme(final DynamicObject schemeDyn, FinalProcessCommonFieldKey commonFieldKey, Long openPeriodID) {
        // 组装期末公共信息
        makeFinalProcessSchemeInfo(schemeDyn, commonFieldKey, openPeriodID);
    }

    /**
     * 仅以账簿信息构造，不加载方案单据
     * @param accountBookInfo
     */
    public AbstractEndingProcessScheme(AccountBookInfo accountBookInfo) {
        this.accountBookInfo = accountBookInfo;
    }

    private Long getSelfVoucherTypeId(String fieldVoucherType) {
        String entityVoucherType = "gl_vouchertype";
        // Reads the voucher type id from the scheme field named by the common field key, then
        // keeps the first id found for the book's org, or null when none is found.
        Long voucherTypeId = getDataEntity().getLong(GLField.id_(fieldVoucherType));
        List<Long> selfBaseDatas = getSelfBaseDatas(entityVoucherType, voucherTypeId);
        if (selfBaseDatas.size() > 0) {
            return selfBaseDatas.get(0);
        }
        return null;

    }

    public DynamicObject getDataEntity() {
        return this.schemeDyn;
    }

    public AccountBookInfo getAccountBookInfo() {
        return accountBookInfo;
    }

    public DynamicObject getCurPeriodDyn() {
        // Loads the period record for the book's current period through the cache on every call;
        // getCurPeriodEndDate reads its end date from this record.
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", "=", this.getCurPeriodId()).toArray());
    }

    public Date getCurPeriodEndDate() {
        final String filedEndDate = "enddate";
        DynamicObject dyn = getCurPeriodDyn();
        return dyn.getDate(filedEndDate);
    }

    public Date getCurDate() {
        return this.curDate;
    }

    // 返回生成时间
    public Date getBizDate() {
        return getCurDate();
    }

    public DynamicObject getBaseCurrencyDyn() {
        Long baseCurrencyId = accountBookInfo.getBaseCurrencyId();
        return BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter("id", "=", baseCurrencyId).toArray());
    }

    public Long getVoucherTypeId() {
        return getSelfVoucherTypeId(commonFieldKey.getVoucherTypeFieldKey());
    }

    public Long getOrgId() {
        return getAccountBookInfo().getOrgId();
    }

    public Long getBaseCurrencyId() {
        return getAccountBookInfo().getBaseCurrencyId();
    }

    public Long getExchangeTableId() {
        return getAccountBookInfo().getExrateTableId();
    }

    public Long getAccountTableId() {
        return getAccountBookInfo().getAccountTableId();
    }

    public Long getCurPeriodId() {
        return accountBookInfo.getCurPeriodId();
    }


    /**
     * 根据指定的基础资料id 集合和实体，查询实体中的关联的自己账簿的基础资料id
     *
     * @param entity
     * @param pks
     * @return
     */
    public List<Long> getSelfBaseDatas(String entity, Long... pks) {
        // The first query turns the given ids into master ids; the second finds records of the
        // same entity that share those master ids and pass the org's base data filter. The result
        // can hold several ids, in the order of the second query.
        DynamicObjectCollection dyns = QueryServiceHelper.query(entity, MASTERID, new QFilter("id", "in", pks).toArray());
        // masterIds 是自己创建的基础资料，查询使用的id
        List<Long> masterIds = dyns.stream().map(x -> x.getLong(MASTERID)).collect(Collectors.toList());
        QFilter masterIdFilter = new QFilter(MASTERID, "in", masterIds);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entity, this.getOrgId());
        DynamicObjectCollection selfBaseDatas = QueryServiceHelper.query(entity, "id", new QFilter[]{baseDataFilter, masterIdFilter});
        // 自己账簿的基础资料id
        return selfBaseDatas.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
    }

    public int getBaseCurrencyAmtPrecision() {
        return getBaseCurrencyDyn().getInt(CurrencyConstant.Entity_AMT_Scale.toString());
    }

    public long getPkValue() {
        // Casts the scheme's primary key to long, so the scheme must be set and its key must be a
        // Long.
        return (long) schemeDyn.getPkValue();
    }

    public DynamicEntry getDynamicEntry(PropertyKey... propToInit) {
        return new DynamicEntry(getDataEntity(), propToInit);
    }
}
