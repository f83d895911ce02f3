// Stand-in for the host platform: ExecutorService, written from its callers.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.schedule.api.TaskInfo;

/** The scheduler's task store: task states by id, updated by running tasks. */
public class ExecutorService {
    private static final ExecutorService INSTANCE = new ExecutorService();
    private final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();
    private final TaskDao taskDao = new TaskDao();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ExecutorService getObjectFactory() {
        return this;
    }

    public TaskDao getTaskDao() {
        return taskDao;
    }

    /** The task's state (created when first asked for). */
    public TaskInfo task(String taskId) {
        return tasks.computeIfAbsent(taskId, id -> {
            TaskInfo t = new TaskInfo();
            t.setId(id);
            return t;
        });
    }

    /** Writes task states. */
    public class TaskDao {
        public void updateProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
            TaskInfo t = task(taskId);
            t.setProgress(progress);
            t.setDesc(desc);
            updateCustomData(taskId, customData);
        }

        public void updateCustomData(String taskId, Map<String, Object> customData) {
            task(taskId).setData(customData == null ? null : JSON.toJSONString(customData));
        }
    }
}
