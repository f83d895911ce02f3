/*
 * Validates general-ledger vouchers before saving and fills in derived fields as it goes: local
 * totals, check flag, cash-flow status and replaced accounts. validate checks voucher numbers,
 * locks each org, book type and period, then splits the batch. Stored vouchers have their entry
 * rows streamed by one SQL query ordered by fid, and each voucher's run of rows is folded by
 * dealForEntry into a VoucherSaveValidatorParam that dealOneVoucher turns into amounts and
 * statuses. New vouchers, and stored ones with no entry rows but an entries property, get a second
 * in-memory pass that swaps out-of-version accounts and assist groups, checks common-assist
 * permissions and calls validateHandle. Account and assist-group replacements are shared through
 * LocalCacheHelper, and reversal balance data through ThreadCache.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.consts.MeasureUnit;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.basedata.CurrencyConstant;
import kd.fi.gl.formplugin.voucher.VoucherEditArgHelper;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherSaveValidatorParam;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.validate.bigdata.RowWrapper;
import kd.fi.gl.voucher.opplugin.VchTempNumberService;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.wrap.EntryWrapper;

public class VoucherSaveValidator extends BaseVoucherValidator
{

	/**
	 * Share locks passed to doLock for every voucher; left null when the no-argument constructor
	 * is used.
	 */
	private Map<String, IShareLock> locks;

	/**
	 * Voucher id to bill number; the two-argument constructor swaps in the caller's map, so
	 * numbers recorded for system vouchers in validate reach the caller.
	 */
	private Map<Long, String> idAndNo = new HashMap<Long, String>(100);

	private static final Log logger = LogFactory.getLog(VoucherSaveValidator.class.getTypeName());
	/**
	 * The entry query in validate writes the same column list inline; the aliases it defines
	 * (entryseq, accountnumber, fmeasureunitid and so on) are the names dealForEntry and
	 * validateForDataSetRow read from each Row.
	 */
	public static final String FIELDS = "e.fid fid,fentryid,fmaincfitemid,fmaincfamount,fsuppcfitemid,fsuppcfamount,fdescription,faccountid,fiscash,fisbank,faccheck,fexpiredate,faccounttypeid, fiscashequivalent,flocaldebit, flocalcredit,b.fnumber accountnumber,e.fseq entryseq,flocalexchangerate,e.fmeasureunitid,e.fquantity,e.fprice";

	/**
	 * Keeps its own idAndNo map and has no lock map; init and the operation name are set after
	 * super().
	 */
	public VoucherSaveValidator()
	{
		super();
		init();
		setOperationName(ResManager.loadKDString("保存", "VoucherSaveValidator_0",
				GLApp.instance.oppluginModule()));
	}

	/**
	 * Stores the caller's maps before init() runs, so validate writes temporary numbers into the
	 * caller's idAndNo.
	 */
	public VoucherSaveValidator(Map<String, IShareLock> locks, Map<Long, String> idAndNo)
	{
		super();
		this.idAndNo = idAndNo;
		this.locks = locks;
		init();
		setOperationName(ResManager.loadKDString("保存", "VoucherSaveValidator_0",
				GLApp.instance.oppluginModule()));
	}

	@Override
	public void validate()
	{
		// 减少数组的扩缩容
		Map<Long, ExtendedDataEntity> vMap = new HashMap<Long, ExtendedDataEntity>(dataEntities.length);
		// Database statuses keyed by voucher id; baseValidate treats a missing id as a deleted
		// voucher and any status other than "A" as a voucher that may not be saved this way.
		Map<Long, String> map = VoucherUtils.getStatusFromDB(dataEntities);
		getOption().containsVariable("isdap");
		boolean isCommonAssistEnabled = CommonAssistUtil.isCommonAssistEnabled();
		StringBuilder sb = new StringBuilder();
		// 账目替换
		Map<String, DynamicObject> accountReplaceMap = (Map<String, DynamicObject>) LocalCacheHelper
				.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), Map.class);
		// 辅助核算组替换
		Map<String, DynamicObject> assgrpReplaceMap = (Map<String, DynamicObject>) LocalCacheHelper
				.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE), Map.class);
		// Collects the vouchers for the in-memory second pass: those with id 0, plus stored ones
		// that yield no entry rows from the query.
		List<ExtendedDataEntity> vlist = new ArrayList<ExtendedDataEntity>(dataEntities.length);
		// Orgs of the whole batch, used once to cache cash-flow local-set data before any voucher
		// is processed.
		Set<Long> allOrgs = new HashSet(1);
		// For system vouchers, temporary numbers are set on all entities first, so the
		// empty-billno check below sees them; each id and number pair is then copied into idAndNo.
		if (getOption().containsVariable("sysvoucher")) {
			VchTempNumberService vchTempNumberService = new VchTempNumberService();
			List<DynamicObject> vchDyns = new ArrayList(dataEntities.length);
			for (ExtendedDataEntity dataEntity : dataEntities) {
				vchDyns.add(dataEntity.getDataEntity());
			}
			vchTempNumberService.setTempNumber(vchDyns);
			for (ExtendedDataEntity dataEntity : dataEntities) {
				idAndNo.put(dataEntity.getDataEntity().getLong("id"),
						dataEntity.getDataEntity().getString("billno"));
			}
		}
		// Keys of the form orgId-accountTableId, for example "100-200"; added only when common
		// assist is on and the book's account table has common assists, and split back on the dash
		// below.
		Set<String> orgAndAccountTables = new HashSet<>();
		for (ExtendedDataEntity dataEntity : dataEntities)
		{
			// A null or blank billno is reported, but the voucher still goes on to locking and the
			// other checks.
			if (dataEntity.getDataEntity().getString("billno") == null
					|| dataEntity.getDataEntity().getString("billno").trim().equals(""))
			{
				addErrorMessage(dataEntity, ResManager.loadKDString("凭证号为空，请填写凭证号或配置适用的凭证编码规则。",
						"VoucherSaveValidator_1", GLApp.instance.oppluginModule()));
			}
			else
			{
				String vouchernumber = dataEntity.getDataEntity().getString("billno");
				// A number over 30 characters is reported the same way; the voucher is not dropped
				// from the batch.
				if (vouchernumber.length() > 30)
				{
					addErrorMessage(dataEntity, ResManager.loadKDString("凭证号长度不允许超过30位，请检查编码规则配置。",
							"VoucherSaveValidator_2", GLApp.instance.oppluginModule()));
				}
			}
			long orgId = (long) dataEntity.getValue("org_id");
			allOrgs.add(orgId);
			// Locking happens per voucher, before any entry data is read.
			doLock(orgId, (Long) dataEntity.getValue("booktype_id"), (Long) dataEntity.getValue("period_id"),
					locks);
			// An id of 0 marks a voucher that has never been saved, so it has no stored entry rows
			// to read.
			if (dataEntity.getDataEntity().getLong("id") == 0)
			{
				vlist.add(dataEntity);// 新增凭证，直接添加
			}
			else
			{
				// Stored ids are joined with commas to build the IN list of the entry query; vMap
				// lets each fid in the result find its entity.
				sb.append(dataEntity.getBillPkId()).append(",");
				vMap.put(Long.valueOf(String.valueOf(dataEntity.getBillPkId())), dataEntity);
			}
			// The account table comes from the accounting system for this org and book type, and
			// decides whether common assists apply to this voucher.
			Long accountTableId = AccSysUtil.getBookFromAccSys((Long) dataEntity.getValue("org_id"), (Long) dataEntity.getValue("booktype_id"))
					.getAccountTableId();
			if (isCommonAssistEnabled && CommonAssistUtil.existCommonAssist(accountTableId)) {
				orgAndAccountTables.add(dataEntity.getDataEntity().getString("org.id") + "-" + accountTableId);
			}
		}
		// Cached once for all orgs of the batch, before dealOneVoucher and entryValidate call
		// isLocalSetThread.
		CashflowLocalSetUtil.cacheLocalSet(allOrgs);

		// Maps org-accountTable-assistKey to the value ids returned by that assist's back-query
		// filter; in the second pass an entry value outside this set is reported as lacking
		// permission.
		Map<String, Set<Long>> commonAssistAndIds = new HashMap<>();
		// Number of common assists per account table, which sets how many comassistN fields the
		// second pass inspects.
		Map<Long, Integer> accountTable2Assitsize = new HashMap<>();
		// Same keys as commonAssistAndIds, mapped to the assist's value source entity name, which
		// genCommonAssistTips queries for display names.
		Map<String, String> org2CommonAssistName = new HashMap<>();
		if (isCommonAssistEnabled && !orgAndAccountTables.isEmpty()) {
			// orgAssistAndIds reuses one query result for every account table of the same org that
			// shares a value source; ignoreKeys marks org and value-source pairs whose filter list
			// came back empty, so they never get a set and are never checked.
			Map finalKey2OrgAndAssit = new HashMap<>();
			Map orgAssistAndIds = new HashMap<>();
			Set ignoreKeys = new HashSet();
			for (String orgAndAccountTable : orgAndAccountTables) {
				Long orgId = Long.parseLong(orgAndAccountTable.split("\\-")[0]);
				Long accountTableId = Long.parseLong(orgAndAccountTable.split("\\-")[1]);
				if (CommonAssistUtil.existCommonAssist(accountTableId)) {
					ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
					List<CommonAssist> commonAssists = comAssistTable.getCommonAssists();
					accountTable2Assitsize.put(accountTableId, commonAssists.size());
					for (CommonAssist commonAssist : commonAssists) {
						// For org 100, table 200 and assist key "comassist1" this gives
						// "100-200-comassist1"; the second pass rebuilds keys as "-comassist" + i,
						// so only assists whose key has that form are matched.
						String finalkey = orgId + "-" + accountTableId + "-" + commonAssist.getKey();
						org2CommonAssistName.put(finalkey, commonAssist.valueSource);
						finalKey2OrgAndAssit.put(finalkey, orgId + "-" + commonAssist.valueSource);
						if (!commonAssistAndIds.containsKey(finalkey)) {
							String orgAndAssistKey = (String) finalKey2OrgAndAssit.get(finalkey);
							if (!ignoreKeys.contains(orgAndAssistKey)) {
								if (orgAssistAndIds.containsKey(orgAndAssistKey)) {
									commonAssistAndIds.put(finalkey, (Set) orgAssistAndIds.get(orgAndAssistKey));
								} else {
									List<QFilter> qFilters = ComAssistService.generateBackQueryQFilter(commonAssist, 
											Collections.singletonList(orgId));
									if (qFilters.isEmpty()) {
										ignoreKeys.add(orgAndAssistKey);
									} else {
										// Only reached when filters exist; the result is stored
										// under both the org-level key and the final key.
										Set<Long> invalidataIds = getInvalidataIds(commonAssist, qFilters);
										orgAssistAndIds.put(orgAndAssistKey, invalidataIds);
										commonAssistAndIds.put(finalkey, invalidataIds);
									}
								}
							}
						}
					}
				}
			}
			// The org-level maps are only needed while building commonAssistAndIds.
			finalKey2OrgAndAssit.clear();
			orgAssistAndIds.clear();
		}
		if (sb.length() > 0)
		{
			// Drops the trailing comma before the list is split into ids and used in SQL.
			sb.setLength(sb.length() - 1);
			// The same ids feed preReadAccount and the sharding hint of the query below.
			Set<Long> idSet = (Set) Arrays.stream(sb.toString().split(",")).map(Long::valueOf)
					.collect(Collectors.toSet());
			preReadAccount(idSet);

			// State of the voucher whose rows are being read; -1 means no voucher has started, so
			// the first fid change does not flush anything.
			long voucherId = -1;
			int entryCounts = 0;
			DynamicObject v = null;
			ExtendedDataEntity exd = null;
			boolean isResovle = false;
			Map<Long, DynamicObject> entries = new HashMap();
			List<DynamicObject> newentries = new ArrayList();
			VoucherSaveValidatorParam cp = new VoucherSaveValidatorParam();
			if (sb.length() > 0)
			{
				StringBuilder sqlStr = new StringBuilder();
				// The left join keeps entries whose account row is missing (accountnumber is then
				// null); ordering by fid keeps each voucher's rows together, which the fid-change
				// detection below depends on.
				String sql = sqlStr
						.append("select ")
						.append("e.fid fid,fentryid,fmaincfitemid,fmaincfamount,fsuppcfitemid,fsuppcfamount,fdescription,faccountid,fiscash,fisbank,faccheck,fexpiredate,faccounttypeid, fiscashequivalent,flocaldebit, flocalcredit,b.fnumber accountnumber,e.fseq entryseq,flocalexchangerate,e.fmeasureunitid,e.fquantity,e.fprice")
						.append(" from t_gl_voucherentry e left join t_bd_account b on e.faccountid=b.fid where e.fid in (")
						.append(sb).append(") order by fid")
						.toString();

				// The hint limits the query to the t_gl_voucher shards holding these fids;
				// try-with-resources closes both the hint and the DataSet.
				try (ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[] { new HintCondition(
						"fid", FilterType.in_range, idSet) }); DataSet ds = DB.queryDataSet("VoucherSaveValidator", DBRoute.of("gl"), sql))
				{
					for (Row row : ds)
					{
						// A new fid means the previous voucher's rows are complete, so it is
						// finished with its own accumulated state before that state is reset.
						if (voucherId != row.getLong("fid").longValue())
						{
							if (voucherId != -1)
							{
								// 处理上一张凭证
								dealOneVoucher(exd, entryCounts, v, newentries, cp);
							}
							voucherId = row.getLong("fid").longValue();
							entryCounts = 0;
							entries = new HashMap();
							newentries = new ArrayList();
							// Messages are gathered per voucher in the shared builder, so it must
							// be cleared before the next voucher's checks start.
							getMsgBuilder().clear();

							// Removing the entity leaves in vMap only stored vouchers that
							// produced no rows, which the loop after this block handles.
							exd = vMap.remove(voucherId);
							v = exd.getDataEntity();
							isResovle = true;
							cp = new VoucherSaveValidatorParam();

							DynamicObject book = v.getDynamicObject("book");
							long baseCur = book.getLong("basecurrency.id");
							// A missing or zero local currency falls back to the book's base
							// currency before any amounts are checked.
							if (v.get("localcur_id") == null || ((Long) v.get("localcur_id")) == 0)
							{
								v.set("localcur_id", Long.valueOf(baseCur));

							}
							// When editing, in-memory entries are split by id: existing ones
							// replace their database rows below, and new ones (id 0) are handled
							// in dealOneVoucher.
							if (editAction() && (v.getDynamicObjectType().getProperty("entries") != null))
							{
								resolveEntry(entries, newentries, v);
							}
							if (v.getBoolean("isreverse") && "save".equals(getOperateKey()))
							{
								// 冲销凭证 除了表格校验之外的冲销校验
								getMsgBuilder().appendErrorMsg(
										VoucherAgainst.saveValidator(v, false));
							}

							checkPeriodAndBizData(v);

							baseValidate(v, map);
						}

						// An edited entry found in memory is used instead of the row, and counted
						// only if it still has an account; otherwise a row counts only when
						// faccountid is non-zero.
						if ((v != null))
						{
							if (editAction() && (entries.containsKey(row.getLong("fentryid"))))
							{
								DynamicObject entry = (DynamicObject) entries.get(row.getLong("fentryid"));
								DynamicObject acct = entry.getDynamicObject("account");
								if (null != acct)
								{
									entryCounts++;
									dealForEntry(cp, entry, v.getDate("bizdate"));
								}
							}
							else if (0 != row.getLong("faccountid").longValue())
							{
								entryCounts++;
								dealForEntry(cp, row, v.getDate("bizdate"));
							}
						}
					}
				}
			}
			// True once any row was read; the loop only flushes on a fid change, so the last
			// voucher must be finished here.
			if (isResovle)
			{
				// 处理最后凭证
				dealOneVoucher(exd, entryCounts, v, newentries, cp);
			}
		}
		// 数据库中没有分录的凭证
		for (ExtendedDataEntity voucherWithId : vMap.values()) {
			// A stored voucher with no rows and no entries property cannot have entries at all;
			// one that has the property joins the in-memory second pass.
			if ((voucherWithId.getDataEntity().getDynamicObjectType().getProperty("entries") == null))
			{
				addErrorMessage(voucherWithId, ResManager.loadKDString("每张凭证至少应该有一条分录。",
						"VoucherSaveValidator_9", GLApp.instance.oppluginModule()));
			}
			else
			{
				vlist.add(voucherWithId);
			}
		}
		if (!vlist.isEmpty())
		{
			Set<Long> srcIds = new HashSet(vlist.size());
			Set<Long> reverseVoucherIds = new HashSet(vlist.size());

			// Reversal vouchers are gathered first so their source vouchers can be loaded in one
			// batch.
			for (ExtendedDataEntity dataEntity : vlist) {
				DynamicObject voucher = dataEntity.getDataEntity();
				boolean isreverse = voucher.getBoolean("isreverse");
				if (isreverse) {
					srcIds.add(Long.valueOf(voucher.getLong("sourcebill")));
					reverseVoucherIds.add(voucher.getLong("id"));
				} 
			}

			if (!CollectionUtils.isEmpty(srcIds)) {
				DynamicObject[] srvVchs = BusinessDataServiceHelper.load(srcIds.toArray(),
						EntityMetadataCache.getDataEntityType("gl_voucher"));

				Map<Long, DynamicObject> srcVchDyn = new HashMap(srvVchs.length);
				for (DynamicObject dyn : srvVchs) {
					srcVchDyn.put(Long.valueOf(dyn.getLong("id")), dyn);
				}
				// Balance results and the loaded source vouchers are put into the thread cache,
				// where code running later in the same thread can read them.
				Map<Long, Map<Integer, WriteOffBalance>> balanceResult = VoucherAgainst.judgeBalanceBatch(srcVchDyn, reverseVoucherIds);

				ThreadCache.put(CacheKey.getCacheKey(CacheKeyPrefix.REVERSE_INFO).toString(), balanceResult);

				ThreadCache.put(CacheKey.getCacheKey(CacheKeyPrefix.REVERSEVOU_DYN).toString(), srcVchDyn);
			}

			for (ExtendedDataEntity dataEntity : vlist) {
				DynamicObject voucher = dataEntity.getDataEntity();

				DynamicObject periodDyn = voucher.getDynamicObject("period");
				boolean isBudget = voucher.getDynamicObject("book").getBoolean("isbudget");
				long orgid = voucher.getLong("org.id");
				long bookTypeId = voucher.getLong("booktype.id");
				// The account table of the voucher's period; an entry whose account belongs to a
				// different table is treated as a table-version entry and its account is replaced.
				long curAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgid, 
						bookTypeId, periodDyn.getLong("id"));
				DynamicObjectCollection voucherentries = voucher.getDynamicObjectCollection("entries");
				boolean isreverse = voucher.getBoolean("isreverse");
				// Only loaded for reversals; the replacement condition below reads it only when
				// isreverse is true, through short-circuit evaluation.
				Set useAccountIds = null;
				if (isreverse) {
					useAccountIds = getCurOrgUseAccount(Long.valueOf(orgid));
				}
				// Per voucher: value source entity name to the common-assist ids the entry uses
				// but the back-query did not return.
				Map<String, Set<Long>> assistName2ValueId = new HashMap<>();
				for (DynamicObject voucherEntry : voucherentries) {
					int entrySeq = voucherEntry.getInt("seq");
					DynamicObject accountOld = voucherEntry.getDynamicObject("account");
					// An entry with no account is reported and skipped, so none of the replacement
					// or common-assist logic runs for it.
					if (accountOld == null)
					{
						addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, null,
								ResManager.loadKDString("科目未填写", "VoucherSaveValidator_3",
										GLApp.instance.oppluginModule())));
						continue;
					}
					String oldAccountNumber = accountOld.getString("number");
					// Reported, but the entry is still processed; budget entries then lose both
					// cash-flow items in the next step.
					if ((!isBudget) && (AccountType.isBudgetType(accountOld.getLong(
							GLField.id_("accounttype")))))
					{
						addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, oldAccountNumber,
								ResManager.loadKDString("账簿未开启预算会计，不能录入预算科目",
										"VoucherSaveValidator_21", GLApp.instance.oppluginModule())));
					}
					if (AccountType.isBudgetType(accountOld.getLong(GLField.id_("accounttype"))))
					{
						clearMain(voucherEntry);
						clearSupp(voucherEntry);
					}
					// Rejects a main cash-flow item whose direction is "b" and skips the rest of
					// this entry.
					if ("b".equals(voucherEntry.getString("maincfitem.direction")))
					{
						addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, oldAccountNumber,
								String.format(ResManager.loadKDString("主表项目%s的方向为流入流出",
										"VoucherSaveValidator_18", GLApp.instance.oppluginModule()),
										voucherEntry.getString("maincfitem.number"))));
						continue;
					}
					if (voucherEntry.getBoolean("suppcfitem.isprefit"))
					{
						addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, oldAccountNumber,
								String.format(ResManager.loadKDString("补充资料不允许录入净利润项目",
										"VoucherSaveValidator_22", GLApp.instance.oppluginModule()),
										voucherEntry.getString("suppcfitem.number"))));
						continue;
					}
					Date startDate = accountOld.getDate("startdate");
					Date endDate = accountOld.getDate("enddate");

					long accountTableId = accountOld.getLong("accounttable_id");

					boolean isTableVersion = false;
					// For a reversal a cross-table account stops the loop, so the remaining
					// entries of this voucher are not checked, though the voucher still reaches
					// validateHandle.
					if (accountTableId != curAccountTableId)
					{
						isTableVersion = true;
						if (isreverse)
						{
							addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, oldAccountNumber,
									ResManager.loadKDString("跨科目表版本不允许冲销",
											"VoucherSaveValidator_4", GLApp.instance.oppluginModule())));
							break;
						}
					}
					// The account is replaced when the source type is "5", the table differs, the
					// account starts after the period end, it ends on or before the period end
					// (end dates both on the 31st count), or a reversal uses an account the org
					// does not use.
					if ("5".equals(voucher.getString("sourcetype"))
							|| isTableVersion
							|| (startDate.getTime() > periodDyn.getDate("enddate").getTime())
							|| (endDate.getTime() <= periodDyn.getDate("enddate").getTime())
							|| (isreverse && !useAccountIds.contains(accountOld.getLong("id"))))
					{
						long acctMasterid = accountOld.getLong("masterid");
						// Key of org, account master id and period, so one lookup serves every
						// entry in the batch with the same account and period.
						String accountKey = AccountRefUtils.getVersonKey(new Object[] { orgid,
								acctMasterid, periodDyn.getLong("id") });
						DynamicObject accountInfo = null;
						// 先从缓存中取替换后的科目
						if (accountReplaceMap != null)
						{
							// A cached replacement skips the lookup; the map is written back to
							// LocalCacheHelper after the loop.
							accountInfo = (DynamicObject) accountReplaceMap.get(accountKey);
						}
						else
						{
							accountReplaceMap = new ConcurrentHashMap(16);
						}
						AssGrpDefaultVal tableVersonDefaultAssgrp = null;
						if (accountInfo == null)
						{
							// Across tables getCurAccountContainTable is used, and it also
							// supplies a default assist group; within the same table getCurAccount
							// is enough.
							AccountVersionReplaceParam param = new AccountVersionReplaceParam(orgid,
									acctMasterid, accountTableId, curAccountTableId,
									null, periodDyn, bookTypeId, accountOld, 0L);
							if (isTableVersion)
							{
								accountInfo = AccountRefUtils.getCurAccountContainTable(param);
								tableVersonDefaultAssgrp = param.getAssgrpDefVal();
							}
							else
							{
								accountInfo = AccountRefUtils.getCurAccount(param);
							}
							// Without a current account the entry keeps the old account and is
							// reported.
							if (accountInfo == null)
							{
								addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, oldAccountNumber,
										ResManager.loadKDString("未找到当前版本科目。",
												"VoucherSaveValidator_6", GLApp.instance.oppluginModule())));
								continue;
							}
							accountReplaceMap.put(accountKey, accountInfo);
						}
						DynamicObject assgrp = null;
						// The assist group is remapped only when both old and new accounts use
						// assist; a fresh flex is created when the entry has none. In every other
						// case assgrp stays null and the entry's assist group is cleared below.
						if (accountOld.getBoolean("isassist") && accountInfo.getBoolean("isassist"))
						{
							assgrp = voucherEntry.getDynamicObject("assgrp");
							if (assgrp == null)
							{
								assgrp = AccountRefUtils.createNewFlex();
							}
							AccountRefUtils.getAssgrpReplace(assgrp, accountInfo, orgid,
									acctMasterid, assgrpReplaceMap, tableVersonDefaultAssgrp,
									periodDyn.getLong("id"));
						}
						voucherEntry.set("account", accountInfo);
						// A newly applied account that needs an expiry date gets a default from
						// the voucher's expire-date option when the entry has none.
						if ((voucherEntry.getDate("expiredate") == null)
								&& (accountInfo.getBoolean("accheck")))
						{
							voucherEntry.set("expiredate",
									VoucherEditArgHelper.getExpireDateOption(voucher)
											.getDateParser().apply(voucher));
						}
						if ((assgrp == null) || (assgrp.getLong("id") == 0L))
						{
							voucherEntry.set("assgrp", null);
							voucherEntry.set("assgrp_id", Long.valueOf(0L));
						}
						else
						{
							voucherEntry.set("assgrp", assgrp);
							voucherEntry.set("assgrp_id", Long.valueOf(assgrp.getLong("id")));
						}
					}
					// Uses the old account's table and the counts built at the start; a value id
					// of 0 means the field is empty and is not checked.
					if (isCommonAssistEnabled && CommonAssistUtil.existCommonAssist(accountTableId)) {
						int size = accountTable2Assitsize.get(accountTableId);
						for (int i = 1; i <= size; i++){
							String key = orgid + "-" + accountTableId + "-comassist" + i;
							if (commonAssistAndIds.containsKey(key)) {
								Set<Long> ids = commonAssistAndIds.get(key);
								Long commmonAssistId = voucherEntry.getLong("comassist" + i + "_id");
								if (commmonAssistId != 0L && !ids.contains(commmonAssistId)) {
									Set<Long> set = assistName2ValueId.computeIfAbsent(org2CommonAssistName.get(key), k -> new HashSet());
									set.add(commmonAssistId);
								}
							}
						}
					}
				}
				// One combined permission message per voucher, and only when the period's current
				// table has common assists.
				if (CommonAssistUtil.existCommonAssist(curAccountTableId) && !assistName2ValueId.isEmpty()) {
					String commonAssistTips = genCommonAssistTips(assistName2ValueId);
					addErrorMessage(dataEntity, commonAssistTips);
				}

				validateHandle(dataEntity, map);

				// Messages left by validateHandle are cleared so they do not carry into the next
				// voucher.
				getMsgBuilder().clear();
			}
			// Replacements found in this batch are stored for later saves in the same local cache.
			LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), accountReplaceMap);
			LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE), assgrpReplaceMap);
		}
	}

	/**
	 * Looks up the names of the reported ids for each value source entity and groups them under
	 * the entity's display name. The message has the form prefix, then "Name:[a,b];" for each
	 * entity, then the suffix. Order follows HashMap and HashSet iteration.
	 */
	private String genCommonAssistTips(Map<String, Set<Long>> assistName2ValueId) {
		Map<String, Set<String>> assistName2ValueName = new HashMap<>(assistName2ValueId.size());
		for (Map.Entry<String, Set<Long>> entry : assistName2ValueId.entrySet()) {
			String entityName = entry.getKey();
			Set<String> names = new HashSet<>();
			try (DataSet ds = QueryServiceHelper.queryDataSet("genCommonAssistTips" + entityName, entityName,
					"name", new QFilter("id", "in", entry.getValue()).toArray(), null)) {
				ds.forEachRemaining(row -> names.add(row.getString("name")));
			}
			assistName2ValueName.put(MetadataServiceHelper.getDataEntityType(entityName).getDisplayName().toString(), names);
		}
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("凭证保存失败，该用户没有以下公共维度的数据权限：", "VoucherSaveValidator_19",
				GLApp.instance.oppluginModule()));
		for (Map.Entry<String, Set<String>> entry : assistName2ValueName.entrySet()) {
			sb.append(entry.getKey()).append(":").append("[");
			// The counter writes a comma after every name except the last, so {a,b} becomes
			// "[a,b]".
			int index = 0;
			for (String name : entry.getValue()) {
				index++;
				sb.append(name);
				if (index != entry.getValue().size()) {
					sb.append(",");
				}
			}

			sb.append("];");
		}
		sb.append(ResManager.loadKDString("请修改数据权限或者修改方案后重试。", "VoucherSaveValidator_20",
				GLApp.instance.oppluginModule()));
		return sb.toString();
	}

	/**
	 * Returns the ids of the value source entity that match the back-query filters; validate
	 * treats these as the ids an entry is allowed to use.
	 */
	private Set<Long> getInvalidataIds(CommonAssist commonAssist, List<QFilter> qFilters) {
		Set<Long> ids = new HashSet<>();
		DataSet dataSet = QueryServiceHelper.queryDataSet("VoucherSaveValidator#getInvalidataIds", 
				commonAssist.getValueSource(), "id", qFilters.toArray(new QFilter[0]), null);
		for (Row row : dataSet) {
			ids.add(row.getLong("id"));
		}
		return ids;
	}

	/**
	 * These bigdata hooks all return null; validate builds its own query and works on
	 * DynamicObject and Row values directly.
	 */
	@Override
	public Context buildContext()
	{
		return null;
	}

	@Override
	public String getDataSetSelect()
	{
		return null;
	}

	@Override
	public RowWrapper wrapRow(Row row)
	{
		return null;
	}

	@Override
	public ExtDataEntityWrapper wrapDataEntity(ExtendedDataEntity extendedDataEntity)
	{
		return null;
	}

	@Override
	public EntryWrapper wrapEntryDyn(DynamicObject entryDyn)
	{
		return null;
	}

	// 现金流量项目优化，获取现金流量项目
	private DynamicObject getCfItem(long itemId)
	{
		// 0 means no cash-flow item; null is returned without touching the cache.
		if (itemId == 0)
			return null;
		// All cash-flow items are loaded once per thread under "local-cf-key" and reused by later
		// rows in that thread; an unknown id also returns null.
		Map<Long, DynamicObject> map = (Map<Long, DynamicObject>) ThreadCache.get("local-cf-key");
		if (map == null)
		{
			map = new HashMap<Long, DynamicObject>();
			DynamicObjectCollection col = QueryServiceHelper.query("gl_cashflowitem", "id,direction,isdealactivity",
					null);
			for (DynamicObject obj : col)
			{
				map.put(obj.getLong("id"), obj);
			}
			ThreadCache.put("local-cf-key", map);
		}
		return map.get(itemId);
	}

	private Optional<String> validateForDataSetRow(Row row)
	{
		// With no unit, any non-zero price or quantity is an error: unit 0 and price 5 gives the
		// message, while unit 0, price 0 and quantity null gives empty.
		BigDecimal quantity = row.getBigDecimal("fquantity");
		BigDecimal price = row.getBigDecimal("fprice");
		Long unitId = row.getLong("fmeasureunitid");
		if ((unitId == null || unitId == 0) && ((price != null && price.signum() != 0) || (quantity != null && quantity.signum() != 0)))
		{
			return Optional.of(ResManager.loadKDString("未填写计量单位，请清除单价和数量", "VoucherSaveValidator_16",
					GLApp.instance.oppluginModule()));
		}
		return Optional.empty();
	}

	/**
	 * Folds one entry into the voucher's accumulator: debit and credit totals, cash and
	 * profit-loss flags, and the cash-flow sums used by setCFStatus. Takes either an in-memory
	 * DynamicObject or a database Row and reads the same facts from each, then applies shared
	 * checks. Messages go to the shared builder and are flushed by dealOneVoucher.
	 */
	private void dealForEntry(VoucherSaveValidatorParam cp, Object entry, Date bizDate)
	{
		int entrySeq;
		String accountNumber;
		DynamicObject mainItem = null;
		BigDecimal mainCFAmt = null;
		DynamicObject suppItem = null;
		BigDecimal suppCFAmt = null;
		BigDecimal debitLoc;
		BigDecimal creditLoc;
		boolean isCash;
		boolean isPLAcct;
		Date expireDate;
		boolean isAc;
		boolean isBudget;
		BigDecimal price;

		if (entry instanceof DynamicObject)
		{
			DynamicObject ev = (DynamicObject) entry;
			entrySeq = ev.getInt("seq");
			accountNumber = ev.getString("account.number");
			mainItem = ev.getDynamicObject("maincfitem");
			mainCFAmt = ev.getBigDecimal("maincfamount");
			suppItem = ev.getDynamicObject("suppcfitem");
			suppCFAmt = ev.getBigDecimal("suppcfamount");
			DynamicObject acct = ev.getDynamicObject("account");
			isCash = !(!GLUtil.isCashAcct(acct));
			isPLAcct = GLUtil.isPLAcct(acct);
			debitLoc = ev.getBigDecimal("debitlocal");
			creditLoc = ev.getBigDecimal("creditlocal");
			expireDate = ev.getDate("expiredate");
			isAc = acct.getBoolean("accheck");
			isBudget = AccountType.isBudgetType(acct.getLong("accounttype_id"));
			// The voucher description becomes the first non-null entry description seen.
			if (null == cp.getVdesc())
				cp.setVdesc(ev.getString("edescription"));
			ev.getBigDecimal("localrate");
			price = ev.getBigDecimal("price");
		}
		else
		{
			Row row = (Row) entry;
			entrySeq = row.getInteger("entryseq");
			accountNumber = row.getString("accountnumber");
			mainItem = getCfItem(row.getLong("fmaincfitemid"));
			mainCFAmt = row.getBigDecimal("fmaincfamount");
			suppItem = getCfItem(row.getLong("fsuppcfitemid"));
			suppCFAmt = row.getBigDecimal("fsuppcfamount");

			// A row counts as cash when any one of the cash, bank or cash-equivalent flags is set.
			isCash = (row.getBoolean("fiscash") || row.getBoolean("fisbank") || row.getBoolean("fiscashequivalent"));
			isPLAcct = GLUtil.isPLAcct(row.getLong("faccounttypeid").longValue());
			isBudget = AccountType.isBudgetType(row.getLong("faccounttypeid"));
			debitLoc = row.getBigDecimal("flocaldebit");
			creditLoc = row.getBigDecimal("flocalcredit");
			isAc = row.getBoolean("faccheck");
			expireDate = row.getDate("fexpiredate");
			if (null == cp.getVdesc())
				cp.setVdesc(row.getString("fdescription"));
			row.getBigDecimal("flocalexchangerate");
			price = row.getBigDecimal("fprice");
			// The unit, price and quantity check exists only for database rows; in-memory entries
			// are checked in entryValidate.
			validateForDataSetRow(row).ifPresent(x -> getMsgBuilder()
					.appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber, x)));
		}
		if (VoucherOption.enablePriceCheck() && price != null && price.compareTo(BigDecimal.ZERO) < 0)
		{
			getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber, ResManager
					.loadKDString("单价不能为负数", "VoucherSaveValidator_17", GLApp.instance.oppluginModule())));
		}
		if (isAc)
		{
			if (null == expireDate)
				getMsgBuilder()
						.appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber,
								ResManager.loadKDString("往来科目的到期日不能为空",
										"VoucherSaveValidator_7", GLApp.instance.oppluginModule())));
			else if (expireDate.before(bizDate))
				getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber, ResManager
						.loadKDString("到期日不能在业务日期之前", "VoucherSaveValidator_8",
								GLApp.instance.oppluginModule())));
		}
		// Totals include budget entries, which then return before any cash-flow sums are changed.
		cp.getTotal()[0] = cp.getTotal()[0].add(debitLoc);
		cp.getTotal()[1] = cp.getTotal()[1].add(creditLoc);
		if (isBudget)
		{
			return;
		}
		// Cash entries add debit minus credit to the cash total (debit 100, credit 0 gives +100)
		// and return, so their cash-flow items are never summed.
		if (isCash)
		{
			if (!cp.isHashCash())
				cp.setHashCash(true);
			cp.setCashtotalamt(cp.getCashtotalamt().add(debitLoc).subtract(creditLoc));
			return;
		}
		else
		{
			if ((!cp.isNotC_NotPL()) && (!isPLAcct))
			{
				cp.setNotC_NotPL(true);
			}
			if ((!cp.isHasPL()) && (isPLAcct))
			{
				cp.setHasPL(true);
			}
		}
		if (mainItem != null)
		{
			if (!cp.isHashMainCf())
				cp.setHashMainCf(true);
			boolean in = true;
			// Items with direction "o" subtract their amount and all others add it; cash debit 100
			// with an inflow item of 100 on the other side gives used 100, equal to the cash
			// total.
			if ("o".equals(mainItem.getString("direction")))
			{
				cp.setCashtotalused(cp.getCashtotalused().subtract(mainCFAmt));
				in = false;
			}
			else
			{
				cp.setCashtotalused(cp.getCashtotalused().add(mainCFAmt));
			}

			// cashAmt[0] is the net of main items flagged as deal activity, using the same in/out
			// sign.
			boolean isDealactivity = mainItem.getBoolean("isdealactivity");
			if (isDealactivity)
				cp.getCashAmt()[0] = (in ? cp.getCashAmt()[0].add(mainCFAmt) : cp.getCashAmt()[0]
						.subtract(mainCFAmt));
			if ((!cp.isPlMainCf()) && (isPLAcct))
			{
				cp.setPlMainCf(true);
			}
		}
		if (isPLAcct)
		{
			// cashAmt[1] is net profit-loss: credit minus debit, so a credit of 80 adds 80.
			cp.getCashAmt()[1] = cp.getCashAmt()[1].add(creditLoc).subtract(debitLoc);
		}
		if (suppItem != null)
		{
			if (!cp.isHasSuppCf())
				cp.setHasSuppCf(true);
			// cashAmt[2] is the plain sum of supplementary amounts.
			cp.getCashAmt()[2] = cp.getCashAmt()[2].add(suppCFAmt);
		}
	}

	private void setCFStatus(DynamicObject voucherInfo, VoucherSaveValidatorParam cp)
	{
		// Source type "1" always gets "0" for both statuses, whatever the entries hold.
		if ("1".equals(voucherInfo.getString("sourcetype")))
		{
			voucherInfo.set("mainstatus", "0");
			voucherInfo.set("suppstatus", "0");
			return;
		}
		// With cash and profit-loss entries, mainstatus is "3" when the used amount equals the
		// cash total, "2" when it differs, and "1" when no main item exists.
		if (cp.isHashCash())
		{
			if (cp.isHasPL())
			{
				if (cp.isHashMainCf())
				{
					if (cp.getCashtotalused().compareTo(cp.getCashtotalamt()) == 0)
					{
						voucherInfo.set("mainstatus", "3");
					}
					else
					{
						voucherInfo.set("mainstatus", "2");
					}
					setDesignStatus(voucherInfo, cp);
				}
				else
				{
					voucherInfo.set("mainstatus", "1");
					voucherInfo.set("suppstatus", "0");
				}
			}
			else if (cp.isNotC_NotPL())
			{
				if (cp.isHashMainCf())
				{
					if (cp.getCashtotalused().compareTo(cp.getCashtotalamt()) == 0)
					{
						voucherInfo.set("mainstatus", "3");
					}
					else
					{
						voucherInfo.set("mainstatus", "2");
					}
				}
				else
				{
					voucherInfo.set("mainstatus", "1");
				}
				setDesignStatus(voucherInfo, cp);
			}
		}
		else if (cp.isHasPL())
		{
			voucherInfo.set("mainstatus", "0");
			if (cp.isNotC_NotPL())
			{
				setDesignStatus(voucherInfo, cp);
			}
			else
			{
				voucherInfo.set("suppstatus", "0");
			}
		}
		else if (cp.isNotC_NotPL())
		{
			// Without cash or profit-loss entries, only suppstatus changes; mainstatus keeps the
			// "0" set by dealOneVoucher.
			voucherInfo.set("suppstatus", "a");
		}
		else
		{
			voucherInfo.set("mainstatus", "0");
			voucherInfo.set("suppstatus", "0");
		}
	}

	private void setDesignStatus(DynamicObject voucherInfo, VoucherSaveValidatorParam cp)
	{
		BigDecimal[] cashAmt = cp.getCashAmt();
		// Expected supplementary amount is deal-activity cash minus net profit-loss: 300 inflow
		// and profit-loss 100 gives 200; a supplementary sum of 200 then yields "3" when
		// supplementary items exist, "0" otherwise.
		BigDecimal suppAmt = cashAmt[0].subtract(cashAmt[1]);
		if (suppAmt.compareTo(cashAmt[2]) != 0)
		{
			// When amounts differ, a voucher with cash but no main item gets "0"; otherwise it
			// depends on whether any supplementary item was entered.
			if ((cp.isHashCash()) && (!cp.isHashMainCf()))
			{
				voucherInfo.set("suppstatus", "0");
			}
			else if (cp.isHasSuppCf())
			{
				voucherInfo.set("suppstatus", "2");
			}
			else
			{
				voucherInfo.set("suppstatus", "1");
			}
		}
		else if (suppAmt.compareTo(cashAmt[2]) == 0)
		{
			if (cp.isHasSuppCf())
			{
				voucherInfo.set("suppstatus", "3");
			}
			else
			{
				voucherInfo.set("suppstatus", "0");
			}
		}
	}

	/**
	 * Finishes one stored voucher. Entries new in this edit were never among the rows, so they add
	 * only their count, totals and cash flag here, not the per-entry checks. It then writes
	 * totals, description, check flag and statuses, and reports all messages gathered for the
	 * voucher as one error.
	 */
	private void dealOneVoucher(ExtendedDataEntity exd, int entryCounts, DynamicObject v,
			List<DynamicObject> newentries, VoucherSaveValidatorParam cp)
	{
		// Local-set data is needed for the cash-flow status logic and comes from the cache filled
		// at the start of validate.
		cp.setLocalSet(CashflowLocalSetUtil.isLocalSetThread(v.getLong("org_id"), v.getDate("bookeddate")));

		if (!newentries.isEmpty())
		{
			DynamicObject acct;
			for (DynamicObject entry : newentries)
			{
				acct = entry.getDynamicObject("account");
				if (null != acct)
				{
					entryCounts++;
				}
				BigDecimal dl = entry.getBigDecimal("debitlocal");
				BigDecimal cl = entry.getBigDecimal("creditlocal");
				cp.getTotal()[0] = cp.getTotal()[0].add(dl);
				cp.getTotal()[1] = cp.getTotal()[1].add(cl);

				if ((!cp.isHashCash()) && (GLUtil.isCashAcct(acct)))
				{
					cp.setHashCash(true);
				}
			}
		}
		// Without any counted entry no amounts or statuses are written, only the error.
		if (entryCounts == 0)
		{
			addMessage(exd, ResManager.loadKDString("每张凭证至少应该有一条分录。",
					"VoucherSaveValidator_9", GLApp.instance.oppluginModule()), ErrorLevel.Error);
		}
		else
		{
			v.set("debitlocamount", cp.getTotal()[0]);
			v.set("creditlocamount", cp.getTotal()[1]);
			v.set("vdescription", cp.getVdesc());
			String isCheck = v.getString("ischeck");
			// "c" is kept; otherwise a voucher with cash entries gets "b", and without cash the
			// flag is left as it was.
			if ((!"c".equals(isCheck)) && (cp.isHashCash()))
			{
				v.set("ischeck", "b");
			}
			// Both statuses are reset first because several branches of setCFStatus set only one
			// of them.
			v.set("mainstatus", "0");
			v.set("suppstatus", "0");

			setCFStatus(v, cp);
		}
		// Collects everything appended during this voucher, including baseValidate and reversal
		// messages.
		if (getMsgBuilder().getErrorMsg().length() > 0)
		{
			addMessage(exd, getMsgBuilder().getErrorMsg().toString(), ErrorLevel.Error);
		}
	}

	private void resolveEntry(Map<Long, DynamicObject> entries, List<DynamicObject> newentries,
			DynamicObject v)
	{
		// Entries with an id already exist in the database; id 0 marks an entry added in this
		// edit.
		DynamicObjectCollection col = v.getDynamicObjectCollection("entries");
		for (DynamicObject o : col)
		{
			long entryId = o.getLong("id");
			if (entryId != 0)
			{
				entries.put(Long.valueOf(entryId), o);
			}
			else
			{
				newentries.add(o);
			}
		}
	}
	
	@Override
	protected void baseValidate(DynamicObject v, Map<Long, String> map)
	{
		// A voucher marked as loaded from the database but missing from the status map no longer
		// exists, so further status checks are pointless.
		if (v.getDataEntityState().getFromDatabase() && (!map.containsKey(v.getLong("id"))))
		{
			getMsgBuilder().appendErrorMsg(ResManager.loadKDString("该条数据不存在，可能被删除了",
					"VoucherSaveValidator_10", GLApp.instance.oppluginModule()));
			return;
		}
		// The database status wins over the entity's billstatus, which is only the fallback for
		// unsaved vouchers.
		String status = map.get(v.getLong("id")) != null ? map.get(v.getLong("id")) : v
				.getString("billstatus");
		if ((status != null) && (!status.equals("A")))
		{
			getMsgBuilder().appendErrorMsg(ResManager.loadKDString("非暂存凭证不允许暂存",
					"VoucherSaveValidator_11", GLApp.instance.oppluginModule()));
		}
	}

	@Override
	public void entryValidate(ExtendedDataEntity dataEntity)
	{
		// Normalizes and checks the in-memory entries of one voucher. The first loop gathers
		// voucher-wide facts (cash, profit-loss, other accounts and the supplementary sum) that
		// checkCF needs before any entry is changed. The second loop rounds amounts, fills derived
		// fields, runs per-entry checks and clears cash-flow fields; the voucher totals and check
		// flag are set at the end.
		DynamicObject v = dataEntity.getDataEntity();
		boolean localSet = CashflowLocalSetUtil.isLocalSetThread(v.getLong("org_id"), v.getDate("bookeddate"));
		
		DynamicObject book = v.getDynamicObject("book");
		// Without a book there is no base currency or scale, so the voucher is left unchecked.
		if (book == null)
		{
			return;
		}
		long baseCur = book.getLong("basecurrency.id");
		if (v.get("localcur_id") == null || ((Long) v.get("localcur_id")) == 0)
		{
			v.set("localcur_id", Long.valueOf(baseCur));
		}
		DynamicObject baseCurrency = book.getDynamicObject("basecurrency");
		int baseCurrencyScale = baseCurrency.getInt(CurrencyConstant.Entity_AMT_Scale.key);
		DynamicObjectCollection entrys = v.getDynamicObjectCollection("entries");
		if (entrys == null)
			return;
		int entryCounts = 0;
		boolean existsCashOrBankAccount = false;
		Date bizDate = v.getDate("bizdate");
		BigDecimal[] total = { BigDecimal.ZERO, BigDecimal.ZERO };
		long vouId = v.getLong("id");
		boolean hasCashAcc = false;
		boolean hasPlAcc = false;
		boolean hasNcNpAcc = false;
		BigDecimal suppAmountSum = BigDecimal.ZERO;
		for (DynamicObject entry : entrys)
		{
			DynamicObject account = entry.getDynamicObject("account");
			if (account == null)
			{
				continue;
			}
			if (!hasCashAcc && GLUtil.isCashAcct(account))
			{
				hasCashAcc = true;
			}
			if (!hasPlAcc && GLUtil.isPLAcct(account))
			{
				hasPlAcc = true;
			}
			if (!hasNcNpAcc && GLUtil.isNCashNPLAcct(account))
			{
				hasNcNpAcc = true;
			}
			// Summed before checkCF runs, so clearing an entry's amount later does not change what
			// checkCF was told.
			suppAmountSum = suppAmountSum.add(entry.getBigDecimal("suppcfamount"));
		}

		for (DynamicObject entry : entrys)
		{
			int seq = entry.getInt("seq");
			// Blank lines are excluded from the count but still go through the account checks
			// below.
			if (!VoucherUtils.isBlankLine(entry))
			{
				entryCounts++;
			}
			DynamicObject account = entry.getDynamicObject("account");
			if (account == null)
			{
				continue;
			}
			String accountNumber = account.getString("number");
			BigDecimal dl = entry.getBigDecimal("debitlocal");
			// Rounded to the base currency scale with HALF_UP, so at scale 2 the value 10.005
			// becomes 10.01; the rounded values feed both totals and original amounts.
			dl = dl.setScale(baseCurrencyScale, RoundingMode.HALF_UP);
			BigDecimal cl = entry.getBigDecimal("creditlocal");
			cl = cl.setScale(baseCurrencyScale, RoundingMode.HALF_UP);
			entry.set("entrydc", VoucherUtils.getEntryDc(entry));
			// 校验单价是否为负数
			BigDecimal price = entry.getBigDecimal("price");
			if (VoucherOption.enablePriceCheck() && price != null && price.compareTo(BigDecimal.ZERO) < 0)
			{
				getMsgBuilder().appendEntryMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
						ResManager.loadKDString("单价不能为负数", "VoucherSaveValidator_17",
								GLApp.instance.oppluginModule())));
			}
			if (!MeasureUnit.matchGroup(entry.getLong("measureunit.id"), account.getLong("measureunitgroup_id")))
			{
				getMsgBuilder().appendEntryMsg(
						getMsgFormtter().createEntryErrorMsg(
								seq,
								accountNumber,
								ResManager.loadKDString("录入的计量单位不在科目的计量单位分组内", "VoucherSaveValidator_23",
										GLApp.instance.oppluginModule())));
			}
			total[0] = total[0].add(dl);
			total[1] = total[1].add(cl);
			// A base-currency entry gets original amounts equal to the local amounts and a rate of
			// 1.
			if (entry.getLong("currency_id") == baseCur)
			{
				entry.set("debitori", dl);
				entry.set("creditori", cl);
				entry.set("localrate", BigDecimal.ONE);
			}
			else
			{
				DynamicObject currency = entry.getDynamicObject("currency");
				// Foreign original amounts are rounded to the entry currency's scale, or to the
				// base scale when the entry has no currency object.
				int scale = currency == null ? baseCurrencyScale : currency
						.getInt(CurrencyConstant.Entity_AMT_Scale.key);
				BigDecimal debitOriAmount = entry.getBigDecimal("debitori");
				BigDecimal creditOriAmount = entry.getBigDecimal("creditori");
				entry.set("debitori", debitOriAmount.setScale(scale, RoundingMode.HALF_UP));
				entry.set("creditori", creditOriAmount.setScale(scale, RoundingMode.HALF_UP));
			}
			boolean isQty = account.getBoolean("isqty");
			boolean isAc = account.getBoolean("accheck");
			// Accounts without quantity accounting lose unit, quantity and price, so these never
			// reach the database for them.
			if (!isQty)
			{
				entry.set("measureunit", null);
				entry.set("measureunit_id", Long.valueOf(0L));
				entry.set("quantity", Integer.valueOf(0));
				entry.set("price", Integer.valueOf(0));
				
			}
			// A missing or early expiry date stops this entry's remaining checks through continue;
			// comparison is against the start of the business day, so any time on that day passes.
			if (isAc)
			{
				Date expireDate = entry.getDate("expiredate");
				if (null == expireDate)
				{
					getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
							ResManager.loadKDString("往来科目的到期日不能为空",
									"VoucherSaveValidator_7", GLApp.instance.oppluginModule())));
					continue;
				}
				if (expireDate.before(DateUtil.makeDateOnDayStrart(bizDate)))
				{
					getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
							ResManager.loadKDString("到期日不能在业务日期之前", "VoucherSaveValidator_8",
									GLApp.instance.oppluginModule())));
					continue;
				}

			}
			else
			{
				// Accounts without due-date checking carry no business number or expiry date.
				entry.set("businessnum", null);
				entry.set("expiredate", null);
			}

			StringBuilder idAndSeq = new StringBuilder(String.valueOf(vouId));
			idAndSeq.append("+");
			idAndSeq.append(seq);

			// 凭证校验
			String sourceType = v.getString("sourcetype");
			boolean isFinalProcess = ("1".equals(sourceType) || "2".equals(sourceType)
					|| "5".equals(sourceType) || "6".equals(sourceType));
			boolean isDap = ("4".equals(sourceType));
			boolean isReverse = v.getBoolean("isreverse");
			// Assist validity is checked only for source types other than "1", "2", "4", "5" and
			// "6" and only for non-reversal vouchers.
			if (!isFinalProcess && !isDap && !isReverse)
			{
				// 分录辅助核算的校验 -- begin
				validateFlexValueAvailable(entry);
				// -- end
			}
			if (!existsCashOrBankAccount && (account.getBoolean("iscash")
					|| account.getBoolean("iscashequivalent") || account.getBoolean("isbank")))
			{
				existsCashOrBankAccount = true;
			}
			// 现金流量优化 -- begin
			if (CashFlowItemHelper.permitDesignCashflow(book.getLong("id"), v.getLong("period_id")))
			{
				// When cash-flow design is permitted, checkCF decides per entry which items to
				// clear; otherwise both are cleared.
				checkCF(hasCashAcc, hasPlAcc, hasNcNpAcc, suppAmountSum.compareTo(BigDecimal.ZERO) == 0, entry, localSet);
			}
			else
			{
				clearSupp(entry);
				clearMain(entry);
			}
			// -- end
			DynamicObject mainCf = entry.getDynamicObject("maincfitem");
			DynamicObject supCf = entry.getDynamicObject("suppcfitem");
			// Only leaf cash-flow items may be used on either the main or the supplementary side.
			if (((mainCf != null) && (!mainCf.getBoolean("isleaf")))
					|| ((supCf != null) && (!supCf.getBoolean("isleaf"))))
			{
				getMsgBuilder()
						.appendErrorMsg(
								getMsgFormtter().createEntryErrorMsg(
										seq,
										accountNumber,
										ResManager.loadKDString(
												"凭证不能录入非明细现金流量项目，请检查现金流量项目是否为明细",
												"VoucherSaveValidator_12", GLApp.instance
														.oppluginModule())));
			}
			// 校验币别
			Optional<String> msg = checkCurrency(dataEntity, entry);
			msg.ifPresent(s -> getMsgBuilder()
					.appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber, s)));
		}
		// 计算现金流量相关信息
		CashFlowItemHelper.calculateEntry(v, localSet);
		// Description comes from the first entry, or "" when there are no entries.
		v.set("vdescription", entrys.isEmpty() ? "" : ((DynamicObject) entrys.get(0))
				.getString("edescription"));
		v.set("debitlocamount", total[0]);
		v.set("creditlocamount", total[1]);
		String checkStatus = v.getString("ischeck");

		// Cash, bank or cash-equivalent accounts give "b" unless the flag is already "c"; without
		// them the flag is always reset to "a".
		if (existsCashOrBankAccount)
		{
			if (!"c".equals(checkStatus))
				v.set("ischeck", "b");
		}
		else
		{
			v.set("ischeck", "a");
		}
		// Only non-blank entries count, so a voucher with only blank lines is rejected.
		if (entryCounts == 0)
		{
			getMsgBuilder().appendErrorMsg(
					ResManager.loadKDString("每张凭证至少应该有一条分录。", "VoucherSaveValidator_9",
							GLApp.instance.oppluginModule()));
		}
	}

	private Optional<String> checkCurrency(ExtendedDataEntity extendedDataEntity, DynamicObject entryDyn)
	{
		DynamicObject accDyn = entryDyn.getDynamicObject("account");
		String currType = accDyn.getString("acctcurrency");
		long currId = entryDyn.getLong("currency.id");

		DynamicObject vchDyn = extendedDataEntity.getDataEntity();
		// Falls back to the local currency object's id when the id field is 0.
		long baseCurrId = vchDyn.getLong("localcur_id");
		if (baseCurrId == 0)
		{
			baseCurrId = vchDyn.getLong("localcur.id");
		}

		// An account without currency accounting accepts only the local currency.
		if ("nocurrency".equals(currType) // 无币别
		&& currId != baseCurrId) // 凭证分录币别必须是分账本本位币
		{
			return Optional.of(ResManager.loadKDString("未指定币别核算，请使用本位币",
					"VoucherSaveValidator_14", GLApp.instance.oppluginModule()));
		}

		if ("descurrency".equals(currType)) // 指定币别
		{
			DynamicObjectCollection currDynColl = accDyn.getDynamicObjectCollection("currencyentry");
			// With designated currencies, the entry's currency must be in the account's list or be
			// the local currency: list {2}, local 1, entry 3 fails while entry 1 passes. Any other
			// account setting skips the check.
			Set<Long> currIdSet = (Set<Long>) currDynColl.stream()
					.map(x -> x.getLong("currency.id")).collect(Collectors.toSet());
			if (!currIdSet.contains(currId) // 不包含凭证的币别
			&& currId != baseCurrId) // 不是分账本本位币
			{
				return Optional.of(ResManager.loadKDString("核算的币别不包括当前币别",
						"VoucherSaveValidator_15", GLApp.instance.oppluginModule()));
			}
		}
		return Optional.empty();
	}

	// 校验辅助核算是否在有效期内
	private void validateFlexValueAvailable(DynamicObject entry)
	{
		// The account is read from the base class's account cache by id, and any message is added
		// as an entry message with seq and account number.
		Optional<String> error = getFlexValueValidateService().validateAvailable(
				(AccountWrapper) getAccCache().get(Long.valueOf(entry.getLong("account.id"))), entry);
		error.ifPresent(s -> getMsgBuilder().appendEntryMsg(
				getMsgFormtter().createEntryErrorMsg(entry.getInt("seq"),
						entry.getString("account.number"), s)));
	}

	/**
	 * 凭证-现金流量优化，设置现金流量数据
	 */
	private void checkCF(boolean hasCashAcc, boolean hasPlAcc, boolean hasNcNpAcc, boolean suppAmountSumZero, DynamicObject entry, boolean localSet)
	{
		
		// Decides which cash-flow fields one entry keeps, using the voucher-wide account mix and
		// whether the local set applies. A voucher with cash plus other accounts keeps main items
		// only where the rule for that set allows. A voucher without cash, or with only cash,
		// always loses main items and usually supplementary ones. Fields are cleared on the entry
		// in place.
		DynamicObject acct = entry.getDynamicObject("account");
		
		//预算科目直接清除现金流量相关信息
		if(AccountType.isBudgetType(acct.getLong("accounttype_id"))){
			clearMain(entry);
			clearSupp(entry);
			return;
		}
		//主表项目可清除条件
		DynamicObject mainCF = entry.getDynamicObject("maincfitem");
		boolean isCashAcct = GLUtil.isCashAcct(acct);
		boolean isPlAcct = GLUtil.isPLAcct(acct);
		// Each only-flag is true when exactly one account kind appears on the whole voucher.
		boolean onlyCashAcc = hasCashAcc && !hasPlAcc && !hasNcNpAcc;
		boolean onlyPlAcc = !hasCashAcc && hasPlAcc && !hasNcNpAcc;
		boolean onlyNcNpAcc = !hasCashAcc && !hasPlAcc && hasNcNpAcc;
		if (hasCashAcc && !onlyCashAcc) // 包括现金科目以及其他科目
		{
			if (localSet)// 国内新准则
			{
				// Under the local set a non-cash entry loses its main item, and also its
				// supplementary item unless it is a profit-loss account.
				if (!isCashAcct) // 非现金科目
				{
					// 清除主表项目
					clearMain(entry);
					// 非损益科目清楚补充资料
					if (!isPlAcct)
					{
						clearSupp(entry);
					}
				}
				// 现金科目没有主表项目或主表项目为非经营活动，清除补充资料
				else if (mainCF == null || !mainCF.getBoolean("isdealactivity"))
				{
					clearSupp(entry);
				}
			}
			else // 国际准则
			{
				// Otherwise cash entries lose both items, and non-cash entries keep the
				// supplementary item only in the cases the branches below do not clear.
				if (isCashAcct) // 现金科目
				{
					// 清除主表项目和补充资料
					clearMain(entry);
					clearSupp(entry);
				}
				else // 非现金科目
				{
					// 分录没有主表项目继续判断
					if (mainCF == null)
					{
						// 清除补充资料项目
						clearSupp(entry);
					}
					// 主表项目为非经营活动且非损益科目， 清除补充资料项目
					else if (!isPlAcct && !mainCF.getBoolean("isdealactivity"))
					{
						clearSupp(entry);
					}
					// 主表项目为经营活动且为损益科目
					else if (isPlAcct && mainCF.getBoolean("isdealactivity"))
					{
						clearSupp(entry);
					}
				}
			}
		}
		// 只含现金科目/只含损益科目，清除主表
		else
		{
			// Here the voucher has no cash or only cash accounts, so no entry keeps a main item.
			clearMain(entry);
			// 或者只含非现金非损益科目，且补充资料金额合计数不为零
			// 清楚补充资料
			if (onlyCashAcc || onlyPlAcc || (onlyNcNpAcc && !suppAmountSumZero)) 
			{
				clearSupp(entry);
			}
			//不是只含非现金非损益科目时，按准则判断是否清除补充资料
			if(!onlyNcNpAcc){
				if (localSet && !isPlAcct) {// 国内新准则非损益科目，需清楚补充资料
					clearSupp(entry);
				}
				else if (!localSet && isPlAcct) {// 国际准则损益科目，需清楚补充资料
					clearSupp(entry);
				}
			}
		}
	}

	/** 清除补充资料 */
	private void clearSupp(DynamicObject entry)
	{
		// Amount is reset to 0 together with the item, so sums over entries no longer include it.
		entry.set("suppcfitem", null);
		entry.set("suppcfamount", 0);
	}

	/** 清除主表项目 */
	private void clearMain(DynamicObject entry)
	{
		// Clears the main item's assist group too, so no assist data is left without an item.
		entry.set("maincfitem", null);
		entry.set("maincfamount", 0);
		entry.set("maincfassgrp", null);
	}

	// 获取当前组织使用的科目
	private static Set<Long> getCurOrgUseAccount(Long orgid)
	{
		// Per-org sets of account ids live in one map in the local cache; a set is built once per
		// org and the whole map is put back after each addition.
		Map<Long, Set<Long>> accountUseMap = (Map) LocalCacheHelper.get(
				CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_ORGUSE), Map.class);
		if (accountUseMap == null) {
			accountUseMap = new HashMap<>(10);
		}
		Set useAccountIds = accountUseMap.get(orgid);
		if (useAccountIds == null) {
			useAccountIds = new HashSet(10);
			// Account views visible to the org through the base data filter; a reversal entry
			// whose account id is not in this set gets its account replaced in validate.
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgid);

			DynamicObjectCollection useAccounts = QueryServiceHelper.query("bd_accountview", "id",
					new QFilter[] { baseDataFilter });
			for (DynamicObject useAccount : useAccounts) {
				useAccountIds.add(Long.valueOf(useAccount.getLong("id")));
			}
			accountUseMap.put(orgid, useAccountIds);
			LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_ORGUSE), accountUseMap);
		}

		return useAccountIds;
	}

}
