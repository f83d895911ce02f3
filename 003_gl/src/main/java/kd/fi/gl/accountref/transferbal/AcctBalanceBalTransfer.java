/*
 * Sets the base transfer up for account balances. It locks with the balance-calculation key and
 * supplies one handler chain for transfer and one for reversal.
 */
package kd.fi.gl.accountref.transferbal;

import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.accountref.constant.AccountRefContext;
import kd.fi.gl.accountref.handler.AssgrpCollectHandler;
import kd.fi.gl.accountref.handler.BalDataTransHandler;
import kd.fi.gl.accountref.handler.BalanceDataHandler;
import kd.fi.gl.accountref.handler.IBalDataHandler;
import kd.fi.gl.accountref.handler.SaveBalDataHandler;
import kd.fi.gl.accountref.handler.UpdateNoRefFutureBalHandler;
import kd.fi.gl.accountref.handler.untrans.UnTransBalanceDataHandler;
import kd.fi.gl.accountref.handler.untrans.UnTransSaveBalDataHandler;
import kd.fi.gl.accountref.handler.untrans.UnTransUpdateFutrueBalHandler;
import kd.fi.gl.lock.LockKey;

/**
 * 科目余额科目版本化余额结转处理
 */
public class AcctBalanceBalTransfer extends AbstractAccountRefBalTransfer {
	public AcctBalanceBalTransfer(AccountRefContext ctx) {
		super(ctx);
	}

	@Override
	protected LockKey getLockKey() {
		// 科目余额结转需要使用余额计算锁
		return LockKey.BalanceCal;
	}

	@Override
	protected List<IBalDataHandler> buildHandlers() {
		// Load, collect assist groups, transform, update future balances and save run in this
		// order. Each handler works on the context state left by the ones before it.
		List<IBalDataHandler> handlers = new ArrayList<>(8);
		handlers.add(new BalanceDataHandler());
		handlers.add(new AssgrpCollectHandler());
		handlers.add(new BalDataTransHandler());
		handlers.add(new UpdateNoRefFutureBalHandler());
		handlers.add(new SaveBalDataHandler());
		return handlers;
	}

	@Override
	protected List<IBalDataHandler> buildUnTransHandlers() {
		// The reversal chain has no assist-group step. It loads data, updates future balances and
		// then saves, in that order.
		List<IBalDataHandler> unTranshandlers = new ArrayList<>(8);
		unTranshandlers.add(new UnTransBalanceDataHandler());
		unTranshandlers.add(new UnTransUpdateFutrueBalHandler());
		unTranshandlers.add(new UnTransSaveBalDataHandler());
		return unTranshandlers;
	}
}
