/*
 * Runs the save operation for general-ledger vouchers: it widens the loaded field list, hands a
 * validator the same lock map and id-to-number map this plugin holds, then resets approval users
 * and checks status before the transaction. Inside the transaction it clears error marks,
 * registers CDC changes, writes change logs, refreshes redundant entry data and routes vouchers
 * either to cash-flow presetting or to a temporary cash-flow update. The CDC event is only
 * registered in the transaction and is raised afterwards. When the operation returns, every held
 * lock is released and the numbers of vouchers missing from the success list are recycled.
 */
package kd.fi.gl.voucher.opplugin;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.integrator.CDCServiceGLIntegrator;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.ImrVoucherUtil;
import kd.fi.gl.voucher.VoucherEntryRedundantService;
import kd.fi.gl.voucher.count.VoucherCountHelper;
import kd.fi.gl.voucher.dtxservice.VoucherPresetParm;
import kd.fi.gl.voucher.preset.CashFlowPresetService;
import kd.fi.gl.voucher.util.VoucherFieldKeyListProxy;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.VoucherSaveValidator;

public class VoucherSaveOp extends AbstractOperationServicePlugIn {

	private static final Log LOG = LogFactory.getLog(VoucherSaveOp.class);

	private static final String CLOUD_ID = "fi";
	private static final String APP_ID = "gl";

	/**
	 * Header fields always added to the load list; the cash-flow split below reads sourcetype,
	 * mainstatus, suppstatus, book, bookeddate and period from the loaded vouchers.
	 */
	private static final List<String> ALL_PREPARE_PROPERTYS = ImmutableList.of("createtime", "bizdate", "sourcetype",
			"bookeddate", "period", "creator", "submitter", "auditor", "cashier", "poster", "book", "booktype",
			"localcur", "creditlocamount", "debitlocamount", "errorstatus", "errormsg", "isreverse", "ischeck",
			"mainstatus", "suppstatus", "vdescription");

	// 共享锁
	private Map<String, IShareLock> locks = new HashMap<>(1);

	/**
	 * The same instance is given to VoucherSaveValidator; onReturnOperation reads its keys as
	 * voucher ids and its values as the numbers to recycle when those vouchers fail.
	 */
	private Map<Long, String> idAndNo = new HashMap<>(100);

	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
		super.onReturnOperation(e);

