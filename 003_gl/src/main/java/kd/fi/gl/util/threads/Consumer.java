/*
 * Pulls Callable tasks from a queue shared with a Producer and hands each one to GLThreadService,
 * throttled so that at most twice the parallelism are in flight. The producer and consumer must
 * share one abort flag, and the constructor checks this by reference. Counters track tasks
 * submitted and finished. The loop ends when the producer has stopped, the queue is empty and
 * every produced task has finished, or on abort, on a force-cancel system property, or on an
 * error. The finish latch has a count of one, so the first countDown, from a finishing task or
 * from the loop's exit, releases anyone waiting.
 */
package kd.fi.gl.util.threads;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.service.GLThreadService;

public class Consumer implements Runnable {
	private static final Log LOG = LogFactory.getLog(Consumer.class);
	private final BlockingQueue<Callable> taskQueue;
	private final String taskIdentifier;
	private final int threadParallelism;
	private final CountDownLatch finishLatch;

	private Producer producer;

	private final AtomicBoolean isAllSubmitted = new AtomicBoolean(false);
	private AtomicInteger submittedTaskCnt = new AtomicInteger(0);
	private final AtomicBoolean isAbort;

	private AtomicInteger consumedTaskCnt = new AtomicInteger(0);
	private AtomicLong totalHandleItemCnt = new AtomicLong(0);

	public AtomicLong getTotalHandleItemCnt() {
		return totalHandleItemCnt;
	}

	public Consumer(BlockingQueue<Callable> sharedQueue, String taskIdentifier, int threadParallelism,
			Producer producer, AtomicBoolean isAbort) {
		this.taskQueue = sharedQueue;
		this.taskIdentifier = taskIdentifier;
		this.threadParallelism = threadParallelism;
		this.producer = producer;
		this.finishLatch = new CountDownLatch(1);
		this.isAbort = isAbort;

		// Compares references, not values, so two separate AtomicBooleans that are both false
		// still fail. Each side relies on seeing the other's abort.
		if (producer.getIsAbort() != this.isAbort) {
			throw new IllegalStateException("tha variable isAbort must be in the same on producer and consumer.");
		}
	}

	@Override
	public void run() {
		String logPrefix = taskIdentifier;
		String keyOfForceCancel = String.format("fi.gl.batchprocess.%s.iscancel", taskIdentifier);
		LOG.info(logPrefix + ", force cancel property key:" + keyOfForceCancel);
		long startConsumeTick = System.currentTimeMillis();
		try {
			while (true && !isAbort.get()) {
				// 控制并发任务数
				if (submittedTaskCnt.get() - consumedTaskCnt.get() >= threadParallelism * 2) {
					// With parallelism 4, once 8 submitted tasks are unfinished, the loop waits a
					// second before it polls again.
					Thread.sleep(1000);
					continue;
				}
				
				// 获取任务
				try {
					// The stop flag is read before polling, so an empty poll after a stop means no
					// task is still to come. If the flag were read after the poll, a task queued
					// just before the stop could be missed.
					boolean hadProducerStop = producer.isAllTaskProduced().get();
					Callable headTask = taskQueue.poll(1, TimeUnit.SECONDS);
					if (null == headTask) {
						if (hadProducerStop) {
							isAllSubmitted.getAndSet(true);
							// Finishes only when the finished count equals the producer's total.
							// Otherwise it sleeps a second and keeps polling while submitted tasks
							// run.
							if (consumedTaskCnt.get() == producer.getProduceTaskCnt().get()) {
								LOG.info(logPrefix + "consumer, all task had been submitted:" + submittedTaskCnt.get());
								return;
							} else {
								Thread.sleep(1000);
							}
						}
						continue;
					}
					
					// 处理该任务；
					boolean isForceCancel = Boolean
							.parseBoolean(AppHelper.getSystemProperty(keyOfForceCancel, "false"));
					// The property is read again for every task, so setting
					// fi.gl.batchprocess.<taskIdentifier>.iscancel to true stops further
					// submissions. Tasks already submitted keep running.
					if (isForceCancel) {
						LOG.error(logPrefix + "consumer, ABORT on force cancel");
						return;
					}
					GLThreadService.submit("fi-gl-batchprocesshelper-producerconsumber-" + this.taskIdentifier
							+ this.hashCode(), () -> {
								long oneTaskTick = System.currentTimeMillis();
								try {
									headTask.call();
								} catch (Exception e) {
									// A failing task raises the shared abort flag. That ends this
									// loop and is visible to the producer, which holds the same
									// object.
									isAbort.getAndSet(true);
									LOG.error(logPrefix + "failed on: " + e.getMessage(), e);
								} finally {
									// Counted in finally, so failed tasks also count toward the
									// total compared with the producer's count.
									int curTaskIndex = consumedTaskCnt.incrementAndGet();
									LOG.info(logPrefix + "consumer, task " + curTaskIndex + " consumed, cost:"
											+ (System.currentTimeMillis() - oneTaskTick));
									// For example, if the producer has stopped after 10 tasks, the
									// task that brings the count to 10 releases the latch,
									// provided no abort happened.
									boolean isFullSuccess = !isAbort.get() && producer.isAllTaskProduced().get()
											&& curTaskIndex == producer.getProduceTaskCnt().get();
									if (isAbort.get() || isFullSuccess) {
										LOG.info(logPrefix + String.format(
												"consumer, all tasks are processed successfully: %s, subitem processed: %s, cost: %s",
												!isAbort.get(), totalHandleItemCnt.get(),
												System.currentTimeMillis() - startConsumeTick));
										finishLatch.countDown();
									}
								}
							});
					submittedTaskCnt.getAndIncrement();
				} catch (Exception e) {
					LOG.error(logPrefix + "consumer,ABNORMAL ABORT, produce task: " + producer.getProduceTaskCnt().get()
							+ ", consumed task: " + consumedTaskCnt.get());
					return;
				}
			}
		} catch (Exception e) {
			LOG.error(logPrefix + "consumer, give up all tasks on " + e.getMessage(), e);
		} finally {
			LOG.info(logPrefix + "consumer_exit, cost:" + (System.currentTimeMillis() - startConsumeTick));
			// Counts down on every exit path, so waiters are released even when the loop ends
			// early. Extra countDown calls on a latch already at zero have no effect.
			finishLatch.countDown();
		}
	}

	public CountDownLatch getFinishLatch() {
		return finishLatch;
	}

	public AtomicInteger getConsumedTaskCnt() {
		return consumedTaskCnt;
	}

	public AtomicBoolean getIsAbort() {
		return isAbort;
	}

	public AtomicBoolean getIsAllSubmitted() {
		return isAllSubmitted;
	}

	public AtomicInteger getSubmittedTaskCnt() {
		return submittedTaskCnt;
	}
}
