/*
 * Strategy that decides the kept row's description when another row merges into it.
 */
package kd.fi.gl.synvoucher;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合并分录摘要
 */
interface IMergeExplanation {
	public boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow);
}