		// Locks are released whether the save succeeded or not, and before any number recycling.
		for(Map.Entry<String, IShareLock> lock : locks.entrySet()){
			lock.getValue().release();
		}
		// 操作失败的处理
		List<Object> successIds = e.getOperationResult().getSuccessPkIds();
		// Copies the key set so removing successful ids leaves idAndNo intact; keys {1,2,3} with
		// successes [1,3] leave {2} to recycle.
		Set<Object> failedVids = new HashSet<>(idAndNo.keySet());
		failedVids.removeAll(successIds);
		if (!failedVids.isEmpty()) {
			// 编号需要回收
			reyVoucherBillNo(failedVids, idAndNo);
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The fixed header fields are added before the key list is wrapped by the proxy, so the
		// proxy sees them too.
		e.getFieldKeys().addAll(ALL_PREPARE_PROPERTYS);
		// 获取代理非单据头字段值
		e.setFieldKeys(VoucherFieldKeyListProxy.getProxyInstance(e.getFieldKeys(), billEntityType));
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// A blank configured status turns the billstatus check off.
		String voucherStatus = VoucherStatusConvertConfig.getStatus("save");
		boolean checkStatus = StringUtils.isNotBlank(voucherStatus);

		DynamicObject[] dataEntities = e.getDataEntities();
		// 头字段赋值
		for (DynamicObject voucherDynObj : dataEntities) {
			// Approval users are cleared on every save before fillUser sets the current user, so a
			// saved voucher keeps no auditor, poster or cashier.
			voucherDynObj.set("auditor", null);
			voucherDynObj.set("poster", null);
			voucherDynObj.set("cashier", null);
			// 填充当前登录用户
			VoucherUtils.fillUser(voucherDynObj, operateOption);
			// A single voucher with a different billstatus throws and aborts the whole batch.
			if (checkStatus && !voucherStatus.equals(voucherDynObj.getString("billstatus"))) {
				throw new KDBizException(ResManager.loadKDString("单据状态转换失败，请联系系统管理员查看。", "VoucherSaveOp_0", "fi-gl-opplugin"));
			}
		}

		// 更新分录冗余字段
		VoucherEntryRedundantService.updateVoucherRedundantInfoOnDynamicObj(dataEntities);

		// 未标记首次操作时，在事务开始前创建变更日志
		if (!getOption().containsVariable("isFirstOperation")) {
			// Without the isFirstOperation variable a change log is written here with the flag
			// true; endOperationTransaction always writes one with false.
			VoucherCountHelper.createChangeLog(e.getDataEntities(), "save", true);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// 清除错误标记
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject vchDyn : dataEntities) {
			VoucherMarkErrorUtil.removeError(vchDyn);
		}
		// 登记cdc记录，实际发布事件要在事物提交之后
		CDCServiceGLIntegrator.getInstance().registerCDCChangedRecord(CDCRecOperationTypeEnum.New, dataEntities);

		AbstractVoucherServicePlugIn.updateTempVoucherIndex(dataEntities);

		// add voucher log
		VoucherCountHelper.createChangeLog(e.getDataEntities(), "save", false);

		// Vouchers loaded only partly whose period changed get their redundant entry info rebuilt,
		// and the same list later makes getPresetParam fetch their cash-flow items separately.
		Set<DynamicObject> partlyLoadVouchers = VoucherEntryRedundantService.filterPartlyLoadVouchers(Arrays.asList(e.getDataEntities()));
		List<DynamicObject> partLoadAndPeriodVouchers = partlyLoadVouchers.stream().filter(VoucherEntryRedundantService.isChangedPeriod).collect(Collectors.toList());
		if (!partLoadAndPeriodVouchers.isEmpty()) {
			LOG.info("voucher_partly_load_with_period_change id: {}, reinit entry period field.", partLoadAndPeriodVouchers.stream().map(x -> x.getLong("id")).collect(Collectors.toList()));
			VoucherEntryRedundantService.checkAndUpdateVoucherRedundantInfo(partLoadAndPeriodVouchers.toArray(new DynamicObject[0]));
		}
		// 插入异构关系数据
		ImrVoucherUtil.insertIsomerismRelation(getOption(), e.getDataEntities());

		List<DynamicObject> presetList = new ArrayList<>(dataEntities.length);
		List<DynamicObject> otherList = new ArrayList<>(dataEntities.length);
		for(DynamicObject v : e.getDataEntities()) {
			// Vouchers with sourcetype "1" go to neither list, so they get no preset and no
			// temporary cash-flow update.
			if ("1".equals(v.getString("sourcetype"))) {
				// 来源类型为1的凭证无需预填
				continue;
			}
			String mainstatus = v.getString("mainstatus");
			String suppstatus = v.getString("suppstatus");
			// Parsed as (neither status is "1") or local-set thread or period not permitted; e.g.
			// mainstatus "1", suppstatus "0", not a local-set thread and a permitted period sends
			// the voucher to presetList.
			if (!"1".equals(mainstatus) && !"1".equals(suppstatus) // 主、附表状态都不为1
					|| CashflowLocalSetUtil.isLocalSetThread(v.getLong("org_id"), v.getDate("bookeddate"))
					|| !(CashFlowItemHelper.permitDesignCashflowByPeriod(v.getDynamicObject("book").getLong(GLField.id_("cashinitperiod")), v.getLong(GLField.id_("period"))))
			) {
				otherList.add(v);
				continue;
			}
			presetList.add(v);
		}

		// Batches of at most 1000 vouchers, so 2500 vouchers make calls of 1000, 1000 and 500.
		Lists.partition(otherList, 1000).forEach(vouchers -> {
			VoucherPresetParm vpucherPresetParam = getPresetParam(vouchers, partLoadAndPeriodVouchers);
			TempVoucherCFService.updateOrInsert(vpucherPresetParam.getVoucherIds(), vpucherPresetParam.getvId2orgId(), vpucherPresetParam.getVoucher2Cashflow());
		});

		// Only the preset step is skipped here; the other vouchers were already handled above.
		if (CollectionUtils.isEmpty(presetList)) {
			return;
		}

		Lists.partition(presetList, 1000).forEach(vouchers -> {
			VoucherPresetParm vpucherPresetParam = getPresetParam(vouchers, partLoadAndPeriodVouchers);
			if (DebugTrace.enable()) {
				LOG.info("begin to execute DtxVoucherSavePresetService on {}", vpucherPresetParam);
			}
			CashFlowPresetService.batchPreset(vpucherPresetParam);
		});
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Passes this plugin's own map instances, which is how onReturnOperation sees the locks
		// and numbers the validator works with.
		e.addValidator(new VoucherSaveValidator(locks, idAndNo));
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		// 实际发布cdc事件
		CDCServiceGLIntegrator.getInstance().raiseCDCEvent(CDCRecOperationTypeEnum.New, e.getDataEntities());
	}

