/*
 * A transfer whose handler chains are both empty. transBal and unTransBal still take the
 * balance-calculation lock and split accounts into groups, but no handler runs for any group.
 */
package kd.fi.gl.accountref.transferbal;

import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.accountref.constant.AccountRefContext;
import kd.fi.gl.accountref.handler.IBalDataHandler;
import kd.fi.gl.lock.LockKey;

public class DefaultBalTransfer extends AbstractAccountRefBalTransfer{

	public DefaultBalTransfer(AccountRefContext ctx) {
		super(ctx);
	}

	@Override
	protected LockKey getLockKey() {
		return LockKey.BalanceCal;
	}

	@Override
	protected List<IBalDataHandler> buildHandlers() {
		return new ArrayList<IBalDataHandler>(8);
	}

	@Override
	protected List<IBalDataHandler> buildUnTransHandlers() {
		return new ArrayList<IBalDataHandler>(8);
	}

}
