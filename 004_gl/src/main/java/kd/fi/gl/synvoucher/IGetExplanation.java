/*
 * Strategy that reads the description an entry row puts into its grouping key.
 */
package kd.fi.gl.synvoucher;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 获取分录摘要
 */
interface IGetExplanation {
	public String getValue(DynamicObject entryRow);
}
