/*
 * Strategy that recomputes the kept row's unit price once another row has merged into it.
 */
package kd.fi.gl.synvoucher;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合并单价
 */
interface IMergePrice {
	public boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow);
}
