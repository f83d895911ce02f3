/*
 * Fills the entryentity grid with the voucher form's keyboard shortcuts and their localized
 * descriptions once data is bound.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

public class VoucherShortCutDescription extends AbstractFormPlugin {
	/**
	 * shortCut and Description are parallel arrays: entry i of each forms row i, so their order
	 * and length must match.
	 */
	private static final String[] shortCut = new String[] {"Ctrl+S","Alt + N","//","..","=","Alt + Up","Alt + Down","Shift + C"};
	private static final String[] Description = new String[] {ResManager.loadKDString("保存当前凭证","VoucherShortCutDescription_0","fi-gl-formplugin",new Object[0]),ResManager.loadKDString("保存当前凭证并新增","VoucherShortCutDescription_1","fi-gl-formplugin",new Object[0]),ResManager.loadKDString("复制第一条分录摘要","VoucherShortCutDescription_2","fi-gl-formplugin",new Object[0]),ResManager.loadKDString("复制上一条分录摘要","VoucherShortCutDescription_3","fi-gl-formplugin",new Object[0]),ResManager.loadKDString("借贷自动平衡","VoucherShortCutDescription_4","fi-gl-formplugin",new Object[0]),ResManager.loadKDString("当前分录上移一行","VoucherShortCutDescription_5","fi-gl-formplugin",new Object[0]),ResManager.loadKDString("当前分录下移一行","VoucherShortCutDescription_6","fi-gl-formplugin",new Object[0]),ResManager.loadKDString("复制当前分录并向下插入一行","VoucherShortCutDescription_7","fi-gl-formplugin",new Object[0])};
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// One row is created per shortcut before values are set by index. Extra Description
		// entries are ignored, and a shorter Description array would throw.
		getModel().batchCreateNewEntryRow("entryentity", shortCut.length);
		
		for (int i = 0; i < shortCut.length; ++i) {
			this.getModel().setValue("shortcut",shortCut[i],i);
			this.getModel().setValue("functionid",Description[i],i);
		}
		
		this.getView().updateView("entryentity");
	}
}
