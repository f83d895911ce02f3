/*
 * Maps a business partner id to its owning organisation and to a related enabled supplier and
 * customer. The partner row is read for internal_company, which is stored under bos_org. One
 * filter built from the partner and that organisation is then reused for both the supplier and
 * customer queries.
 */
package kd.fi.gl.assistitem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.MasterBaseDataUtils;
import kd.fi.gl.util.QFBuilder;

public class BizPartnerValueMapper implements IEntityRelationValueMapper {

	/** 商家启用状态字段 */
	private final static String ENABLE = "enable";

	/** 所属组织字段 */
	private final static String INTERNAL_COMPANY = "internal_company";

	/** 商家字段 */
	private final static String BIZPARTNER = "bizpartner";

	protected BizPartnerValueMapper() {
	}

	@Override
	public Map<String, Object> getMappingValue(Object originalValue, String originalValueEntity) {
		// The value's string form must parse as a long, or parseLong throws.
		long bizPartnerId = Long.parseLong(originalValue.toString());
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("id", QCP.equals, Long.valueOf(bizPartnerId));
		DynamicObject bizpartnerDO = QueryServiceHelper.queryOne("bd_bizpartner", INTERNAL_COMPANY,
				qfBuilder.toArray());
		// An unknown partner yields an empty map, so no org, supplier or customer is mapped.
		if (Objects.isNull(bizpartnerDO)) {
			return Collections.emptyMap();
		}
		Map<String, Object> value = new HashMap<>(3);
		long orgId = bizpartnerDO.getLong(INTERNAL_COMPANY);
		value.put("bos_org", orgId);
		qfBuilder.clear();

		// 供应商或客户映射过滤条件：同属商家与所属组织
		qfBuilder.add(ENABLE, QCP.equals, Boolean.TRUE);
		qfBuilder.add(BIZPARTNER, QCP.equals, bizPartnerId);
		// Only a positive organisation id adds the or condition on internal_company.
		if (orgId > 0L) {
			qfBuilder.or(INTERNAL_COMPANY, QCP.equals, Long.valueOf(orgId));
		}

		// 供应商映射
		String supplierMasterIdField = MasterBaseDataUtils.getMasterIdField("bd_supplier");
		// Each result holds the master id field's value when the entity defines one, and id
		// otherwise.
		String supplierPkField = StringUtils.isBlank(supplierMasterIdField) ? "id" : supplierMasterIdField;
		DynamicObject supplierDO;
		if (!Objects.isNull(
				supplierDO = QueryServiceHelper.queryOne("bd_supplier", supplierPkField, qfBuilder.toArray()))) {
			value.put("bd_supplier", supplierDO.getLong(supplierPkField));
		}

		// 客户映射
		String customerMasterIdField = MasterBaseDataUtils.getMasterIdField("bd_customer");
		String customerPkField = StringUtils.isBlank(customerMasterIdField) ? "id" : customerMasterIdField;
		DynamicObject customerDO;
		if (!Objects.isNull(
				customerDO = QueryServiceHelper.queryOne("bd_customer", customerPkField, qfBuilder.toArray()))) {
			value.put("bd_customer", customerDO.getLong(customerPkField));
		}
		// The supplier and customer entries are independent, and either may be absent.
		return value;
	}
}
