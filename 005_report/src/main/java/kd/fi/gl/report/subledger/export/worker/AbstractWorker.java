/*
 * Base batch transformer for subledger export workers. Its batch size comes from the current
 * SubLedgerQueryContext, and each worker logs under its concrete class. process records a timer
 * mark per batch and returns a new empty LinkedList, which subclasses extend with their output
 * rows.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.util.LinkedList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.report.export.processor.AbstractBatchTransformer;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;

public abstract class AbstractWorker<T1 extends T2,T2> extends AbstractBatchTransformer<T2, T2> {

    protected final Log logger;

    public AbstractWorker() {
        super(SubLedgerQueryContext.getCurrent().getBatchSize());
        this.logger = LogFactory.getLog(this.getClass());
    }

    protected List<T2> process(List<T2> batchEntries){
        String workerName = this.getClass().getSimpleName();
        int batchSeq = super.getBatchSeq();
        SubLedgerQueryContext.getCurrent().timer.time(String.format("%s on batch seq %s", workerName,batchSeq));
        return new LinkedList<>();
    }
    public abstract boolean isEnable();
}
