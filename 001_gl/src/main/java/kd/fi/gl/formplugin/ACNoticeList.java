/*
 * Account-check notice list plugin that swaps in the account-check data provider before the list
 * data provider is built, and gives the parent the form ids of the check form and the relation log
 * entity.
 */
package kd.fi.gl.formplugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public class ACNoticeList extends AbstractNoticeList {
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new ACListDataProvider());
	}

	/**
	 * 对账通知单检查界面
	 */
	@Override
	protected String getNoticeCheckFormId() {
		return "gl_acnotice_check";
	}
	
	/**
	 * 通知单日志实体FormId
	 */
	@Override
	protected String getCheckLogEntity() {
		return "gl_acnotice_relation";
	}
}
