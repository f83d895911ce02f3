/*
 * Supplier-to-customer variant: a supplier id is mapped to an enabled customer by the inherited
 * lookup.
 */
package kd.fi.gl.assistitem;

public class SupplierValueMapper extends AbstractMerchantsValueMapper {

	protected SupplierValueMapper() {
	}

	@Override
	public  String getFromMerchantsKey() {
		return "bd_supplier";
	}

	@Override
	public  String getToMerchantsKey() {
		return "bd_customer";
	}

}
