/*
 * Strategy that settles the kept row's direction and amounts after another row merges.
 */
package kd.fi.gl.synvoucher;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合并借贷方向
 */
interface IMergeDc {
	public boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow);
}
