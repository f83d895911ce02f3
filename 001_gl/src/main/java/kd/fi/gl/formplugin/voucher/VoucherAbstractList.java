/*
 * Maintains the organization's voucher summary texts in a list with an inline editor: the list
 * shows only records of the organization passed in the "orgid" custom parameter. The text area and
 * the hidden ABSTRACTID field form the shared editing state, where ABSTRACTID 0 means a new record
 * and any other value is the record being edited. Toolbar edit loads the selected row into that
 * state, save persists it and resets it, and delete removes the selected row. "return" hands the
 * selected row's primary key back to the calling form and closes this one.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class VoucherAbstractList  extends AbstractListPlugin implements ListRowClickListener{
	private static final String ENTITY = "gl_voucherabstract";
	private static final String BILLLIST = "billlistap";
	private static final String TEXTAREA = "textarea";
	private static final String ABSTRACT = "abstract";
	/**
	 * Holds the id of the record being edited; 0 makes the next save create a new record.
	 */
	private static final String ABSTRACTID = "abstractid";

	@Override
	 public void setFilter(SetFilterEvent e)
	 {
       // Sorting by primary key ascending keeps the list order stable between refreshes.
       e.setOrderBy("id ASC");
	 }
	 @Override
	 public void registerListener(EventObject e) {
		 super.registerListener(e);
		 // These three buttons are handled in click, while items of the "listtools" toolbar go to
		 // itemClick.
		 this.addClickListeners(new String[] { "savebtn" ,"clearbtn","return"});
		 this.addItemClickListeners(new String[] { "listtools" });
		 BillList list = (BillList) this.getControl(BILLLIST);
		 list.addListRowDoubleClickListener(this);
	 }
	 @Override
	 public void beforeBindData(EventObject e) {
		 BillList list = (BillList) this.getControl(BILLLIST);
		 // The caller must pass "orgid"; if it is absent, toString throws, and if it is not a
		 // whole number, Long.parseLong throws, so the list cannot open.
		 Object orgId = this.getView().getFormShowParameter().getCustomParam("orgid");
		 QFilter orgFilter = new QFilter("org","=",Long.parseLong(orgId.toString()));
		 list.setMainOrgQFilter(orgFilter);
	 }
	 
	 @Override
	    public void afterBindData(EventObject e) {
	        super.afterBindData(e);
	        // Starting from 0 means the first save after opening creates a record rather than
	        // updating one.
	        this.getModel().setValue(ABSTRACTID, 0L);
	 }
	 
	 /**
	     * 监听个按钮
	     *
	     * @param evt
	     */
	    @Override
	    public void click(EventObject evt) {
	        Control control = (Control) evt.getSource();
	        String Key = control.getKey();
	        switch (Key) {
	            case "savebtn":
	            	Object txt = this.getModel().getValue(TEXTAREA);
	            	// A null or empty text makes save do nothing, so no blank summary is stored.
	            	if(txt!=null && !StringUtils.isEmpty(txt.toString())) {
	            		Long editId = (Long) this.getModel().getValue(ABSTRACTID);
	                	DynamicObject ab = null;
	                	// 0 creates a new object; any other id loads that stored record, and its
	                	// text is then overwritten.
	                	if(editId==0L) {
	                		ab = BusinessDataServiceHelper.newDynamicObject(ENTITY);
	                	}else {
	                		ab = BusinessDataServiceHelper.loadSingle(editId,  ENTITY);
	                	}
	                	ab.set(ABSTRACT, txt);
	                	Object orgId = this.getView().getFormShowParameter().getCustomParam("orgid");
	                	// The organization is set again from the custom parameter on every save,
	                	// including updates.
	                	ab.set("org", BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(orgId.toString()), "bos_org"));
	        			SaveServiceHelper.save(new DynamicObject[] { ab });
	                	// Clearing both the text and the id ends the edit, so the next save
	                	// creates a new record; updateView refreshes the list to show the change.
	                	this.getModel().setValue(TEXTAREA, "");
	                	this.getModel().setValue(ABSTRACTID, 0L);
	                	this.getView().updateView();
	            	}
	            	break;
	            case "clearbtn":
	            	// Only the text is cleared and ABSTRACTID is kept, so a save after clearing
	            	// and retyping still updates the record being edited.
	            	this.getModel().setValue(TEXTAREA, "");
                    break;
	            case "return":{
	            	 BillList billList = (BillList)this.getView().getControl("billlistap");
	                 // Without a selected row, a tip is shown and the form stays open.
	                 if(billList.getCurrentSelectedRowInfo() == null)
	                 {
	                     this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行返回。", "VoucherAbstractList_0", "fi-gl-formplugin", new Object[0]));
	                     return;
	                 } 
	                 this.getView().returnDataToParent(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
	                 this.getView().close();
	                 break;
	              }
	        }
	    }

	    /**
	     * 监听工具栏按纽
	     * @param evt
	     */
	    @Override
	    public void itemClick(ItemClickEvent evt) {
	          String Key = evt.getItemKey();
	          BillList billList = (BillList)this.getView().getControl("billlistap");
	          // Both toolbar actions act on the selected row, and with no selection they do
	          // nothing.
	          if(billList.getCurrentSelectedRowInfo() == null)
	          {
	              return; 
	          }
	          Long id = (Long)billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
	          switch (Key)
	          {
	              case "editbtn":
	            	  // Only the abstract field is loaded, which is all the editor needs besides
	            	  // the id.
	            	  DynamicObject vabstract = BusinessDataServiceHelper.loadSingle(id, ENTITY, ABSTRACT);
	                  this.getModel().setValue(TEXTAREA, vabstract.getString(ABSTRACT));
	                  // Storing the id here makes the next save update this record instead of
	                  // creating one.
	                  this.getModel().setValue(ABSTRACTID, vabstract.getLong("id"));
	                  this.getView().updateView(TEXTAREA);
	                 break;
	              case "deletebtn":
	            	  DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY), new Object[] {id});
	                  // The selection is cleared because the deleted row no longer exists after
	                  // the refresh.
	                  billList.clearSelection();
	                  this.getView().updateView();
	                  break;
	          }
	      }
	 
}
