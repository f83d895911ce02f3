package kd.fi.gl.formplugin.voucher.valuechange;

import kd.fi.gl.formplugin.voucher.valuechange.events.CreateRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.DeleteRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.InitRowsEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

/**
 * Receives row lifecycle events for voucher entries; onUpdate implementations need CaptureField to
 * be invoked.
 */
public interface IRowValueChangedListener {
	/**
	 * 分录插入事件
	 *
	 * @param args
	 */
	void onCreate(CreateRowEventArgs args);

	/**
	 * 凭证加载事件
	 *
	 * @param args 凭证行
	 */
	void onInit(InitRowsEventArgs args);

	/**
	 * 修改事件
	 *
	 * @param args
	 */
	void onUpdate(UpdateRowEventArgs args);

	/**
	 * 删除事件
	 *
	 * @param args
	 */
	void onDelete(DeleteRowEventArgs args);
}
