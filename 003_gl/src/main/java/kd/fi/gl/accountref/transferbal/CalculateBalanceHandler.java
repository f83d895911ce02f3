/*
 * Recalculates balances for each future period id in the context, under the context's org and book
 * type, making one calculator call per period. Nothing runs when the set is empty.
 */
package kd.fi.gl.accountref.transferbal;

import java.util.Set;

import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.AbstractBalDataHandler;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;

/**
 * 未来期间余额重算处理器
 */
public class CalculateBalanceHandler extends AbstractBalDataHandler {

	@Override
	public void handle(SingleAccountRefContext context) {
		Set<Long> futurePeriods = context.getFuturePeriodIds();

		// 生成并执行余额计算逻辑
		ICalculator cct = CalculatorFactory.createBalanceCalculator();
		for (Long periodid : futurePeriods) {
			cct.reCalculate(context.getOrgId(), context.getBookTypeId(), periodid);
		}
	}
}
