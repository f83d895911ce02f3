/*
 * Wraps a Runnable so that it runs under the RequestContext of the thread that built the Task, not
 * the context of the thread that executes it.
 */
package kd.fi.gl.common;

import kd.bos.context.RequestContext;

/**
 * 将创建任务线程的RequestContext信息传递给执行任务的线程
 */
public class Task implements Runnable{
    private Runnable runnable = null;
    /**
     * Captured when the Task is constructed, in the thread that creates it.
     */
    private RequestContext rc = RequestContext.get();
    public Task(Runnable runnable){
        this.runnable = runnable;
    }
    @Override
    public void run(){
        // Installs a copy of the captured context before the wrapped work starts.
        RequestContext.copyAndSet(this.rc);
        try{
            runnable.run();
        }catch(Exception e){
            throw e;
        }
    }
}
