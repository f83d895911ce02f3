/*
 * Resolves, once at construction, what a period-end scheme needs to build a voucher: the account
 * book from the scheme's org and book type, the current period, the base currency and its amount
 * precision, and the voucher type as seen by the book's org. Both constructors funnel into
 * makeFinalProcessSchemeInfo, which fills fields in a fixed order because later steps read earlier
 * ones. A missing book, period, currency or voucher type throws GLException, so a constructed
 * instance holds all four. Subclasses supply getVoucherDesc; the getters only read the cached
 * state.
 */
package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;

/**
 * 方案Entity方便复用操作。在子类中使用，是方案的属性集合。可扩展其他方法
 *
 */
public abstract class AbstractFinalProcessSchemeInfo {

	private static final String MASTERID = "masterid";

	/** 方案的元数据 */
	private DynamicObject schemeDyn;
	/**
	 * 账簿信息
	 */
	private AccountBookInfo accountBookInfo;
	/** 当前期间 */
	private DynamicObject curPeriodDyn;
	/** 当前日期 */
	private Date curDate;
	/** 本位币 */
	private DynamicObject baseCurrencyDyn;

	private Long voucherTypeId;

	/**
	 * Created empty only after the voucher type is confirmed, and handed out through
	 * getVoucherInfo.
	 */
	private VoucherInfo voucherInfo;

	/**
	 * Decimal places for base-currency amounts, read from the currency record's amtprecision
	 * field.
	 */
	private int baseCurrencyAmtPrecision;

	private Long curPeriodId;

