/*
 * Base for notice senders, in which send delegates to excuteSend and subclasses read their save
 * batch size from a system property.
 */
package kd.fi.gl.notice;

import java.util.List;

import kd.fi.bd.service.balance.AppHelper;

/**
 * <p>通知单发送器抽象类，封装公共方法</p>
 */
public abstract class AbstractNoticeSender implements INoticeSender{
	
	public int getBatchSaveSize() {
		// Defaults to 1000, and a non-numeric value makes parseInt throw NumberFormatException.
		return Integer.parseInt(AppHelper.getSystemProperty("kd.fi.gl.notice.batchsize", "1000"));
	}
	
	@Override
	public int send(List<Long> voucherIds) {
		try {
			return this.excuteSend(voucherIds);
		} catch (Exception e) {
			throw e;
		}
	}
	
	public abstract int excuteSend(List<Long> voucherIds);

}
