/*
 * Process-wide singleton that submits FdaKpiWorkTask instances to GLThreadService under the name
 * "GlFdaWorkTaskManager" and returns the resulting Future.
 */
package kd.fi.gl.kpi.thread;

import java.util.concurrent.Future;

import kd.fi.gl.service.GLThreadService;

public class FdaWorkTaskManager {

    private static final FdaWorkTaskManager instance = new FdaWorkTaskManager();

    protected FdaWorkTaskManager() {
    }

    public static FdaWorkTaskManager getInstance() {
        return instance;
    }



    public <T> Future<T> submit(FdaKpiWorkTask workTask) {
        return GLThreadService.submitAndGetResult("GlFdaWorkTaskManager", workTask);
    }
}
