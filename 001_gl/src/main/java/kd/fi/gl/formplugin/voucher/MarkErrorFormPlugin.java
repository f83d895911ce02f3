/*
 * Dialog for editing a text content. afterCreateNewData fills the content field from the caller's
 * custom param of the same key, and the OK button returns the edited text to the parent view and
 * then closes the dialog.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MarkErrorFormPlugin extends AbstractFormPlugin {
	private static final String BTNOK = "btnok";
	private static final String BTNCANCEL = "btncancel";

	private static final String CONTENT = "content";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both buttons get this plugin as their click listener, but click acts only on btnok,
		// whose key is compared ignoring case.
		Button btnOk = (Button)this.getView().getControl(BTNOK);
		btnOk.addClickListener(this);
		Button btnCancel = (Button)this.getView().getControl(BTNCANCEL);
		btnCancel.addClickListener(this);
	}
	
	private String getContent(){
		return (String) this.getModel().getValue(CONTENT);
	}
	
	private void returnContentToParent(){
		this.getView().returnDataToParent(this.getContent());
	}
	
	@Override
	public void click(EventObject evt) {
		Object source = evt.getSource();
		if(source instanceof Button){
			if(BTNOK.equalsIgnoreCase(((Button)source).getKey())){
				this.returnContentToParent();
				this.getView().close();
			}
		}
	}
	
	private String getContentFromParent() {
		Object contentParamValue = this.getView().getFormShowParameter().getCustomParam(CONTENT);
		// A missing param sets the field to an empty string instead of null.
		return contentParamValue == null ? "" : contentParamValue.toString();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		this.getModel().setValue(CONTENT, this.getContentFromParent());
	}
}
