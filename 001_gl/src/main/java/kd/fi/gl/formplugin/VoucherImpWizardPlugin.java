/*
 * Drives a three-step wizard in one form by showing and hiding the step1, step2 and step3 panels
 * from next and back buttons. initialize registers the listeners, and click dispatches on the
 * lower-cased control key. Moving from step one to step two sets modeltype to DynamicFormModel. On
 * step two, next reads billtype and modeltype to decide whether step three shows the layoutentity
 * control or the parententity control.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 凭证导入向导
 *
 */
public class VoucherImpWizardPlugin extends AbstractFormPlugin implements ClickListener {

	private static final String BTNNEXT1 = "btnnext1";
	private static final String BTNLAST2 = "btnlast2";
	private static final String BTNNEXT2 = "btnnext2";
	private static final String BTNLAST3 = "btnlast3";
	private static final String BTNFINISH = "btnfinish";
	private static final String PARENTENTITY = "parententity";

	@Override
	public void initialize() {
		super.initialize();
		// parententity is registered along with the buttons, so clicks on it reach the same
		// dispatcher.
		this.addClickListeners(BTNNEXT1, BTNLAST2, BTNNEXT2, BTNLAST3, BTNFINISH, PARENTENTITY);
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// Keys are lower-cased before matching, so a key such as BtnNext1 still hits the btnnext1
		// case; unknown keys fall to default and do nothing.
		switch (c.getKey().toLowerCase()) {
		case "btnnext1":
			step1next();
			break;
		case "btnlast2":
			step2last();
			break;
		case "btnnext2":
			step2next();
			break;
		case "btnlast3":
			step3last();
			break;
		case "btnfinish":
			finish();
			break;
		case "parententity":
			openParentEntities();
			break;
		default:
			break;
		}
	}

	/**
	 * A non-blank errorMsg shows a tip and keeps step one on screen; otherwise step two replaces
	 * it.
	 */
	private void step1next() {
		String errorMsg = "";
		if(StringUtils.isNotBlank(errorMsg)) {
			getView().showTipNotification(errorMsg);
			return;
		}
		else {
			this.getView().setVisible(false, new String[] { "step1" });
			this.getView().setVisible(true, new String[] { "step2" });
			// Gives modeltype a value on entering step two, and step2next later reads it back.
			this.getView().getModel().setValue("modeltype", "DynamicFormModel");
		}
	}

	private void step2last() {
		this.getView().setVisible(true, new String[] { "step1" });
		this.getView().setVisible(false, new String[] { "step2" });
	}

	private void step2next() {
		// 布局或打印格式模板显示布局实体，否则显示父实体
		String billType = this.getModel().getValue("billtype").toString();
		String modelType = this.getModel().getValue("modeltype").toString();
		// Example: billtype layout, or billtype other with modeltype PrintModel, shows
		// layoutentity and hides parententity; billtype other with DynamicFormModel shows
		// parententity.
		if ("layout".equals(billType) || ("other".equals(billType) && "PrintModel".equals(modelType))) {
			this.getView().setVisible(false, new String[] { PARENTENTITY });
			this.getView().setVisible(true, new String[] { "layoutentity" });
		} else {
			this.getView().setVisible(true, new String[] { PARENTENTITY });
			this.getView().setVisible(false, new String[] { "layoutentity" });
		}

		this.getView().setVisible(false, new String[] { "step2" });
		this.getView().setVisible(true, new String[] { "step3" });
	}

	/**
	 * Going back only reverses the panel swap; the entity control chosen in step2next stays as it
	 * was.
	 */
	private void step3last() {
		this.getView().setVisible(true, new String[] { "step2" });
		this.getView().setVisible(false, new String[] { "step3" });
	}

	private void finish() {
	}

	private void openParentEntities() {
	}
}
