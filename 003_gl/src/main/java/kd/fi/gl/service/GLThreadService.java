/*
 * Runs general-ledger work on five named thread pools, each built on first class load by
 * genThreadPoolExecutor and recorded by name in ThreadPoolExecutorHolder. Each public entry point
 * wraps the caller's task in RunnableEnhance or CallableEnhance and hands it to its pool with the
 * submitting thread's request context. Each wrapper carries the submitter's trace id into the
 * worker, logs the start, logs and rethrows failures, and logs runs that take longer than two
 * seconds. A static block registers configuration listeners that resize each pool's core size at
 * runtime, and monitor() logs a table of current statistics for every registered pool.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.DataSetHelper;

public class GLThreadService {
	private static final Log LOG = LogFactory.getLog(GLThreadService.class);

	/**
	 * 线程池缓存
	 */
	private static final Map<String, ThreadPoolExecutor> ThreadPoolExecutorHolder = new ConcurrentHashMap<>(16);

	/**
	 * 余额计算
	 */
	private static ThreadPool BALANCE_CALCULATED =
		GLThreadPool.createCachedExecutorService("fi.gl.calculate_balance", 6, 12);

	/**
	 * 科目计算
	 */
	private static ThreadPool ACCT_CALCULATED =
		GLThreadPool.createCachedExecutorService("fi.gl.calculate_acct", 5, 8);

	/**
	 * 通用异步任务
	 */
	private static ThreadPool COMMON_ASYNC_TASK =
		GLThreadPool.createCachedExecutorService("fi.gl.common_async", 6, 10);

	/**
	 * 页面异步加载
	 */
	private static ThreadPool PAGE_ASYNC_TASK =
		GLThreadPool.createCachedExecutorService("fi.gl.page_async", 4, 6);

	/**
	 * 并行计算线程池
	 */
	private static ThreadPool PARELLEL_COMPUTE =
		GLThreadPool.createCachedExecutorService("fi.gl.paralleling_compute", 8, 10);

	/**
	 * Strict threshold: a task taking 2500 ms is logged, but one taking exactly 2000 ms is not.
	 */
	private static final long PERFORMANCE_THRESHOLD = 2000;// ms

	/**
	 * Fire-and-forget: the caller gets no handle, so failures show only in the log and in the
	 * worker thread.
	 */
	public static void ayncCallBalance(String taskName, Runnable runnable) {
		BALANCE_CALCULATED.execute(new RunnableEnhance(taskName, runnable), RequestContext.getOrCreate());
	}

	/**
	 * Every task gets the fixed name "acct" in the logs, whatever the caller submits.
	 */
	public static <T> Future<T> computeAcct(Callable<T> task) {
		return ACCT_CALCULATED.submit(new CallableEnhance<>("acct", task), RequestContext.getOrCreate());
	}

	public static void ayncCommonTask(String taskName, Runnable runnable) {
		COMMON_ASYNC_TASK.execute(new RunnableEnhance(taskName, runnable), RequestContext.getOrCreate());
	}

	public static void ayncPageLoadingTask(String taskName, Runnable runnable) {
		PAGE_ASYNC_TASK.execute(new RunnableEnhance(taskName, runnable), RequestContext.getOrCreate());
	}

	/**
	 * Shares the same pool as submit(String, Runnable); this variant returns a Future for the
	 * result.
	 */
	public static <T> Future<T> submitAndGetResult(String taskName, Callable<T> task) {
		return PARELLEL_COMPUTE.submit(new CallableEnhance<>(taskName, task), RequestContext.getOrCreate());
	}

	public static void submit(String taskName, Runnable task) {
		PARELLEL_COMPUTE.execute(new RunnableEnhance(taskName, task), RequestContext.getOrCreate());
	}

	static {
		// Static initializers run in textual order, so this block runs after the five pool fields
		// have filled the holder. Moving it above them would register no listeners. The
		// configuration key is the pool name plus ".pool_maxthread".
		ThreadPoolExecutorHolder.entrySet()
			.forEach(p -> ConfigurationUtil.observeChange(p.getKey() + ".pool_maxthread", new ConfigurationChangeListener() {
				/**
				 * 配置变更后调用
				 */
				@Override
				public void onChange(Object key, Object newValue) {
					LOG.info("update thread pool thread size to {}", newValue);
					Integer newMaxThread;
					try {
						// Surrounding spaces are trimmed, so " 12 " gives 12. Text that does not
						// parse, such as "abc", becomes null and is ignored.
						newMaxThread = Integer.valueOf(newValue.toString().trim());
					} catch (NumberFormatException e) {
						newMaxThread = null;
					}
					if (newMaxThread != null && newMaxThread > 0) {
						LOG.info("updated thread pool thread size to {}", newMaxThread);
						// Only the core size changes; zero, negative and unparsable values leave
						// the pool as it was.
						p.getValue().setCorePoolSize(newMaxThread);
					}
				}
			}));
	}

	/**
	 * 线程池创建工具类
	 */
	private static class GLThreadPool {
		private static ThreadPool createCachedExecutorService(String poolName, int coreThread, int maxThread) {
			// The raw executor is wrapped by ThreadLifeCycleManager first and then by
			// ThreadPoolImpl. The raw executor itself is what the holder keeps for resizing and
			// monitoring.
			return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(genThreadPoolExecutor(poolName, coreThread, maxThread)));
		}

		private static ThreadPoolExecutor genThreadPoolExecutor(String poolName, int coreThread, int maxThread) {
			// The queue has no capacity bound, so once the core threads are busy, new tasks wait
			// in the queue. The number of running threads is therefore governed by the core size,
			// which is why the listener adjusts the core size.
			ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThread,
					maxThread,
					10L,
					TimeUnit.SECONDS,
					new LinkedBlockingQueue<>(),
					new ThreadFactory() {
						private AtomicInteger atomicInteger = new AtomicInteger(0);

						@Override
						public Thread newThread(Runnable r) {
							// Threads are named pool-1, pool-2 and so on. The counter belongs to
							// this factory alone and keeps rising as idle threads are replaced.
							return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
						}
					});
			// Core threads also exit after 10 idle seconds, so an unused pool holds no threads.
			executor.allowCoreThreadTimeOut(true);
			// Keyed by pool name; a second pool with the same name would replace the earlier
			// entry.
			ThreadPoolExecutorHolder.put(poolName, executor);
			return executor;
		}
	}

	/**
	 * task增强类
	 */
	private static class RunnableEnhance implements Runnable {
		private final String parentTraceId;
		private final String taskName;
		private final Runnable runnable;

		public RunnableEnhance(String taskName, Runnable runnable) {
			this.taskName = taskName;
			// Read in the constructor, which runs on the submitting thread, so the id captured is
			// the caller's and not the worker's.
			this.parentTraceId = TraceIdUtil.getCurrentTraceIdString();
			this.runnable = runnable;
		}

		@Override
		public void run() {
			// When the submitter had no trace id, the worker keeps whatever id its thread already
			// has.
			if (StringUtils.isNotEmpty(parentTraceId)) {
				TraceIdUtil.setCurrentTraceId(parentTraceId);
			}
			LOG.info("start GL_thread_bind, thread name:{}, name: {}, traceid: {}",
				Thread.currentThread().getName(),
				taskName,
				RequestContext.getOrCreate().getTraceId());
			long tick = System.currentTimeMillis();
			try {
				runnable.run();
			} catch (Exception e) {
				LOG.error(String.format("thread name: %s, task: %s, execution error: %s",
					Thread.currentThread().getName(),
					taskName,
					e.getMessage()), e);
				// run() can only throw unchecked exceptions, so the rethrow passes the same
				// exception on after logging it.
				throw e;
			} finally {
				// Sits in finally, so slow tasks are logged whether they succeed or fail.
				if ((System.currentTimeMillis() - tick) > PERFORMANCE_THRESHOLD) {
					LOG.info("performance monitor GL_thread_bind, thread name:{}, name: {}, traceid: {}, cost time: {}",
						Thread.currentThread().getName(),
						taskName,
						RequestContext.getOrCreate().getTraceId(),
						System.currentTimeMillis() - tick);
				}
			}
		}
	}

	/**
	 * task增强类
	 */
	private static class CallableEnhance<V> implements Callable<V> {
		private final String parentTraceId;
		private final String taskName;
		private final Callable<V> callable;

		public CallableEnhance(String taskName, Callable<V> callable) {
			this.taskName = taskName;
			this.parentTraceId = TraceIdUtil.getCurrentTraceIdString();
			this.callable = callable;
		}

		@Override
		public V call() throws Exception {
			if (StringUtils.isNotEmpty(parentTraceId)) {
				TraceIdUtil.setCurrentTraceId(parentTraceId);
				// Unlike the Runnable wrapper, this one also sets the trace id on the worker's
				// request context, so the log line below prints the parent id.
				RequestContext.get().setTraceId(parentTraceId);
			}
			LOG.info("start GL_thread_bind, thread name:{}, name: {}, traceid: {}, OperationContext: {}",
				Thread.currentThread().getName(),
				taskName,
				RequestContext.getOrCreate().getTraceId(),
				OperationContext.get());
			long tick = System.currentTimeMillis();
			try {
				return callable.call();
			} catch (Exception e) {
				LOG.error(String.format("thread name: %s, task: %s, execution error: %s",
					Thread.currentThread().getName(),
					taskName,
					e.getMessage()), e);
				// Rethrown after logging, so the caller's Future completes exceptionally with this
				// same exception.
				throw e;
			} finally {
				if ((System.currentTimeMillis() - tick) > PERFORMANCE_THRESHOLD) {
					LOG.info("performance monitor GL_thread_bind, thread name:{}, name: {}, traceid: {}, cost time: {}",
						Thread.currentThread().getName(),
						taskName,
						RequestContext.getOrCreate().getTraceId(),
						System.currentTimeMillis() - tick);
				}
			}
		}
	}

	/**
	 * Builds one row per pool registered in the holder, with the nine columns in the order of the
	 * field list, and logs the printed table at warn level.
	 */
	public static void monitor() {
		List<String> fields = new ArrayList<>(8);
		fields.add("PoolName");
		fields.add("CorePoolSize");
		fields.add("MaximumPoolSize");
		fields.add("PoolSize");
		fields.add("LargestPoolSize");
		fields.add("ActiveCount");
		fields.add("CompletedTaskCount");
		fields.add("TaskCount");
		fields.add("Queue_size");
		List<DataType> dataTypes = new ArrayList<>(8);
		// One type per field name keeps the column-type list as long as the field list.
		for (int i = 0; i < fields.size(); i++) {
			dataTypes.add(DataType.StringType);
		}
		List<List<Object>> values = new ArrayList<>(8);
		ThreadPoolExecutorHolder.entrySet().forEach(kv -> {
			List<Object> row = new ArrayList<>(8);
			final String poolName = kv.getKey();
			ThreadPoolExecutor executor = kv.getValue();
			row.add(poolName);
			row.add(executor.getCorePoolSize());
			row.add(executor.getMaximumPoolSize());
			row.add(executor.getPoolSize());
			row.add(executor.getLargestPoolSize());
			row.add(executor.getActiveCount());
			row.add(executor.getCompletedTaskCount());
			row.add(executor.getTaskCount());
			// Counts only tasks still waiting in the queue, not tasks already running.
			row.add(executor.getQueue().size());
			values.add(row);
		});
		DataSet infoDS = DataSetHelper.createDatSet(GLThreadService.class, fields, dataTypes, values);
		// At most 1000 rows are printed, far more than the five pools created here.
		LOG.warn("gl_thread_monitor:\n" + String.join("\n",
			DataSetHelper.printDataSet(infoDS, 1000, null)));
	}
}
