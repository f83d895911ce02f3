/*
 * Maps an organisation id to the first enabled business partner, supplier and customer whose
 * internal_company equals it, and stores each id under its entity key.
 */
package kd.fi.gl.assistitem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.QFBuilder;

public class BosOrgValueMapper implements IEntityRelationValueMapper {

	private static final String ENABLE = "enable";
	/** 所属组织字段 */
	private final static String INTERNAL_COMPANY = "internal_company";

	protected BosOrgValueMapper() {
	}

	@Override
	public Map<String, Object> getMappingValue(Object originalValue, String originalValueEntity) {
		long orgId = Long.parseLong(originalValue.toString());
		// Zero means no organisation, so nothing is looked up. A non-numeric value makes parseLong
		// throw before this check.
		if (orgId == 0) {
			return Collections.emptyMap();
		}
		Map<String, Object> value = new HashMap<>(3);
		QFBuilder qfBuilder = new QFBuilder();
		// 映射商家过滤条件：所属组织相同且启用状态
		qfBuilder.add(INTERNAL_COMPANY, QCP.equals, originalValue);
		qfBuilder.add(ENABLE, QCP.equals, Boolean.TRUE);

		DynamicObject bizpartnerDO;
		// 映射商家
		if (null != (bizpartnerDO = QueryServiceHelper.queryOne("bd_bizpartner", "id", qfBuilder.toArray()))) {
			value.put("bd_bizpartner", bizpartnerDO.getLong("id"));
		}

		DynamicObject supplierDO;
		// 映射供应商
		if (null != (supplierDO = QueryServiceHelper.queryOne("bd_supplier", "id", qfBuilder.toArray()))) {
			value.put("bd_supplier", supplierDO.getLong("id"));
		}

		DynamicObject customerDO;
		// 映射客户
		if (null != (customerDO = QueryServiceHelper.queryOne("bd_customer", "id", qfBuilder.toArray()))) {
			value.put("bd_customer", customerDO.getLong("id"));
		}
		// An entity with no match has no entry, and the map is empty when nothing matches.
		return value;
	}
}
