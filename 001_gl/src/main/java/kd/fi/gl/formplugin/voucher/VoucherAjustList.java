/*
 * Narrows the managed-book voucher list to vouchers whose source type is "a" or "b". When a new
 * voucher is about to be opened, it checks the account books of the first selected main
 * organization. The check covers books whose type matches the "booktype" parameter or whose type
 * is the main book. If any such book's account table has common assist dimensions, a tip is shown
 * and the opening is cancelled.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.formplugin.voucherref.ManageBookVoucherList;
import kd.fi.gl.util.CommonAssistUtil;

public class VoucherAjustList extends ManageBookVoucherList {
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		QFilter sourceTypeF = new QFilter("sourcetype", "in", new String[]{"a", "b"});
		// The source-type condition is added only when the event carries a filter list; otherwise
		// the filter is left as the parent set it.
		if (null != qFilters) {
			qFilters.add(sourceTypeF);
		}
	}

   @Override
   public void beforeShowBill(BeforeShowBillFormEvent e) {
	   super.beforeShowBill(e);
	   BillShowParameter param = e.getParameter();
	   if(OperationStatus.ADDNEW == param.getStatus()) {
			
			// With no main organization selected, the check is skipped and the form opens.
			if(getSelectedMainOrgIds().size() <= 0) return;
			
			// A missing "booktype" parameter becomes 0, so then only books of main-book account
			// type match.
			Long bookTypeID = param.getCustomParam("booktype") == null ? 0L : (Long)param.getCustomParam("booktype");
			Long orgID = getSelectedMainOrgIds().get(0);
			
			 DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "enable, accounttable, bookstype.accounttype", new QFilter[]{
	                  new QFilter("org", "=", orgID),
	                  new QFilter("bookstype", "=", bookTypeID)
	                          .or("bookstype.accounttype", "=", AccountBooksType.MAIN_BOOK.getValue())
            	});
			 
			 // One matching book is enough to block the form, so findAny stops at the first
			 // account table with common assist dimensions.
			 books.stream().filter(book -> CommonAssistUtil.existCommonAssist(book.getLong("accounttable")))
					.findAny()
					.ifPresent(ignore ->{
					    getView().showTipNotification(ResManager.loadKDString("暂不支持含有公共维度的科目表进行对照。", "VoucherAjustList_2", "fi-gl-formplugin", new Object[0]));
						e.setCancel(true);
					});
			 
		}
   }
}
