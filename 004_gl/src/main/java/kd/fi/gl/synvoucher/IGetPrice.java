/*
 * Strategy that supplies the unit price put into an entry's grouping key.
 */
package kd.fi.gl.synvoucher;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 获取单价
 */
interface IGetPrice {
	public BigDecimal getValue(DynamicObject entryRow);
}
