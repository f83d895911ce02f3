/*
 * Assigns voucher numbers in batches from the "gl_voucher" code rule. setTempNumber splits the
 * vouchers by organization. setTempNumberWithOrgId loads that organization's rule and splits its
 * vouchers again by the values of the rule's enhanced sort items. batchSetNumber then asks for one
 * batch of numbers per group and writes them into "billno" in list order. Vouchers of an
 * organization that has no code rule keep their current numbers.
 */
package kd.fi.gl.voucher.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

/**
 * 用于对外提供凭证的临时编号设置服务
 *
 */
public class VchTempNumberService {

	private static final Log LOG = LogFactory.getLog(VchTempNumberService.class);

	/**
	 * 临时编号设置，按组织分组后分别设置
	 *
	 * @param vchDyns 凭证动态对象集合
	 */
	public void setTempNumber(List<DynamicObject> vchDyns) {
		// Each organization has its own code rule, so the vouchers are grouped by organization
		// before any rule is read.
		Map<Long, List<DynamicObject>> tempVchDynListGroupByOrgId = groupByOrgId(vchDyns);
		for (Map.Entry<Long, List<DynamicObject>> entry : tempVchDynListGroupByOrgId.entrySet()) {
			Long orgId = entry.getKey();
			List<DynamicObject> vchDynList = entry.getValue();
			setTempNumberWithOrgId(orgId, vchDynList);
		}
	}

	private Map<Long, List<DynamicObject>> groupByOrgId(List<DynamicObject> tempVchDynList) {
		return tempVchDynList.stream().collect(Collectors.groupingBy(x -> x.getLong("org.id")));
	}

	private void setTempNumberWithOrgId(Long orgId, List<DynamicObject> vchDynList) {

		// A null rule ends the work for this organization, and its vouchers keep whatever billno
		// they already had.
		CodeRuleInfo codeRuleInfo = VoucherNumberUtils.getCodeRuleInfo(orgId, "A");
		if (codeRuleInfo == null) {
			return;
		}

		// 按编码规则的排序依据分组
		Map<JSONObject, List<DynamicObject>> vchDynListGroupByBasis = vchDynList.stream().collect(Collectors.groupingBy(voucherDyn -> {
			// The key is the JSONObject built from the voucher's sort-item values. fastjson
			// compares JSONObject keys by their map content, so vouchers with equal values share
			// one group and one numbering batch.
			Set<String> enhancedSortItems = VoucherNumberUtils.getEnhancedSortItems(codeRuleInfo);
			return VoucherNumberUtils.getGroupByInfos(voucherDyn, enhancedSortItems);
		}));

		for (Map.Entry<JSONObject, List<DynamicObject>> entry : vchDynListGroupByBasis.entrySet()) {

			if (DebugTrace.enable()) {
				LOG.info("vchsavesetnum_basis_" + entry.getKey());
			}
			batchSetNumber(orgId, entry.getKey(), entry.getValue());
		}
	}

	private void batchSetNumber(Long orgId, JSONObject groupByKey, List<DynamicObject> vchDynList) {

		List<DynamicObject> setNumVchDynList = new ArrayList<>(vchDynList);
		if (setNumVchDynList.isEmpty()) {
			return;
		}

		// The first voucher is the sample passed to the code rule. Its billno is blanked and its
		// billstatus set to "A" before the call, and these changes stay on that voucher.
		DynamicObject vchDyn = setNumVchDynList.get(0);
		vchDyn.set("billno", "");
		vchDyn.set("billstatus", "A");
		String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("gl_voucher", vchDyn, orgId.toString(),
				setNumVchDynList.size());

		// Only the first number's length is checked. The exception stops the whole run, but groups
		// numbered earlier keep their new numbers.
		if (batchNumber[0].length() > 30) {
			throw new KDBizException(ResManager.loadKDString("凭证号长度不允许超过30位，请检查编码规则配置。", "VoucherSaveValidator_2", GLApp.instance.oppluginModule()));
		}

		if (DebugTrace.enable()) {
			LOG.info("vchsavesetnum_nums_" + Arrays.toString(batchNumber));
		}

		// The loop stops at the shorter length. For example, with 5 vouchers and 3 numbers
		// returned, vouchers 4 and 5 are not written.
		int numSize = Math.min(batchNumber.length, setNumVchDynList.size());
		for (int i = 0; i < numSize; i++) {
			setNumVchDynList.get(i).set("billno", batchNumber[i]);
		}

	}

}
