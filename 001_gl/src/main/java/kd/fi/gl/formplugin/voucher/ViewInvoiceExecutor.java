/*
 * Shows the invoices tied to the bills behind the current voucher. It reads the voucher id, loads
 * its bill relations, and groups bill IDs by app and then by entity. It then calls each app's
 * invoice service once, shows every failure in one tip message, and opens the form of each
 * successful result. Any throwable raised along the way is logged and turned into an error
 * notification.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.ext.fi.servicehelper.ServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.util.GLApp;

/**
 * @desc 查看发票服务执行器
 *
 */
public class ViewInvoiceExecutor {

	/**
	 * Created eagerly; the executor holds no per-call state, so all callers share this one
	 * instance.
	 */
	private static final ViewInvoiceExecutor INSTANCE = new ViewInvoiceExecutor();

	private static final Log logger = ExtLogFactory.getLog(ViewInvoiceExecutor.class, "---showinvoice---");

	private static final String EXECUTOR_MSERVICE_NAME = "ViewInvoiceService";

	private static final String EXECUTOR_MSERVICE_METHOD = "getInvoiceResult";

	/**
	 * Duration in milliseconds, here 5 seconds, for the failure tip message.
	 */
	private static final int DEFAULT_MSG_DURATION = 5 * 1000;

	/**
	 * 禁用外部new关键字
	 */
	private ViewInvoiceExecutor() {
	}

	public static ViewInvoiceExecutor getINSTANCE() {
		return INSTANCE;
	}

	/**
	 * 执行查看发票服务,显示查看结果
	 *
	 * @param formView 当前FormView
	 */
	protected void execute(IFormView formView) {
		// Catches Throwable so any failure, including one from a remote service call, reaches the
		// user as one error notification instead of escaping the form event.
		try {
			internalExecute(formView);
		} catch (Throwable t) {
			logger.error(t);
			formView.showErrorNotification(ResManager.loadKDString("查看发票出现异常，请联系管理员处理。", "ShowInvoiceExecutor_0", GLApp.instance.formpluginModule()));
		}
	}

	/**
	 * 执行查看发票服务
	 *
	 * @param formView 当前FormView
	 */
	private void internalExecute(IFormView formView) {
		// 获取当前凭证ID
		long voucherId = (long) formView.getModel().getValue("id");
		// The cast to long unboxes the model's id value. A failure here, like any other, is caught
		// by execute.
		List<VchRelationId> relations = VoucherRelationHelper.getVoucherRelationIds(voucherId);

		logger.info("method:internalExecute voucherId={}, relations={}", voucherId, relations.toString());

		// 调用服务获取发票查看结果
		List<InvoiceResult> invoiceResultList = buildResultList(relations);

		// Empty when the voucher has no relations or when every service returned an empty list.
		if (invoiceResultList.isEmpty()) {
			formView.showTipNotification(ResManager.loadKDString("未获取到有效发票信息。", "ShowInvoiceExecutor_1", GLApp.instance.formpluginModule()));
			return;
		}

		// 弹出查看失败消息
		buildAndShowFailedMsg(formView, invoiceResultList);

		// 弹出成功查看结果页
		openSuccessForms(formView, invoiceResultList);
	}

	/**
	 * 根据业务关联关系,调用相关服务,获取查看结果集
	 *
	 * @param relations 业务关联关系
	 * @return 查看结果集
	 */
	private List<InvoiceResult> buildResultList(List<VchRelationId> relations) {
		// Builds one map per app, keyed by entity, with the bill IDs in encounter order. Example:
		// (E1, 1), (E1, 2), (E2, 3), all in app A, become {A: {E1: [1, 2], E2: [3]}}, which means
		// one service call for app A. App order follows HashMap and is not fixed.
		return relations.stream()
						.collect(Collectors.groupingBy(r -> EntityMetadataCache.getDataEntityType(r.getEntityId()).getAppId(),
								HashMap::new,
								Collectors.groupingBy(VchRelationId::getEntityId, LinkedHashMap::new,
										Collectors.mapping(VchRelationId::getBillId, Collectors.toList())
								)
						))
						.entrySet().stream()
						.flatMap(entry -> {
							String appId = entry.getKey();
							Map<String, List<Long>> billTypeIdsMap = entry.getValue();
							return invokeService(appId, billTypeIdsMap).stream();
						})
						.collect(Collectors.toList());
	}

	/**
	 * 按应用标识调用对应服务,获取查看结果集
	 *
	 * @param appId         应用标识
	 * @param billTypeIdsMap 单据实体标识与单据ID集合的映射
	 * @return 查看结果集
	 */
	private List<InvoiceResult> invokeService(String appId, Map<String, List<Long>> billTypeIdsMap) {
		logger.info("method:invokeService param:appId={}, map={}", appId, billTypeIdsMap.toString());

		// 调用指定服务获取查看结果集 服务参数：应用标识、单据实体标识与单据ID集合的映射
		String serviceAppId = ServiceLookup.getServiceAppId(appId);
		List<InvoiceResult> result = (List<InvoiceResult>) ServiceLookup.lookup(DispatchService.class, serviceAppId)
				.invoke(ServiceFactory.class.getName(),
						EXECUTOR_MSERVICE_NAME,
						EXECUTOR_MSERVICE_METHOD,
						new Object[]{appId, billTypeIdsMap});

		logger.info("method:invokeService result={}", result);
		return result;
	}

	/**
	 * 根据结果集,打开查看发票成功的结果页面列表
	 *
	 * @param formView          当前FormView
	 * @param invoiceResultList 发票查看结果集
	 */
	private void openSuccessForms(IFormView formView, List<InvoiceResult> invoiceResultList) {
		// Opens one form per successful result, in list order.
		invoiceResultList.stream()
				.filter(InvoiceResult::isSuccess)
				.map(InvoiceResult::getFormShowParameter)
				.forEach(formView::showForm);
	}

	/**
	 * 根据发票查看结果集,构建查看失败的错误提示信息,并弹出消息
	 *
	 * @param formView          当前FormView
	 * @param invoiceResultList 发票查看结果集
	 */
	private void buildAndShowFailedMsg(IFormView formView, List<InvoiceResult> invoiceResultList) {
		// 组装处理结果消息,具体单据错误信息示例: 采购订单PO00010:原因XXXXX
		String failedMsg = invoiceResultList.stream().filter(r -> !r.isSuccess()).map(result -> {
			BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType(result.getEntityId());
			// 获取单据编号标识
			String billNoProp = type.getBillNo();
			// 获取单据名称
			String billTypeName = type.getDisplayName().getLocaleValue();
			// 获取单据编号(例:PO00010)
			String billNo = QueryServiceHelper.queryOne(result.getEntityId(), billNoProp,
					QFilterBuilder.create("id", "=", result.getBillId()).toArray(new QFilter[0])).getString(billNoProp);
			return String.format("%s%s:%s", billTypeName, billNo, result.getErrorMsg());
		}).collect(Collectors.joining(System.lineSeparator()));

		// 弹出提示消息
		if (StringUtils.isNotBlank(failedMsg)) {
			formView.showTipNotification(failedMsg, DEFAULT_MSG_DURATION);
		}
	}

}
