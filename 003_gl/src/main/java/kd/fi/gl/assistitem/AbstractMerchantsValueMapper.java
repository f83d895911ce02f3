/*
 * Maps a customer or supplier id, as set by the subclass keys, to an enabled record of the other
 * merchant entity. The source row's bizpartner and internal_company go into the result under
 * bd_bizpartner and bos_org. The target is then looked up by the same owning organisation first,
 * and by the same bizpartner second.
 */
package kd.fi.gl.assistitem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.util.MasterBaseDataUtils;

/**
 * 商家间取值映射抽象类
 * 
 *
 */
public abstract class AbstractMerchantsValueMapper implements IEntityRelationValueMapper {

	/** 商家启用状态字段 */
	private final static String ENABLE = "enable";

	/** 所属组织字段 */
	private final static String INTERNAL_COMPANY = "internal_company";

	/** 商家字段 */
	private final static String BIZPARTNER = "bizpartner";

	@Override
	public Map<String, Object> getMappingValue(Object originalValue, String origianlValueEntity) {
		// The source id can be any object, but its string form must parse as a long or
		// Long.valueOf throws.
		QFilterBuilder qfBuilder = new QFilterBuilder();
		qfBuilder.add("id", QCP.equals, Long.valueOf(originalValue.toString()));
		DynamicObject fromMerchantsDO = QueryServiceHelper.queryOne(getFromMerchantsKey(),
				String.join(",", BIZPARTNER, INTERNAL_COMPANY), qfBuilder.toArray(new QFilter[0]));
		if (Objects.isNull(fromMerchantsDO)) {
			return Collections.emptyMap();
		}

		Map<String, Object> resultMap = new HashMap<>(3);
		long bizPartnerId = fromMerchantsDO.getLong(BIZPARTNER);
		resultMap.put("bd_bizpartner", bizPartnerId);
		long internalCompanyId = fromMerchantsDO.getLong(INTERNAL_COMPANY);
		resultMap.put("bos_org", internalCompanyId);

		// The builder is reused, so clear drops the id condition before the target filters are
		// added.
		qfBuilder.clear();
		qfBuilder.add(ENABLE, QCP.equals, Boolean.TRUE);
		qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter(getToMerchantsKey(),
				(Long) ThreadCache.get("curOrgId")));
		// Target ids are read from the master id field when the entity has one, and from id
		// otherwise.
		String masterIdField = MasterBaseDataUtils.getMasterIdField(getToMerchantsKey());
		String pkField = StringUtils.isBlank(masterIdField) ? "id" : masterIdField;
		// 优先映射所属组织相同的商家
		DynamicObject targetDynBuf;
		// Example: for internal_company 100 and bizpartner 200, the first query asks for an
		// enabled target with internal_company 100, and only if none is found does the second ask
		// for bizpartner 200. A zero id skips its step.
		if (internalCompanyId > 0L && Objects.nonNull(targetDynBuf = QueryServiceHelper.queryOne(getToMerchantsKey(),
				pkField, new QFilter[] { qfBuilder.buildSingleFilter(),
						new QFilter(INTERNAL_COMPANY, QCP.equals, internalCompanyId) }))) {

			resultMap.put(getToMerchantsKey(), targetDynBuf.getLong(pkField));
			return resultMap;
		}
		// 再映射商家相同的商家
		if (bizPartnerId > 0L && Objects.nonNull(targetDynBuf = QueryServiceHelper.queryOne(getToMerchantsKey(), pkField,
				new QFilter[] { qfBuilder.buildSingleFilter(), new QFilter(BIZPARTNER, QCP.equals, bizPartnerId) }))) {

			resultMap.put(getToMerchantsKey(), targetDynBuf.getLong(pkField));
			return resultMap;
		}
		// When no target is found, the map still holds the bizpartner and org entries, so those
		// flexes can still be mapped.
		return resultMap;
	}

	public abstract String getFromMerchantsKey();

	public abstract String getToMerchantsKey();

}
