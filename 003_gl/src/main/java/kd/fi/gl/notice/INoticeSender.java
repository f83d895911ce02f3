/*
 * Contract for senders that process notices for a list of voucher ids.
 */
package kd.fi.gl.notice;

import java.util.List;

/**
 * <p>通知单发送器接口</p>
 */
public interface INoticeSender {
	
	public int send(List<Long> voucherIds);

}
