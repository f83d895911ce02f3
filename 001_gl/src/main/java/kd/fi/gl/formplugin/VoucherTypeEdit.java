/*
 * After data binds, disables the islimitmultdc field when a gl_voucher row exists with this
 * record's primary key as vouchertype and its useorg_id as org, so the field is locked once the
 * voucher type is in use for that org.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherTypeEdit extends AbstractBillPlugIn{
	
	@Override
	public void afterBindData(EventObject e) {
		//如果该凭证字已被凭证使用， 则禁用多借多贷
		IBillModel  model = (IBillModel) this.getModel();    
        QFilter orgf = new QFilter("org", "=", model.getValue("useorg_id"));
		QFilter voucgherTypef = new QFilter("vouchertype","=",model.getPKValue());
		if(QueryServiceHelper.exists("gl_voucher",new QFilter[] { orgf,voucgherTypef })) {
			this.getView().setEnable(false, "islimitmultdc");
		}
		
	}
}
