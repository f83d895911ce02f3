/*
 * Finds the electronic bank receipts linked to a voucher's upstream bills and shows them through
 * the form view given to the constructor. showElecReceipt groups the voucher's relations by entity
 * and reads comma-separated bank-check flags from upstream bills belonging to the cas app. It then
 * passes those flags to a remote service and handles each returned JSON result: it opens a URL,
 * forwards a form parameter, or collects a message for one combined notice. Two static helpers,
 * used separately, report whether any of a voucher's source bills belongs to an app in a given set
 * of app ids.
 */
package kd.fi.gl.voucher.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.formplugin.voucher.VchRelationId;
import kd.fi.gl.formplugin.voucher.VoucherRelationHelper;
import kd.fi.gl.util.GLUtil;

/**
 *  凭证联查电子回单
 */
public class VoucherElecreceiptView {
	/**
	 * Field read from upstream bills; an entity is queried only when its type declares this
	 * property.
	 */
	private static final String BANKCHECKFLAG_TAG = "bankcheckflag_tag";
	private Log logger = LogFactory.getLog(VoucherElecreceiptView.class);

	/**
	 * Target of every notification, URL and form shown here, and source of the page id sent to the
	 * remote service.
	 */
	private IFormView view;

	public VoucherElecreceiptView(IFormView view) {
		this.view = view;
	}

	/**
	 * 显示当前凭证关联的上游单据的电子回单
	 */
	public void showElecReceipt(long voucherID) {
		// 1.取得凭证的上游单据
		List<VchRelationId> voucherRelationIds = VoucherRelationHelper.getVoucherRelationIds(voucherID);
		// Groups bill ids under their entity id as sets, so repeats collapse. For example,
		// relations (E1,10), (E1,10), (E2,5) give {E1:{10}, E2:{5}}, which means one query per
		// entity.
		Map<String, Set<Long>> entityIdBillIdListMap = voucherRelationIds.stream().collect(Collectors.groupingBy(VchRelationId::getEntityId, Collectors.mapping(VchRelationId::getBillId, Collectors.toSet())));
		logger.info("VoucherShowElecReceipt, relationMap={}", entityIdBillIdListMap);
		// With no upstream bills there is nothing to query, so the user gets a tip and the method
		// stops before any lookup.
		if (entityIdBillIdListMap.isEmpty()) {
			view.showTipNotification(ResManager.loadKDString("当前凭证没有关联的上游单据", "VoucherElecreceiptView_0", "fi-gl-formplugin", new Object[]{}));
			return;
		}

		// 2.获取上游出纳单据的所有银行回单标识
		Set<String> casBankCheckFlags = new HashSet<>();
		Row row = null;
		for (Map.Entry<String, Set<Long>> entry : entityIdBillIdListMap.entrySet()) {
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entry.getKey());
			// Entities whose type is missing, that belong to another app, or that lack the flag
			// field are skipped without a query.
			if (dataEntityType != null && "cas".equals(dataEntityType.getAppId()) && dataEntityType.findProperty(BANKCHECKFLAG_TAG) != null) {
				// Reads only the flag column for this entity's bill ids; the finally block closes
				// the data set even if reading a row fails.
				DataSet data = QueryServiceHelper.queryDataSet("query_casbills", entry.getKey(), BANKCHECKFLAG_TAG, new QFilter("id", "in", entry.getValue()).toArray(), null);
				try {
					while (data.hasNext()) {
						row = data.next();
						String flag = row.getString(BANKCHECKFLAG_TAG);
						if (!StringUtils.isEmpty(flag)) {
							// One bill can carry several flags joined by commas. For example,
							// "A,B" on one bill and "B" on another give the set {A, B}.
							casBankCheckFlags.addAll(Arrays.asList(flag.split(",")));
						}
					}
				} finally {
					if (data != null) {
						data.close();
					}
				}
			}
		}
		logger.info("All bank check flags are:{}", casBankCheckFlags);
		logger.info("回单标识数量：" + casBankCheckFlags.size());

		// Without any flag the remote service is not called, and the user sees an error instead.
		if (CollectionUtils.isEmpty(casBankCheckFlags)) {
			view.showErrorNotification(ResManager.loadKDString("该凭证的上游单据没有关联的电子回单", "VoucherElecreceiptView_1", "fi-gl-formplugin", new Object[]{}));
			return;
		}

		// 3. 调用出纳接口
		List<String> list = (List<String>) DispatchServiceHelper.invokeBizService(
				"tmc",
				"bei",
				"viewreceipt",
				"getElec",
				new Object[] { view.getPageId()  ,casBankCheckFlags.toArray() });

		logger.info("出纳电子回单服务调用返回结果: " + list.toString());

