/*
 * Runs a subclass-supplied chain of handlers over groups of old account ids while holding a lock
 * taken by org and the subclass lock key. transBal processes the groups one by one on the calling
 * thread. unTransBal submits one task per group to GLThreadService and waits on a latch until all
 * tasks finish. Each group gets its own SingleAccountRefContext with that group's old ids.
 * Handlers run in list order and stop as soon as the context reports closed.
 */
package kd.fi.gl.accountref.transferbal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.accountref.constant.AccountRefContext;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.IBalDataHandler;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.service.GLThreadService;

public abstract class AbstractAccountRefBalTransfer implements IAccountRefBalTransfer {
	private AccountRefContext context;
	protected static final int INIT_CAPACITY = 1024;

	/**
	 * A group is closed once it reaches 20 or more ids. It can exceed 20, because each new
	 * account's whole old-id set is added at once.
	 */
	private static final int SPLIT_QUERY_COUNT = 20;
	private static final Log logger = LogFactory.getLog(BalanceTransferUtils.class);

	public AbstractAccountRefBalTransfer(AccountRefContext ctx) {
		this.context = ctx;
	}

	protected abstract LockKey getLockKey();

	protected abstract List<IBalDataHandler> buildHandlers();

	protected abstract List<IBalDataHandler> buildUnTransHandlers();

	@Override
	public void transBal() {
		Lock.tryLock(context.getOrgId(), context.getOrgId(), getLockKey(), () -> {
			// 1.分割科目ID，目的是为了防止单次修改科目数量过多的情况发生
			List<Set<Long>> splitAccountIds = splitAccountFilter(context.getAcctTblRef());

			// 2.串行执行结转处理器
			List<IBalDataHandler> handlers = buildHandlers();
			for (Set<Long> splitAccountIdSet : splitAccountIds) {
				try {
					SingleAccountRefContext singleCtx = new SingleAccountRefContext(context);
					singleCtx.setOldAccountIds(splitAccountIdSet);
					// 依次执行每一个处理器
					for (IBalDataHandler handler : handlers) {
						// 上下文已关闭时，跳过后续处理
						if (singleCtx.isClosed()) {
							break;
						}
						// 执行结转逻辑
						handler.handle(singleCtx);
					}
				} catch (Exception e) {
					logError(e);
					// Rethrowing ends the loop, so later groups are not processed.
					throw e;
				}
			}
		});
	}

	@Override
	public void unTransBal() {
		Lock.tryLock(context.getOrgId(), context.getOrgId(), getLockKey(), () -> {
			// 1.分割科目ID，目的是为了防止单次修改科目数量过多的情况发生
			List<Set<Long>> splitAccountIds = splitAccountFilter(context.getAcctTblRef());
			// The latch counts one per group. Each task counts down in finally, so await returns
			// even when a handler throws.
			CountDownLatch countDownLatch = new CountDownLatch(splitAccountIds.size());

			// 2.并行执行反结转处理器
			List<IBalDataHandler> handlers = buildUnTransHandlers();
			for (Set<Long> splitAccountIdSet : splitAccountIds) {
				GLThreadService.submit(AbstractAccountRefBalTransfer.class.getName(), () -> {
					try {
						SingleAccountRefContext singleCtx = new SingleAccountRefContext(context);
						singleCtx.setOldAccountIds(splitAccountIdSet);

						// 依次执行每一个处理器
						for (IBalDataHandler handler : handlers) {
							// 上下文已关闭时，跳过后续处理
							if (singleCtx.isClosed()) {
								break;
							}
							handler.handle(singleCtx);
						}
					}  catch (Exception e) {
						logError(e);
						throw e;
					} finally {
						countDownLatch.countDown();
					}
				});
			}
			try {
				// The lock callback returns only after every task has counted down. An interrupt
				// is logged and the method carries on.
				countDownLatch.await();
			} catch (InterruptedException e) {
				logError(e);
			}
		});
	}

	protected void logError(Exception e) {
		logger.error("科目版本化余额结转日志：" + e);
	}

	/**
	 * Example: new accounts mapping to old-id sets of sizes 15, 10 and 3 give a first group of 25
	 * ids and a second group of 3, added after the loop. An old id listed under two new accounts
	 * is kept once per group. An empty mapping yields an empty list.
	 */
	private List<Set<Long>> splitAccountFilter(AccountTableRef acctTblRef) {
		Set<Long> newAccountIds = acctTblRef.getNewAccountIdSet();
		List<Set<Long>> splitAccountIds = new ArrayList<>(INIT_CAPACITY);
		Set<Long> tmpAcctIds = new HashSet<>(INIT_CAPACITY);
		for (Long newId : newAccountIds) { 
			Set<Long> oldAccountIds = acctTblRef.getOldAccountIds(newId);
			tmpAcctIds.addAll(oldAccountIds);
			if (tmpAcctIds.size() >= SPLIT_QUERY_COUNT) {
				splitAccountIds.add(tmpAcctIds);
				tmpAcctIds = new HashSet<>(INIT_CAPACITY);
			}
		}
		if (tmpAcctIds.size() > 0) {
			splitAccountIds.add(tmpAcctIds);
		}
		return splitAccountIds;
	}
}
