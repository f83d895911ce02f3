/*
 * Derives an account flex-value id from a cash flow item's assist entries. The item's flex fields
 * become the targets and the account's flex values the source. The mapped values are saved through
 * FlexUtils.saveFlexData, and its result is returned.
 */
package kd.fi.gl.assistitem;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.cache.IdDynCache;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.FlexUtils;

/**
 * 常规类型生成现金流量，根据现金流量辅助项目获取核算维度值
 * 
 *
 */
public class CashFLowItemFlexValueGetter {

	private final static String CASHFLOW_ITEM_ASSIST = String.join(".", "assistentry", "asstypeid");

	private final IdDynCache cashFlowItemCache = new IdDynCache(16, "gl_cashflowitem", CASHFLOW_ITEM_ASSIST);

	public long getFromAccountFlexValueJson(FlexValueJson accountFlexValue, long mainCfItemId) {
		Map<String, Object> valueMap = accountFlexValue.getValueMap();
		// Zero is returned when there are no account values, the item is not found, or the item
		// has no assist entries.
		if (valueMap.isEmpty()) {
			return 0L;
		}

		DynamicObject cashFlowItem = cashFlowItemCache.get(mainCfItemId);
		if (null == cashFlowItem) {
			return 0L;
		}

		DynamicObjectCollection assistEntry = cashFlowItem.getDynamicObjectCollection("assistentry");
		if (assistEntry.isEmpty()) {
			return 0L;
		}

		Set<String> flexFields = assistEntry.stream()
				.map(x -> x.getString(String.join(".", "asstypeid", "flexfield")))
				.collect(Collectors.toSet());

		return FlexUtils.saveFlexData(AccountItemValueMappingHelper.getMappingValue(valueMap, flexFields));
	}

}
