/*
 * Strategy for the kept row's exchange rate when another row merges into it.
 */
package kd.fi.gl.synvoucher;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合并汇率
 */
interface IMergeLocalRate {
	public boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow);
}