	/**
	 * 初始化方案信息
	 *
	 * @param schemeDyn 方案实体
	 * @param commonFieldKey 期末方案公共字段枚举
	 * @param openPeriodID 期初期间
	 */
	public final void makeFinalProcessSchemeInfo(final DynamicObject schemeDyn, final FinalProcessCommonFieldKey commonFieldKey,
												 final Long openPeriodID) {
		if (schemeDyn == null) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("方案信息为空", "AbstractFinalProcessSchemeInfo_0", "fi-gl-opplugin",
					new Object[0]));
		}
		this.schemeDyn = schemeDyn;

		/** 账簿信息 */
		Long orgId = schemeDyn.getLong(GLField.id_("org"));
		// The book-type field key comes from commonFieldKey rather than being fixed, so different
		// scheme entities can share this code.
		Long booksTypeId = schemeDyn.getLong(GLField.id_(commonFieldKey.getBooksTypeFieldKey()));
		this.accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, booksTypeId);
		if (this.accountBookInfo == null) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("方案的账簿信息不存在", "AbstractFinalProcessSchemeInfo_1", "fi-gl-opplugin",
					new Object[0]));
		}

		/** 获取当前期间 */
		this.curPeriodId = this.accountBookInfo.getCurPeriodId(openPeriodID);
		// The period id is derived from the book and openPeriodID; the period record is then read
		// through the cache and must exist.
		this.curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", "=", curPeriodId).toArray());

		if (curPeriodDyn == null) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("方案的当前期间不存在", "AbstractFinalProcessSchemeInfo_2", "fi-gl-opplugin",
					new Object[0]));
		}

		/** 获取当前日期 */
		this.curDate = new Date();

		/** 本位币 */
		Long baseCurrencyId = this.accountBookInfo.getBaseCurrencyId();
		String entityCurrency = "bd_currency";
		this.baseCurrencyDyn = BusinessDataServiceHelper.loadSingleFromCache(entityCurrency, new QFilter("id", "=", baseCurrencyId).toArray());

		if (baseCurrencyDyn == null) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("方案的本位币不存在", "AbstractFinalProcessSchemeInfo_3", "fi-gl-opplugin",
					new Object[0]));
		}

		// Read once here so getBaseCurrencyAmtPrecision needs no further lookup.
		this.baseCurrencyAmtPrecision = baseCurrencyDyn.getInt("amtprecision");

		// Must run after schemeDyn and accountBookInfo are set: getSelfVoucherTypeId reads the
		// scheme through getDataEntity and filters by getOrgId, which goes through the book.
		this.voucherTypeId = getSelfVoucherTypeId(commonFieldKey.getVoucherTypeFieldKey());

		// Only a positive id counts as found; null or zero or negative throws.
		if (voucherTypeId != null && voucherTypeId > 0){
			// 凭证Info 创建基本框架
			voucherInfo = new VoucherInfo();
		} else {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("方案的凭证类型不存在,可能存在个性化", "AbstractFinalProcessSchemeInfo_4", "fi-gl-opplugin",
				new Object[0]));
		}
	}

	/**
	 * 构造方法
	 * @param schemeDyn 方案实体
	 * @param commonFieldKey 期末方案公共字段枚举
	 * @param openPeriodID 期初期间
	 */
	public AbstractFinalProcessSchemeInfo(final DynamicObject schemeDyn, final FinalProcessCommonFieldKey commonFieldKey,
			final Long openPeriodID) {
		// Both constructors share the same validation; makeFinalProcessSchemeInfo is final, so
		// subclasses cannot change what runs during construction.
		this.makeFinalProcessSchemeInfo(schemeDyn, commonFieldKey, openPeriodID);
	}

	/**
	 * 构造方法
	 * @param schemeDyn 方案实体
	 * @param commonFieldKey 期末方案公共字段枚举
	 * @param option 操作内容
	 */
	public AbstractFinalProcessSchemeInfo(final DynamicObject schemeDyn, final FinalProcessCommonFieldKey commonFieldKey,
			final OperateOption option) {
		// A missing openedperiod variable defaults to "0", which parses to 0L; a non-numeric value
		// makes Long.valueOf throw NumberFormatException.
		String openedPeriod = option.getVariableValue("openedperiod", "0");
		Long openedPeriodId = Long.valueOf(openedPeriod);
		this.makeFinalProcessSchemeInfo(schemeDyn, commonFieldKey, openedPeriodId);
	}

	/**
	 * 获取方案的凭证类型
	 */
	private Long getSelfVoucherTypeId(String fieldVoucherType) {
		String entityVoucherType = "gl_vouchertype";
		// Takes the id stored on the scheme and maps it to the org's own record of the same
		// master; if several match, the first returned is used, and none gives null.
		Long voucherTypeId = getDataEntity().getLong(GLField.id_(fieldVoucherType));
		List<Long> selfBaseDatas = getSelfBaseDatas(entityVoucherType, voucherTypeId);
		if(selfBaseDatas.size() > 0) {
			return selfBaseDatas.get(0);
		} else {
			return null;
		}
	}

	/**
	 * 方案实体
	 *
	 * @return
	 */
	public DynamicObject getDataEntity() {
		return this.schemeDyn;
	}

	/**
	 * 获取账簿信息
	 */
	public AccountBookInfo getAccountBookInfo() {
		return this.accountBookInfo;
	}

	public DynamicObject getCurPeriodDyn() {
		return this.curPeriodDyn;
	}

	/**
	 * Reads enddate from the period record cached at construction.
	 */
	public Date getCurPeriodEndDate() {
		String filedEndDate = "enddate";
		return getCurPeriodDyn().getDate(filedEndDate);
	}

	public Date getCurDate() {
		return this.curDate;
	}

	/**
	 * Equals the time captured once at construction, not the period end date.
	 */
	public Date getBizDate() {
		return getCurDate();
	}

	public DynamicObject getBaseCurrencyDyn() {
		return this.baseCurrencyDyn;

	}

	public Long getVoucherTypeId() {
		return this.voucherTypeId;
	}

	/**
	 * 生成凭证摘要
	 *
	 * @return
	 */
	public abstract String getVoucherDesc();

	/**
	 * 获取组织ID
	 *
	 * @return
	 */
	public Long getOrgId() {
		return getAccountBookInfo().getOrgId();
	}

	/**
	 * 获取本位币id
	 *
	 * @return
	 */
	public Long getBaseCurrencyId() {
		return getAccountBookInfo().getBaseCurrencyId();
	}

	/**
	 * 获取汇率表id
	 *
	 * @return
	 */
	public Long getExchangeTableId() {
		return getAccountBookInfo().getExrateTableId();
	}

	/**
	 * 获取科目表id
	 *
	 * @return
	 */
	public Long getAccountTableId() {
		return getAccountBookInfo().getAccountTableId();
	}

	/**
	 * 获取当前会计期间id
	 *
	 * @return
	 */
	public Long getCurPeriodId() {
		return curPeriodId;
	}

	public VoucherInfo getVoucherInfo() {
		return voucherInfo;
	}

	/**
	 * 自定义取0
	 *
	 * @return
	 */
	public BigDecimal getZero() {
		return BigDecimal.ZERO;
	}


	/**
	 * 根据此schemeinfo的组织，获取当前的基础资料id
	 *
	 * @return
	 */
	public List<Long> getSelfBaseDatas(String entity, Long... pks) {
		// Step one finds the masterid of each given id; step two returns ids of records sharing
		// those masterids that the base-data filter for the book's org admits, which can differ
		// from the input ids. Ids with no record add no masterid, so the result may be empty;
		// order follows the query.
		DynamicObjectCollection dyns = QueryServiceHelper.query(entity, "masterid", new QFilter("id", "in", pks).toArray());
		List<Long> masterIds = dyns.stream().map(x -> x.getLong("masterid")).collect(Collectors.toList());

		QFilter masterIdFilter = new QFilter("masterid", "in", masterIds);
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entity, getOrgId());
		DynamicObjectCollection selfBaseDatas = QueryServiceHelper.query(entity, "id", new QFilter[] {baseDataFilter, masterIdFilter});

		List<Long> selfBaseDataIds = selfBaseDatas.stream().map(x -> x.getLong("id")).collect(Collectors.toList());

		return selfBaseDataIds;
	}


	public int getBaseCurrencyAmtPrecision() {
		return baseCurrencyAmtPrecision;
	}

	/**
	 * 方案ID
	 */
	public long getPkValue() {
		// Unboxes the primary key, so a non-Long key throws ClassCastException and a null key
		// throws NullPointerException.
		return (Long) schemeDyn.getPkValue();
	}

	/**
	 * 单据号
	 */
	public String getNumber() {
		// Takes the bill-number field name from the entity type, which must be a BillEntityType or
		// the cast throws ClassCastException.
		return schemeDyn.getString(((BillEntityType) schemeDyn.getDynamicObjectType()).getBillNo());
	}


}