		// Messages from results with code 2 are held here so they can be shown together after
		// every result is handled; the other codes act at once for each result.
		List<String> errResult = new ArrayList<>(list.size());
		for (String resultRpcStr : list) {
			// Each returned string is parsed as a JSON object whose keys are listed in
			// ElecReceiptParamOfRPC.
			JSONObject resultRpc = JSON.parseObject(resultRpcStr);
			dealReceiptResult(resultRpc, errResult);
		}
		showErrorResult(errResult);
	}

	/**
	 * Shows nothing when no messages were collected.
	 */
	private void showErrorResult(List<String> result) {
		// A single message goes out as a tip. Several messages go into one message box whose body
		// lists them on separate lines.
		if(result.size() == 1){
			view.showTipNotification(result.get(0));
		}
		else if(result.size() > 1) {
			StringBuilder sb = new StringBuilder();
			sb.append(ResManager.loadKDString("该凭证的上游单据联查不到的回单数据共有:",
					"VoucherElecreceiptView_2", "fi-gl-formplugin", new Object[0]));
			// The title is the loaded prefix, then the count, then the unit text; for example,
			// three messages put 3 between the two texts.
			sb.append(result.size());
			sb.append(ResManager.loadKDString("条", "VoucherElecreceiptView_3", "fi-gl-formplugin",
					new Object[0]));
			StringBuilder errorSb = new StringBuilder();
			for(String msg : result){
				errorSb.append(msg);
				errorSb.append('\n');
			}
			view.showMessage(sb.toString(), errorSb.toString(), MessageTypes.Default);
		}
	}

	private void dealReceiptResult(JSONObject resultRpc, List<String> result) {
		if(resultRpc != null) {
			int openType =  resultRpc.getInteger(ElecReceiptParamOfRPC.RESULT_CODE);
			// Code 0 opens the returned URL, code 1 passes the deserialised form parameter under
			// key spStr, and code 2 collects the message. Any other code shows an error
			// notification for that result.
			switch (openType){
				case 0:
					openForm(resultRpc.getString(ElecReceiptParamOfRPC.URL));
					break;
				case 1:
					openFormWithFormParam((FormShowParameter) resultRpc.getObject(ElecReceiptParamOfRPC.FORM_SHOW_PARAMETER, FormShowParameter.class));
					break;
				case 2:
					result.add(resultRpc.getString(ElecReceiptParamOfRPC.MESSAGE));
					break;
				default:
					view.showErrorNotification(ResManager.loadKDString("出纳服务不可用,获取电子回档失败，请稍后再试!",
							"VoucherElecreceiptView_4", "fi-gl-formplugin", new Object[0]));
					break;
			}
		}
	}

	/**
	 * Opens the URL directly when the view has no main view; otherwise the URL is shown in a
	 * preview form built by buildParameter.
	 */
	private void openForm(String url1){
		IFormView mainview = view.getMainView();
		if(mainview == null) {
			view.openUrl(url1);
		} else {
			view.showForm(buildParameter(url1));
		}
	}

	private void openFormWithFormParam(FormShowParameter param){
		// 暂不处理
	}

	/**
	 * 构建联查回单预览页面的打开参数
	 * @param pdfUrl 回单地址
	 * @return 打开参数
	 */
	private FormShowParameter buildParameter(String pdfUrl) {
		FormShowParameter para = new FormShowParameter();
		para.setFormId("bos_printpreview");
		// The preview opens as a new tab of the main page rather than replacing the current form.
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The receipt URL reaches the preview form through the custom parameter src.
		para.setCustomParam("src", pdfUrl);
		para.setCaption(ResManager.loadKDString("联查回单", "VoucherElecreceiptView_5", "fi-gl-formplugin", new Object[0]));
		return para;
	}

	/**
	 * Returns true at the first source bill whose entity app id is in sysKeySet. It returns false
	 * when the voucher has no source bills or none of them match, and source bill types with no
	 * entity metadata are skipped.
	 */
	public static boolean isTheVoucherComeFromSomeSystem(Long voucherID, Set<String> sysKeySet){
		List<Long> voucherIds = new ArrayList<>();
		voucherIds.add(voucherID);
		// The voucher id is wrapped in a one-element list because the lookup takes a list of
		// voucher ids.
		Map<Long, String> sourceInfos = GLUtil.getVoucherLinkUpBillsInFast(voucherIds);
		if(sourceInfos.isEmpty()){
			return false;
		}else{
			for (Map.Entry<Long, String> entry : sourceInfos.entrySet()) {
				Long id = entry.getKey();
				String sourceBillType = sourceInfos.get(id);
				MainEntityType type = EntityMetadataCache.getDataEntityType(sourceBillType);
				if(type!=null){
					// For example, with sysKeySet {"cas", "ar"}, a source bill whose entity
					// belongs to app "ar" makes the result true.
					if(sysKeySet.contains(type.getAppId())){
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Wraps the single app id in a set and delegates, so the result follows the same rules as the
	 * set version.
	 */
	public static boolean isTheVoucherComeFromTheSystem(Long voucherID, String sysKey){
		HashSet<String> set = new HashSet<>();
		set.add(sysKey);
		return isTheVoucherComeFromSomeSystem(voucherID, set);
	}

	/**
	 * JSON keys read from each remote result: the message text, the open-type code, the URL and
	 * the serialised form parameter.
	 */
	static class ElecReceiptParamOfRPC{
		protected static final String MESSAGE		= "msg";
		protected static final String RESULT_CODE	= "openType";
		protected static final String URL			= "url";
		protected static final String FORM_SHOW_PARAMETER = "spStr";
	}

}