	/**
	 * Builds the id set, id-to-org map and id-to-cash-flow-item map for one batch, reading items
	 * from loaded entries where possible and fetching the rest in one call.
	 */
	private VoucherPresetParm getPresetParam(List<DynamicObject> entities, List<DynamicObject> partLoadAndPeriodVouchers) {
		Set<Long> voucherIds = new HashSet<>(entities.size());
		Map<Long, Long> vId2orgId = new HashMap<>(8);
		Map<Long, Set<Long>> voucher2Cashflow = new HashMap<>(entities.size());
		List<Long> partLoadVoucherIds = partLoadAndPeriodVouchers.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
		for (DynamicObject vchDyn : entities) {
			long vid = vchDyn.getLong("id");
			voucherIds.add(vid);
			vId2orgId.put(vid, vchDyn.getLong("org.id"));

			// These vouchers get no map entry here; getNewCfIds below supplies their items.
			if (partLoadVoucherIds.contains(vid)) {
				// 部分加载且变更过期间的凭证，后续单独获取现金流量项目
				continue;
			}

			Set<Long> newCfIds = null;
			// Without an entries property the voucher is queued for fetching and a null is put for
			// now, which the putAll below replaces when getNewCfIds returns that id.
			if (vchDyn.containsProperty("entries")) {
					newCfIds = new HashSet<>(16);
				for (DynamicObject entry : vchDyn.getDynamicObjectCollection("entries")) {
					long maincf = entry.getLong("maincfitem_id");
					long suppcf = entry.getLong("suppcfitem_id");
					// A zero item id means the entry has no main or supplementary cash-flow item,
					// so it is left out.
					if (maincf != 0L) {
						newCfIds.add(maincf);
					}
					if (suppcf != 0L) {
						newCfIds.add(suppcf);
					}
				}
			} else {
				partLoadVoucherIds.add(vchDyn.getLong("id"));
			}
			voucher2Cashflow.put(vid, newCfIds);
		}
		if (!partLoadVoucherIds.isEmpty()) {
			voucher2Cashflow.putAll(AbstractVoucherServicePlugIn.getNewCfIds(partLoadVoucherIds));
		}

		return new VoucherPresetParm(voucherIds, vId2orgId, voucher2Cashflow);
	}

	private void reyVoucherBillNo(Set<Object> failedVids, Map<Long, String> idAndNo) {

		// 失败了，编码返回
		String selectField = "id,bizdate,bookeddate,billno,org,period,sourcetype,vouchertype,billstatus,sourcebill";
		// Only vouchers still found by id are loaded; for each, the recorded number is set back on
		// billno before it is handed to the code rule service for recycling under the voucher's
		// org.
		DynamicObject[] dyns = BusinessDataServiceHelper.load("gl_voucher", selectField,
				new QFilter("id", "in", failedVids).toArray());
		for (DynamicObject dyn : dyns) {
			String billNo = idAndNo.get(dyn.getLong("id"));
			dyn.set("billno", billNo);
			CodeRuleServiceHelper.recycleNumber("gl_voucher", dyn, dyn.getString("org_id"),
					billNo);
		}
	}

}
