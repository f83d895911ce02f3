/*
 * Runs when a cash flow opening record is created from imported data. It checks that the
 * organization, book type and cash flow item were resolved, finds the matching account book, then
 * either loads the existing gl_cashflow record for that book, base currency, item and period 0, or
 * fills those keys on the new record. In both cases the imported receiveamount is written into
 * yearamount.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 导入现金流量初始数据时，按组织、账簿类型和现金流量项目定位或新建记录
 *
 */
public class InitCashBalanceImportEdit extends AbstractBillPlugIn implements IBillWebApiPlugin{

	@Override
	public void afterCreateNewData(EventObject e) {
		IBillModel m = (IBillModel) this.getModel();
		DynamicObject data = m.getDataEntity();
		DynamicObject org = data.getDynamicObject("org");
		if(org==null){
			throw new KDBizException(ResManager.loadKDString("转换后，未能找到对应核算组织!",
                    "InitCashBalanceImportEdit_0", "fi-gl-formplugin", new Object[0]));
		}
		DynamicObject bookstype = data.getDynamicObject("bookstype");
		if(bookstype==null){
			throw new KDBizException(ResManager.loadKDString("转换后，未能找到对应账簿类型!",
                    "InitCashBalanceImportEdit_1", "fi-gl-formplugin", new Object[0]));
		}
		long cfitemId = data.getLong("cfitem_id");
		// A zero id means the imported cash flow item did not resolve.
		if(cfitemId==0){
			throw new KDBizException(ResManager.loadKDString("转换后，未能找到对应现金流量!",
                    "InitCashBalanceImportEdit_2", "fi-gl-formplugin", new Object[0]));
		}		
		QFilter forgId = new QFilter("org","=", org.get("id"));
		QFilter fbookType = new QFilter("bookstype","=",bookstype.get("id"));		
        Map<Object,DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("gl_accountbook", "id,accounttable,curperiod,startperiod,basecurrency",new QFilter[]{forgId,fbookType});
        if(dys.size()==0){
        	throw new KDBizException(String.format("%1$s%2$s%3$s", ResManager.loadKDString("请在核算体系设置",
                    "InitCashBalanceImportEdit_3", "fi-gl-formplugin", new Object[0]),org.get("number"),ResManager.loadKDString(" 对应账簿",
                    "InitCashBalanceImportEdit_4", "fi-gl-formplugin", new Object[0])));     	
        }
		// If several books match, only the first one returned is used.
		DynamicObject book = dys.values().iterator().next();
		long basecurrency = book.getLong("basecurrency_id");
		// Read before the load below, which puts the stored record into the model.
		BigDecimal receiveAmount = (BigDecimal) m.getValue("receiveamount");
		
		
		QFilter bookIdF = new QFilter("book", "=", book.get("id"));
		QFilter currencyF = new QFilter("currency", "=", basecurrency);	
		QFilter cfitemF = new QFilter("cfitem", "=", cfitemId);
		// Records are matched at period 0, the same value set on new records further down.
		QFilter periodF = new QFilter("period", "=", 0);
		
		DynamicObject dyn = QueryServiceHelper.queryOne("gl_cashflow", "id,cfitem,endperiod,yearamount", new QFilter[]{cfitemF,currencyF,bookIdF,periodF});
		if(dyn!=null){			
			m.load(dyn.getLong("id"));
		}
		else{	
			m.setValue("currency", basecurrency);
			DynamicObject cfItem = BusinessDataServiceHelper.loadSingle(cfitemId, "gl_cashflowitem");
			// The item is stored by its masterid rather than by the imported id.
			m.setValue("cfitem", cfItem.getLong("masterid") );
			m.setValue("book", book.getLong("id"));
			m.setValue("period", 0l);
		}
		m.setValue("yearamount", receiveAmount);
	}
}
