/*
 * Customer-to-supplier variant: a customer id is mapped to an enabled supplier by the inherited
 * lookup.
 */
package kd.fi.gl.assistitem;

public class CustomerValueMapper extends AbstractMerchantsValueMapper {

	protected CustomerValueMapper() {
	}

	@Override
	public  String getFromMerchantsKey() {
		return "bd_customer";
	}

	@Override
	public  String getToMerchantsKey() {
		return "bd_supplier";
	}

}
