/*
 * Wraps the inherited SingleReciprocalEngine logic as a Callable, so one RcpTask can run on a
 * thread pool in simulate mode. It returns the records stored under "-1" in the context once run
 * finishes.
 */
package kd.fi.gl.reciprocal.simulate;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.reciprocal.RcpTask;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.SingleReciprocalEngine;
import kd.fi.gl.util.GLUtil;

/**
 * reciprocal调用engine.
 *
 */
public class SingleReciprocalSimulateEngine extends SingleReciprocalEngine implements Callable<List<ReciprocalRecord>> {
    private static Log LOG = LogFactory.getLog(SingleReciprocalSimulateEngine.class);
    private String mainTraceId;

    public SingleReciprocalSimulateEngine(ReciprocalScheme scheme, RcpTask task) {
        // 需配置是否是核销币试算 isSimulate = true
        super(scheme, task, true);
    }

    @Override
    public List<ReciprocalRecord> call() throws Exception {
        long tick = System.currentTimeMillis();
        try {
            run();
            LOG.info("SingleReciprocalSimulateEngine cost: {}", (System.currentTimeMillis() - tick));
        } catch (Exception e) {
            LOG.error("SingleReciprocalSimulateEngine fail run on:" + e.getMessage(), e);
            throw new KDBizException(GLUtil.printError(e));
        }
        // context comes from the superclass and is read only after run() has completed without
        // error.
        return context.getRecords("-1");
    }

}
