/*
 * Adds a hidden "recal" toolbar button to the account book list that a keyboard shortcut reveals.
 * At registration it sends the client a keyUp shortcut definition and listens for clicks on the
 * button. Each data bind hides the button again. When the client reports the shortcut through
 * customEvent, the button is shown.
 */
package kd.fi.gl.formplugin.accountbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 快捷键维护
 *    维护快捷键shift+M显示实行重算按钮
 */
public class GLAccountBookShortCutPlugin  extends AbstractListPlugin {
	private static final String RECAL="recal";
	private static final String[] REFSTR = {RECAL,"tbldisable" };

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		this.setShortCuts();
		// The click listener is registered even though the button starts hidden, so it works as
		// soon as customEvent shows it.
		this.addItemClickListeners(new String[] { RECAL});
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		getView().setVisible(false, new String[]{RECAL});
	}
	/**
	 * 按钮快捷键集合
	 */
	private void setShortCuts() {
		JSONArray arrayItem = new JSONArray();
		JSONObject item = new JSONObject();
		item.put("type", "keyUp");
		item.put("shortCuts", "shift+m");
		arrayItem.add(item);
		IFormView formView = this.getView();
		IClientViewProxy clientViewProxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
		JSONArray action = new JSONArray();
		action.add(arrayItem);
		clientViewProxy.addAction("setShortCuts", action);
	}
	/**
	 * 客户端动态接收，卡片呈现变更
	 */
	public void customEvent(final CustomEventArgs e) {
		if (e.getEventName().equalsIgnoreCase("shortCuts")) {
			final String key = e.getEventArgs();
			switch (key) {    // shift+m，显示出 重算按钮
			// Only this exact payload string shows the button; any other shortcut payload is
			// ignored.
			case "[16,77]": {
				getView().setVisible(true, new String[]{RECAL});
				break;
			}
			default:
				break;
			}
		}
	}
	
	@Override
	public void itemClick(final ItemClickEvent evt) {
		super.itemClick(evt);
		final String key = evt.getItemKey();
		if (key.equals(RECAL)) {
 	         FormShowParameter show=new  FormShowParameter();
 	         show.setFormId("gl_balancerecalculate");
 	         show.getOpenStyle().setShowType(ShowType.Modal);
 	         // Passes the primary keys of all selected list rows as "bookid", so the recalculation
 	         // form works on those books; with nothing selected it gets an empty set of keys.
 	         show.setCustomParam("bookid",getSelectedRows().getPrimaryKeyValues());
   	        
 	        getView().showForm(show);			
			
		}
	}
	

}
