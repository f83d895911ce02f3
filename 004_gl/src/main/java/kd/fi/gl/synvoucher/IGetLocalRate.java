/*
 * Strategy that reads the local exchange rate put into an entry's grouping key.
 */
package kd.fi.gl.synvoucher;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 获取汇率
 */
interface IGetLocalRate {
	public BigDecimal getValue(DynamicObject entryRow);
}
