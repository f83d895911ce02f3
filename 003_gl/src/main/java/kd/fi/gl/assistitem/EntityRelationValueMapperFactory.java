/*
 * Registry of relation mappers keyed by base-data entity id. Business partner, customer, supplier
 * and organisation each get one shared instance, and getMapper returns null for any other entity.
 */
package kd.fi.gl.assistitem;

import java.util.HashMap;
import java.util.Map;

public class EntityRelationValueMapperFactory {

	private EntityRelationValueMapperFactory() {
	};

	private final static Map<String, IEntityRelationValueMapper> MAPPING_CLASSES;

	static {
		MAPPING_CLASSES = new HashMap<>(4);
		MAPPING_CLASSES.put("bd_bizpartner", new BizPartnerValueMapper());
		MAPPING_CLASSES.put("bd_customer", new CustomerValueMapper());
		MAPPING_CLASSES.put("bd_supplier", new SupplierValueMapper());
		MAPPING_CLASSES.put("bos_org", new BosOrgValueMapper());
	}

	protected static IEntityRelationValueMapper getMapper(final String entityId) {
		return MAPPING_CLASSES.get(entityId);
	}
}
