/*
 * Sets the base transfer up for current-account records. It locks with the reciprocal key and
 * supplies one handler chain for transfer and one for reversal.
 */
package kd.fi.gl.accountref.transferbal;

import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.accountref.constant.AccountRefContext;
import kd.fi.gl.accountref.handler.AcccurrentDataHandler;
import kd.fi.gl.accountref.handler.AcccurrentTransHandler;
import kd.fi.gl.accountref.handler.AssgrpCollectHandler;
import kd.fi.gl.accountref.handler.IBalDataHandler;
import kd.fi.gl.accountref.handler.SaveAcccurrentDataHandler;
import kd.fi.gl.accountref.handler.untrans.UntransAcccurrentDataHandler;
import kd.fi.gl.accountref.handler.untrans.UntransAcccurrentSaveHandler;
import kd.fi.gl.accountref.handler.untrans.UntransAcccurrentTransHandler;
import kd.fi.gl.lock.LockKey;

/**
 * 往来账科目版本化余额结转处理
 */
public class AcccurrentBalTransfer extends AbstractAccountRefBalTransfer {
	public AcccurrentBalTransfer(AccountRefContext ctx) {
		super(ctx);
	}

	@Override
	protected LockKey getLockKey() {
		// 往来账数据结转需要使用对账锁
		return LockKey.Reciprocal;
	}

	@Override
	protected List<IBalDataHandler> buildHandlers() {
		// Order matters: data is loaded first, then assist groups are collected, then the data is
		// transformed, and saving runs last on what the earlier handlers put in the context.
		List<IBalDataHandler> handlers = new ArrayList<>(8);
		handlers.add(new AcccurrentDataHandler());
		handlers.add(new AssgrpCollectHandler());
		handlers.add(new AcccurrentTransHandler());
		handlers.add(new SaveAcccurrentDataHandler());
		return handlers;
	}

	@Override
	protected List<IBalDataHandler> buildUnTransHandlers() {
		// The reversal chain collects old and existing new records, queues the new ones for
		// deletion, and then deletes, reopens and clears init state. Each step reads what the step
		// before it left in the context.
		List<IBalDataHandler> handlers = new ArrayList<>(8);
		handlers.add(new UntransAcccurrentDataHandler());
		handlers.add(new UntransAcccurrentTransHandler());
		handlers.add(new UntransAcccurrentSaveHandler());
		return handlers;
	}

}
