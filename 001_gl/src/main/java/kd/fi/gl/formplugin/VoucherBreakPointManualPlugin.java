/*
 * Lets a user give chosen vouchers new numbers by hand, closing gaps in voucher numbering. The
 * grid is filled from the vouchers named in the form's custom params, in the order of their
 * serial-item groups. On save, each new number is checked against the old number, a 30-character
 * limit and the code rule template. It is also checked for repeats in the grid and among the
 * period's other vouchers, both skipped when skipcheck is set, and against vouchers in the D
 * status. Only then are the new numbers and break-point records written and the code rule's number
 * pool adjusted. A page-cache flag set by the save makes the form notify its parent when it
 * closes.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.closeperiod.breakpoint.BreakPointCommonUtil;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.util.GLBreakPointUtil;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

/**
 * 凭证断号.手工调整
 */
public class VoucherBreakPointManualPlugin extends AbstractFormPlugin implements ClickListener {

	/**
	 * Fills the grid when the form first opens; the same rebuild runs again after each successful
	 * save.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		updateView();
	}

	/**
	 * Always clears the grid first, so calling it after a save reloads the vouchers with their
	 * current numbers and blank new-number cells.
	 */
	private void updateView() {
		IDataModel model = getModel();
		model.deleteEntryData("entryentity");
		FormShowParameter parame = getView().getFormShowParameter();
		Map<String, Object> map = parame.getCustomParams();
		// With no custom params, the grid stays empty but is still refreshed on the client.
		if (map != null && map.size() != 0) {
			String orgCol = String.valueOf(map.get("orgCol"));
			String periodCol = String.valueOf(map.get("periodCol"));
			if (StringUtils.isNotEmpty(orgCol)) {
				// orgCol and periodCol are parallel comma lists, so periodCol must have at least
				// as many entries as orgCol for periods[i] to exist.
				String orgs[] = orgCol.split(",");
				String periods[] = periodCol.split(",");
				for (int i = 0; i < orgs.length; i++) {
					Map<String, Object> m = new HashMap<>();
					m.put("orgId", orgs[i]);
					m.put("booktype", map.get("booktype"));
					m.put("period", periods[i]);
					CodeRuleInfo coderule = BreakPointCommonUtil.getCodeRuleInfo(orgs[i]);
					// 只支持提交生成
					m.put("condition", VoucherNumberUtils.isOnlyForSubmit(coderule));
					DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(coderule);
					List<HashMap<String, String>> codeRuleEntryAttributes = GLBreakPointUtil
							.getAttributeFromCodeRuleEntry(ruleEntry);
					// Starts empty, so rows are added only when voucher ids were passed in and the
					// query returns matches.
					DynamicObject[] voucherList = new DynamicObject[] {};
					// The same id list is queried once for each org; m supplies that org's id,
					// period and book type.
					JSONArray jarrayVoucherIds = (JSONArray) map.get("voucherids");
					if (jarrayVoucherIds != null) {
						Object[] voucherIds = jarrayVoucherIds.toArray();
						if (voucherIds != null && voucherIds.length != 0) {
							QFilter qf = new QFilter("id", "in", voucherIds);
							voucherList = GLBreakPointUtil.queryVoucher(m, codeRuleEntryAttributes, qf);
						}
					}
					if (voucherList.length != 0) {
						// Rows are added group by group, so the grid lists the vouchers in the
						// order of their serial-item groups.
						List<List<DynamicObject>> issortitemvouchers = GLBreakPointUtil
								.getIssortitemvouchers(codeRuleEntryAttributes, voucherList);
						// The setValue calls run between beginInit and endInit, as model
						// initialization.
						model.beginInit();
						for (List<DynamicObject> vos : issortitemvouchers) {
							for (int j = 0; j < vos.size(); j++) {
								DynamicObject vo = vos.get(j);
								int rowKey = model.createNewEntryRow("entryentity");
								model.setValue("org", vo.get("org"), rowKey);
								model.setValue("vouchertype", vo.get("vouchertype"), rowKey);
								model.setValue("voucherno", vo.get("billno"), rowKey);
								// The new-number cell starts blank; on save, a blank cell means
								// the voucher keeps its number.
								model.setValue("newvoucherno", "", rowKey);
								model.setValue("voucherid", vo.get("id"), rowKey);
								model.setValue("bizdate", vo.get("bizdate"), rowKey);
								model.setValue("bookeddate", vo.get("bookeddate"), rowKey);
							}
						}
						model.endInit();
					}
				}
			}
		}
		getView().updateView("entryentity");
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("close_btn".equals(key)) {

		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// The view closes only when a message box with callback id "close" is answered Yes.
		if ("close".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			getView().close();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("save_btn".equals(key)) {
			IFormView view = this.getView();
			IDataModel model = view.getModel();
			// 跳过重号检查
			boolean skipcheck = (Boolean) model.getValue("skipcheck");
			DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
			Map<Long, DynamicObject> voMap = getVoMap(entryentity);
			List<Map<String, Object>> l = new ArrayList<>(entryentity.size());
			List<String> notMacthList = new ArrayList<>();
			Map<String, List<String>> newnumListMap = new HashMap<>();
			Map<String, List<String>> onlynewnumListMap = new HashMap<>();
			Map<String, List<String>> repiteListMap = new HashMap<>();
			// The org and code rule come from the first row only, so the save needs at least one
			// row and treats all rows as sharing that org's rule.
			String orgid = entryentity.get(0).getDynamicObject("org").getString("id");
			CodeRuleInfo coderule = VoucherNumberUtils.getCodeRuleInfo(Long.parseLong(orgid), "B");
			DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(coderule);
			List<HashMap<String, String>> codeRuleEntryAttributes = GLBreakPointUtil
					.getAttributeFromCodeRuleEntry(ruleEntry);
			// Built with the false flag, this list forms the grouping key; built with the true
			// flag, the list below picks which voucher values go into voucherInfo.
			List<Map<String, String>> issortitemFields = GLBreakPointUtil.getIssortitemFields(codeRuleEntryAttributes,
					false);
			/**
			 * 流水项包含年度或会计期间，取流水项最终值
			 */
			List<Map<String, String>> issortitemTrueFields = GLBreakPointUtil
					.getIssortitemFields(codeRuleEntryAttributes, true);
			// 缓存流水补齐被取消的预占号值
			Map<String, DynamicObject> sortitemVoucherMap = new HashMap<>();
			// Per group key, the old and new full numbers of rows where both match the rule; used
			// by recycleNos.
			Map<String, List<String>> sortitemOldNoMap = new HashMap<>();
			Map<String, List<String>> sortitemNewNoMap = new HashMap<>();
			// 用于为预占号判断什么情况跳号
			Map<String, Set<Integer>> sortitemOldIntNoMap = new HashMap<>();
			// Per group key, the integer serial parts of old and new numbers; used by deleteNos.
			Map<String, Set<Integer>> sortitemNewIntNoMap = new HashMap<>();
			// Any failed check shows a message and returns before anything is saved, so one bad
			// row stops the whole save.
			for (int i = 0; i < entryentity.size(); i++) {
				DynamicObject entry = entryentity.get(i);
				Map<String, Object> m = new HashMap<>();
				DynamicObject org = entry.getDynamicObject("org");
				DynamicObject vouchertype = entry.getDynamicObject("vouchertype");
				String voucherno = entry.getString("voucherno");
				String newvoucherno = entry.getString("newvoucherno");
				m.put("org", org);
				m.put("vouchertype", vouchertype);
				m.put("voucherno", voucherno);
				m.put("newvoucherno", newvoucherno);
				if (StringUtils.isNotEmpty(newvoucherno) && voucherno.equals(newvoucherno)) {
					view.showMessage(
							String.format(ResManager.loadKDString("要调整的编码：%s和原编码相同",
									"VoucherBreakPointManualPlugin_0", "fi-gl-formplugin", new Object[0]), newvoucherno));
					return;
				}
				if (StringUtils.isNotEmpty(newvoucherno) && newvoucherno.length() > 30) {
					view.showMessage(
							String.format(ResManager.loadKDString("要调整的编码：%s长度不能大于30字符",
									"VoucherBreakPointManualPlugin_5", "fi-gl-formplugin", new Object[0]), newvoucherno));
					return;
				}
				DynamicObject voucher = voMap.get(entry.getLong("voucherid"));
				m.put("voucher", voucher);
				Map<String, Object> voucherInfo = GLBreakPointUtil.getVoucherInfo(voucher, issortitemTrueFields);
				// 获得凭证对应编码规则和流水号值
				Map<String, String> numbermap = GLBreakPointUtil.resetBreakNumber(coderule.getId(), "1", voucherInfo);
				String templateNumber = numbermap.get("resetNumber");
				int[] SerialNumber = new int[] { Integer.parseInt(numbermap.get("indexOfSerial")),
						Integer.parseInt(numbermap.get("lengthOfSerial")) };
				boolean isOldNumMatch = GLBreakPointUtil.isMatchCodeRule(voucherno, templateNumber, SerialNumber[0],
						SerialNumber[1]);
				/**
				 * 流水项标识（纯流水项），需要拼接
				 */
				StringBuilder issortitemkey = new StringBuilder();
				// Values are joined with "_split_", so serial items A and B give "A_split_B". Each
				// distinct key is numbered, checked and recycled on its own.
				for (Map<String, String> fieldmap : issortitemFields) {
					if (issortitemkey.length() != 0) {
						issortitemkey.append("_split_");
					}
					issortitemkey.append(GLBreakPointUtil.getOneSortItemString(fieldmap, voucherInfo));
				}
				String issortitemkeyStr = issortitemkey.toString();
				List<String> newnumList = newnumListMap.computeIfAbsent(issortitemkeyStr, f -> new ArrayList<>());
				List<String> repiteList = repiteListMap.computeIfAbsent(issortitemkeyStr, f -> new ArrayList<>());
				// Rows with a new number add it to the group's list, and rows without one add
				// their old number. Either way round, the second of two equal numbers in a group
				// lands in the repeat list: two rows both set to "0005", or a new "0005" beside a
				// kept "0005".
				if (StringUtils.isNotEmpty(newvoucherno)) {
					if (newnumList.contains(newvoucherno)) {
						repiteList.add(newvoucherno);
					} else {
						newnumList.add(newvoucherno);
					}
					// Holds only the numbers the user typed; it is used to tell whether any were
					// entered and to check them against the database.
					List<String> onlynewnumList = onlynewnumListMap.computeIfAbsent(issortitemkeyStr,
							f -> new ArrayList<>());
					onlynewnumList.add(newvoucherno);
					boolean isNewNumMatch = GLBreakPointUtil.isMatchCodeRule(newvoucherno, templateNumber,
							SerialNumber[0], SerialNumber[1]);
					m.put("templateNumber", templateNumber);
					m.put("isMatch", new boolean[] { isNewNumMatch, isOldNumMatch });
					if (isNewNumMatch) {
						// Parses the serial slice to an integer, so "JZ-0012" adds 12 to the
						// group's set.
						sortitemNewIntNoMap.computeIfAbsent(issortitemkeyStr, k -> new HashSet<>())
								.add(Integer.parseInt(newvoucherno.substring(SerialNumber[0],
										SerialNumber[0] + SerialNumber[1])));
					}
					if (isOldNumMatch) {
						// The old serial is recorded only for rows that also have a new number, so
						// unchanged rows never take part in deleteNos.
						sortitemOldIntNoMap.computeIfAbsent(issortitemkeyStr, k -> new HashSet<>())
								.add(Integer.parseInt(voucherno.substring(SerialNumber[0],
										SerialNumber[0] + SerialNumber[1])));
					}
					if (!isNewNumMatch) {
						notMacthList.add(newvoucherno);
					} else {
						// 新编号符合编码规则
						sortitemVoucherMap.computeIfAbsent(issortitemkeyStr, f -> voucher);
						// Old and new full numbers are kept only when both fit the rule, so
						// recycleNos handles only rule-shaped numbers.
						if (isOldNumMatch) {
							List<String> oldNoList = getNoList(sortitemOldNoMap, issortitemkeyStr, voucherno);
							sortitemOldNoMap.put(issortitemkeyStr, oldNoList);
							List<String> newNoList = getNoList(sortitemNewNoMap, issortitemkeyStr, newvoucherno);
							sortitemNewNoMap.put(issortitemkeyStr, newNoList);
						}
					}
				} else {
					if (newnumList.contains(voucherno)) {
						repiteList.add(voucherno);
					} else {
						newnumList.add(voucherno);
					}
				}
				l.add(m);
			}
			// The map gets an entry only for rows with a new number, so an empty map means nothing
			// was entered.
			if (onlynewnumListMap.isEmpty()) {
				view.showMessage(ResManager.loadKDString("要调整的凭证号为空", "VoucherBreakPointManualPlugin_1",
						"fi-gl-formplugin", new Object[0]));
				return;
			}
			if (!notMacthList.isEmpty()) {
				view.showMessage(
						ResManager.loadKDString("下列想要修改的凭证号不满足编码规则", "VoucherBreakPointManualPlugin_2",
								"fi-gl-formplugin", new Object[0]),
						notMacthList.toString(), MessageTypes.Default);
				return;
			}
			// Any group with a repeat blocks the save unless skipcheck is set.
			for (Map.Entry<String, List<String>> entry : repiteListMap.entrySet()) {
				List<String> values = entry.getValue();
				if (!values.isEmpty() && !skipcheck) {
					view.showMessage(ResManager.loadKDString("下列想要修改的凭证号与列表里的凭证号有重号",
							"VoucherBreakPointManualPlugin_3", "fi-gl-formplugin", new Object[0]), values.toString(),
							MessageTypes.Default);
					return;
				}
			}
			if (!onlynewnumListMap.isEmpty()) {
				Map<String, Object> voumap = new HashMap<>();
				// The org, book type and period for the database check come from the first row's
				// voucher. The vouchers being edited are left out by id, so their current numbers
				// do not count as clashes.
				DynamicObject voucher = (DynamicObject) l.get(0).get("voucher");
				voumap.put("orgId", voucher.get(Voucher.id_("org")));
				voumap.put("booktype", voucher.get(Voucher.id_("booktype")));
				voumap.put("period", voucher.get(Voucher.id_("period")));
				voumap.put("condition", VoucherNumberUtils.isOnlyForSubmit(coderule));
				QFilter qids = new QFilter("id", "not in", voMap.keySet());
				try (DataSet dt = GLBreakPointUtil.queryVoucherDataset(voumap, codeRuleEntryAttributes, qids, 1, 1, 0);) {
					while (dt.hasNext()) {
						Row row = dt.next();
						Map<String, Object> voucherInfo = new HashMap<>(issortitemTrueFields.size());
						// Builds the same group key as above from the row's own fields, so a
						// stored number clashes only with new numbers in the same group.
						for (Map<String, String> fieldmap : issortitemTrueFields) {
							String field = fieldmap.get("valueatribute");
							voucherInfo.put(field, row.get(field));
						}
						StringBuilder issortitemkey = new StringBuilder();
						for (Map<String, String> fieldmap : issortitemFields) {
							if (issortitemkey.length() != 0) {
								issortitemkey.append("_split_");
							}
							issortitemkey.append(GLBreakPointUtil.getOneSortItemString(fieldmap, voucherInfo));
						}
						String issortitemkeyStr = issortitemkey.toString();
						List<String> onlynewnumList = onlynewnumListMap.get(issortitemkeyStr);
						String dbnumber = row.getString("billno");
						if (onlynewnumList != null && onlynewnumList.contains(dbnumber)) {
							if (!skipcheck) {
								view.showMessage(
										ResManager.loadKDString("下列凭证号在当期存在重号", "VoucherBreakPointManualPlugin_4",
												"fi-gl-formplugin", new Object[0]),
										dbnumber, MessageTypes.Default);
								return;
							}
						}
					}
				}
			}
			// Runs after the repeat checks; a new number equal to a D-status voucher number in
			// this org and book type blocks the save.
			List<String> cancelNumbers = getCancelNumbers(l, orgid);
			if (!cancelNumbers.isEmpty()) {
				view.showMessage(ResManager.loadKDString("作废的凭证号不允许调整。", "VoucherBreakPointManualPlugin_7", "fi-gl-formplugin", new Object[0]), cancelNumbers.toString(), MessageTypes.Default);
				return;
			}
			// Only the in-memory voucher objects get the new billno here; the records below are
			// built from vouchers fetched again by getVoMap.
			for (Map<String, Object> m : l) {
				if (null != m.get("newvoucherno") && !"".equals((String) m.get("newvoucherno"))) {
					((DynamicObject) m.get("voucher")).set("billno", m.get("newvoucherno"));
				}
			}
			/**
			 * 保存凭证断号操作记录、更新凭证号
			 */
			List<DynamicObject> vobkList = buildVoucherBreakPointData(entryentity);
			int size = vobkList.size();
			List<Object[]> paramList = new ArrayList<>(size);
			// One parameter pair, new number then voucher id, per row that has a new number.
			for (DynamicObject vobk : vobkList) {
				Object[] params = new Object[2];
				params[0] = vobk.getString("newvoucherno");
				params[1] = vobk.getLong("voucherid");
				paramList.add(params);
			}
			// 保存凭证号重置记录
			GLBreakPointUtil.saveVouchers(paramList, vobkList.toArray(new DynamicObject[] {}),
					"gl_manualbreakpoint");
			// 处理预占
			deleteNos(sortitemOldIntNoMap, sortitemNewIntNoMap, coderule);
			recycleNos(sortitemVoucherMap, sortitemOldNoMap, sortitemNewNoMap);
			// Read by beforeClosed so the parent is told of the change when the form closes.
			getPageCache().put("manualflag", "true");
			updateView();
			view.showSuccessNotification(ResManager.loadKDString("保存成功。", "VoucherBreakPointManualPlugin_6",
					"fi-gl-formplugin", new Object[0]));
		}
	}

	private List<String> getCancelNumbers(List<Map<String, Object>> l, String orgid) {
		List<String> numbers = new ArrayList<>();
		List<String> cancelNumbers = new ArrayList<>();
		for (Map<String, Object> m : l) {
			// Rows without a new number add nothing, so only typed numbers are checked.
			String newVoucherNo = StringUtils.getStringValue(m.get("newvoucherno"));
			if (StringUtils.isNotEmpty(newVoucherNo)) {
				numbers.add(newVoucherNo);
			}
		}
		List<QFilter> qFilters = new ArrayList<>(4);
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		// The book type comes from the form's custom params and must parse as a long.
		Long bookTypeId = Long.parseLong(map.get("booktype") + "");
		qFilters.add(new QFilter("org.id", "=", Long.parseLong(orgid)));
		qFilters.add(new QFilter("booktype.id", "=", bookTypeId));
		qFilters.add(new QFilter("billno", "in", numbers));
		qFilters.add(new QFilter("billstatus", "=", "D"));

		// toArray returns a new array when the one given is too small, so all four filters apply
		// even though the array is sized 3.
		try (DataSet ds = VoucherQueryUtils.queryDataSet("billno", qFilters.toArray(new QFilter[3]), null, -1)) {
			for (Row row : ds) {
				cancelNumbers.add(row.getString("billno"));
			}
		}
		return cancelNumbers;
	}

	private List<DynamicObject> buildVoucherBreakPointData(DynamicObjectCollection entryentity) {
		// One record per row with a new number; rows left blank produce none.
		List<DynamicObject> voucherBreakPointList = new ArrayList<>(entryentity.size());
		MainEntityType voucherBreakPointType = EntityMetadataCache.getDataEntityType("gl_voucherbreakpoint");
		// Every record from one save shares this single timestamp.
		Date curtime = new Date();
		Map<Long, DynamicObject> voMap = getVoMap(entryentity);
		for (DynamicObject entry : entryentity) {
			long voucherid = entry.getLong("voucherid");
			String newvoucherno = entry.getString("newvoucherno");
			if (StringUtils.isNotEmpty(newvoucherno)) {
				DynamicObject voucher = voMap.get(voucherid);
				DynamicObject voucherBreakPoint = BreakPointCommonUtil.buildVoucherBreakPoint(voucher,
						voucherBreakPointType);
				/**
				 * 保存操作人、操作时间
				 */
				voucherBreakPoint.set("adjuster", RequestContext.get().getCurrUserId());
				voucherBreakPoint.set("adjustdate", curtime);
				// Both the current and the new number fields hold the typed number.
				voucherBreakPoint.set("curvoucherno", newvoucherno);
				/**
				 * 记录调整后的凭证号
				 */
				voucherBreakPoint.set("newvoucherno", newvoucherno);
				voucherBreakPointList.add(voucherBreakPoint);
			}
		}
		return voucherBreakPointList;
	}

	/**
	 * 调整保存过后关闭时，通知父页面
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The flag exists only after a successful save, so the parent is notified only when
		// something changed.
		if (StringUtils.isNotEmpty(getPageCache().get("manualflag"))) {
			getView().returnDataToParent("manualflag");
		}
	}

	/**
	 * Collects the voucher ids in grid order and loads the vouchers into a map keyed by id.
	 */
	private Map<Long, DynamicObject> getVoMap(DynamicObjectCollection entryentity) {
		List<Long> voids = new ArrayList<>();
		for (DynamicObject en : entryentity) {
			voids.add(en.getLong("voucherid"));
		}
		Map<Long, DynamicObject> voucherMap = BreakPointCommonUtil.getVoucherMap(voids);
		return voucherMap;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both buttons go through click; close_btn has no branch there, so only save_btn does
		// work.
		this.addClickListeners(new String[] { "save_btn" });
		this.addClickListeners(new String[] { "close_btn" });
	}

	/**
	 * Returns the stored list, or a new one when the key is missing, with the number appended if
	 * it is not already there. Callers must put the list back, because a new list is not stored
	 * here.
	 */
	private List<String> getNoList(Map<String, List<String>> map, String issortitemkeyStr, String no) {
		List<String> oldNoList = map.get(issortitemkeyStr);
		if (oldNoList == null) {
			oldNoList = new ArrayList<>();
		}
		if (!oldNoList.contains(no)) {
			oldNoList.add(no);
		}
		return oldNoList;
	}

	/**
	 * For each group, new serials not among the old ones are numbers these vouchers did not hold
	 * before. For example, old {3, 5} and new {5, 7} leave {7}. Groups with no old serials are
	 * skipped.
	 */
	private void deleteNos(Map<String, Set<Integer>> sortitemOldIntNoMap, Map<String, Set<Integer>> sortitemNewIntNoMap,
			CodeRuleInfo coderule) {
		for (Map.Entry<String, Set<Integer>> mapEntry : sortitemNewIntNoMap.entrySet()) {
			String key = mapEntry.getKey();
			Set<Integer> newintnos = mapEntry.getValue();
			Set<Integer> oldintnos = sortitemOldIntNoMap.get(key);
			Set<Integer> deletInnos = new HashSet<>(newintnos.size());
			for (Integer intno : newintnos) {
				if (oldintnos != null && !oldintnos.contains(intno)) {
					deletInnos.add(intno);
				}
			}
			if (!deletInnos.isEmpty()) {
				// Asks the code rule service to consume as many intermittent numbers for the group
				// key as there are such serials. Returned numbers that match this save's new
				// serials are then dropped.
				List<Integer> breakNumbers = CodeRuleServiceHelper.consumeIntermitNumber(coderule, key,
						deletInnos.size());
				// 排除本次消耗的编号
				breakNumbers.removeAll(newintnos);
				if (!breakNumbers.isEmpty()) {
					int[] nos = breakNumbers.stream().mapToInt(x -> x).toArray();
					// Any consumed number not used by this save goes back to the pool for the same
					// group key.
					CodeRuleServiceHelper.recycleNumber(coderule, key, nos);
				}
			}
		}
	}

	/**
	 * For each group, old numbers that no new number reuses are recycled. For example, old [A1,
	 * A2] and new [A2, A3] recycle only A1.
	 */
	private void recycleNos(Map<String, DynamicObject> sortitemVoucherMap, Map<String, List<String>> sortitemOldNoMap,
			Map<String, List<String>> sortitemNewNoMap) {
		for (Map.Entry<String, DynamicObject> entry : sortitemVoucherMap.entrySet()) {
			String issortitemkeyStr = entry.getKey();
			DynamicObject voucher = entry.getValue();
			List<String> oldNoList = sortitemOldNoMap.get(issortitemkeyStr);
			List<String> newNoList = sortitemNewNoMap.get(issortitemkeyStr);
			if (oldNoList != null && newNoList != null) {
				// 保留未被使用，需要回收的编号
				oldNoList.removeAll(newNoList);
				for (String no : oldNoList) {
					// Before each recycle, the group's representative voucher has billstatus set
					// to "B"; that voucher is then passed with its org to recycleNumber.
					voucher.set("billstatus", "B");
					CodeRuleServiceHelper.recycleNumber("gl_voucher", voucher, String.valueOf(voucher.get("org_id")),
							no);
				}
			}
		}
	}

}
