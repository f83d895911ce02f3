/*
 * Base for the side that creates tasks: subclasses run on their own thread and place Callable
 * tasks on the queue shared with a Consumer. The consumer reads isAllTaskProduced and
 * produceTaskCnt to decide when it is done. A subclass therefore has to count each queued task and
 * set the flag only after the last one is queued.
 */
package kd.fi.gl.util.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Producer implements Runnable {
	protected final BlockingQueue<Callable> taskQueue;
	protected final String taskIdentifier;

	protected final AtomicBoolean isAllTaskProduced = new AtomicBoolean(false);
	protected final AtomicInteger produceTaskCnt = new AtomicInteger(0);
	protected Consumer consumer;
	/**
	 * Must be the very object passed to the Consumer, whose constructor rejects any other.
	 */
	protected final AtomicBoolean isAbort;
	protected long startTick;
	protected List<String> errorList = new ArrayList<>(8);
	
	public Producer(BlockingQueue<Callable> sharedQueue, String taskIdentifier, AtomicBoolean isAbort) {
		this.taskQueue = sharedQueue;
		this.taskIdentifier = taskIdentifier;
		this.isAbort = isAbort;
	}

	public Consumer getConsumer() {
		return consumer;
	}

	public void setConsumer(Consumer consumer) {
		this.consumer = consumer;
	}

	public AtomicBoolean isAllTaskProduced() {
		return isAllTaskProduced;
	}

	public AtomicInteger getProduceTaskCnt() {
		return produceTaskCnt;
	}

	public AtomicBoolean getIsAbort() {
		return isAbort;
	}

	public long getStartTick() {
		return startTick;
	}

	public BlockingQueue<Callable> getTaskQueue() {
		return taskQueue;
	}

	public String getTaskIdentifier() {
		return taskIdentifier;
	}
	public  List<String> getErrorList() {
		return errorList;
	}
}
