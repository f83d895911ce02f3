/*
 * Base stage of a batch pipeline. Each stage buffers incoming items until it holds at least its
 * batch size, transforms them with process, and passes the output downstream in chunks sized to
 * the next stage's batch size. All stages share one BatchProcessorChain, which carries the abort
 * flag and the export option whose total limit caps how many items a stage accepts. work is called
 * repeatedly as data arrives and keeps leftovers buffered. fireFinished must be called at the end
 * to flush those leftovers and then finish the next stage, so finishing walks the whole chain.
 */
package kd.fi.gl.report.export.processor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;

public abstract class AbstractBatchTransformer<T1, T2> implements IBatchTransformer<T1, T2> {

    private static final Log LOG = LogFactory.getLog(AbstractBatchTransformer.class);

    /**
     * Items received but not yet processed; they stay here until their count reaches batchSize or
     * fireFinished runs.
     */
    private List<T1> batchInData;
    /**
     * Processed output waiting for the next stage; between work calls its final chunk is held back
     * here.
     */
    private List<T2> nextBatchInData;
    private final int batchSize;
    //next processor.
    private IBatchTransformer<?, ?> nextProcessor;
    //chain.
    private BatchProcessorChain<?, ?> processorChain;
    //batch index.
    private int batchSeq;
    //item count.
    private int totalItemCnt;
    //last item of the previous batch.
    private T1 lastItemOfPreBatch;

    /**
     * Set by the feeder or the previous stage before the final batch, and by fireFinished before
     * its own last process call, so process can tell when it is handling the last batch.
     */
    private boolean lastBatchFlag;

    private IDatasetRowTypeConverter<T1> datasetRowTypeConverter;

    public AbstractBatchTransformer(int batchSize) {
        this.batchSize = batchSize;
        this.batchInData = new LinkedList<>();
        this.nextBatchInData = new LinkedList<>();
    }

    /**
     * Only the counters and the flag are reset; items already held in batchInData and
     * nextBatchInData stay in place.
     */
    @Override
    public void reset(){
        this.batchSeq = 0;
        this.totalItemCnt = 0;
        this.lastItemOfPreBatch = null;
        this.lastBatchFlag = false;
    }

    @Override
    public int getBatchSize() {
        return this.batchSize;
    }

    @Override
    public int getCurBatchSize() {
        return batchInData.size();
    }

    @Override
    public void setLastBatchFlag(boolean lastBatchFlag) {
        this.lastBatchFlag = lastBatchFlag;
    }

    @Override
    public void work(List<T1> dataEntry) {
        IBatchTransformer<T2, ?> nextProcessor = (IBatchTransformer<T2, ?>)getNextProcessor();

        // Once any stage aborts the shared chain, every later call takes the else branch and drops
        // its buffers.
        if (!getOwnedChain().isAbort()) {
            if (CollectionUtils.isNotEmpty(dataEntry)) {
                batchInData.addAll(dataEntry);
                // Smaller inputs only accumulate: with batch size 100, calls of 60 and then 50
                // items process nothing the first time and all 110 together the second time.
                if (batchInData.size() >= getBatchSize()) {
                    totalItemCnt += batchInData.size();
                    // This is set before process runs, so getLastItemOfPreBatch already returns
                    // the last item of the batch being processed.
                    lastItemOfPreBatch = batchInData.get(batchInData.size() - 1);

                    // The count includes the current batch before the check, so the batch that
                    // crosses the total limit is cleared without being processed and the chain
                    // aborts.
                    if (this.totalItemCnt > this.getOwnedChain().getExportOption().getTotalLimit()) {
                        this.getOwnedChain().abort();
                    } else {
                        this.batchSeq++;
                        List<T2> tmpBatchInData = new ArrayList<>(process(batchInData));
                        if (CollectionUtils.isNotEmpty(tmpBatchInData)) {
                            nextBatchInData.addAll(tmpBatchInData);
                        }
                    }
                    batchInData.clear();
                }
            }

            if (Objects.nonNull(nextProcessor)) {
                int nextBatchSize = nextProcessor.getBatchSize();
                if (CollectionUtils.isNotEmpty(nextBatchInData)) {
                    // Splits pending output into chunks of the next stage's batch size and sends
                    // all but the last. 25 items with next size 10 send 10 and 10 and keep 5. 20
                    // items send 10 and keep the full second 10 for a later call.
                    int loopTimes = nextBatchInData.size() / nextBatchSize;
                    int remainder = nextBatchInData.size() % nextBatchSize;
                    if (remainder != 0) {
                        loopTimes++;
                    }
                    for(int i = 0 ; i < loopTimes; i++) {
                        List<T2> tmpList = nextBatchInData.stream().skip(i * nextBatchSize).limit(nextBatchSize).collect(Collectors.toList());
                        if(i == loopTimes - 1) {
                            // keep the last (possibly partial) chunk for the next round
                            nextBatchInData = tmpList;
                        } else {
                            nextProcessor.work(tmpList);
                        }
                    }
                }
            }

        } else {
            if (DebugTrace.enable()) {
                LOG.info("batch_processor {} is aborted. Give up {} items on batch index: {}.", getClass().getName(),
                        getCurBatchSize(), batchSeq);
            }
            batchInData.clear();
            nextBatchInData.clear();
            // The empty list lets the next stage see the abort and clear its own buffers, so the
            // abort cascades to the end of the chain.
            if (Objects.nonNull(nextProcessor)) {
                nextProcessor.work(Collections.EMPTY_LIST);
            }
        }
    }

    @Override
    public void fireFinished() throws Exception {
        // Flushes the items still below a full batch, using the same total-limit check as work;
        // the last-batch flag is set before process so the final transform can see it.
        if(CollectionUtils.isNotEmpty(batchInData)) {
            totalItemCnt += batchInData.size();

            if (this.totalItemCnt > this.getOwnedChain().getExportOption().getTotalLimit()) {
                this.getOwnedChain().abort();
            } else {
                this.batchSeq++;
                setLastBatchFlag(true);
                List<T2> tmpBatchInData = new ArrayList<>(process(batchInData));
                if (CollectionUtils.isNotEmpty(tmpBatchInData)){
                    nextBatchInData.addAll(tmpBatchInData);
                }
            }
            batchInData.clear();
        }
        IBatchTransformer<T2, ?> nextProcessor = (IBatchTransformer<T2, ?>)getNextProcessor();
        if (Objects.nonNull(nextProcessor)) {
            int nextBatchSize = nextProcessor.getBatchSize();

            if (CollectionUtils.isNotEmpty(nextBatchInData)) {
                int loopTimes = nextBatchInData.size() / nextBatchSize;
                int remainder = nextBatchInData.size() % nextBatchSize;
                if (remainder != 0) {
                    loopTimes++;
                }
                // Unlike work, every chunk is sent here, and the next stage is told the last chunk
                // is final before it receives it.
                for(int i = 0 ; i < loopTimes; i++) {
                    List<T2> tmpList = nextBatchInData.stream().skip(i * nextBatchSize).limit(nextBatchSize).collect(Collectors.toList());
                    if(i == loopTimes - 1) {
                        nextProcessor.setLastBatchFlag(true);
                    }
                    nextProcessor.work(tmpList);
                }
                nextBatchInData.clear();
            }
            // The hook runs after all output has been handed over but before the next stage
            // finishes.
            beforeNextProcessorFireFinished();
            nextProcessor.fireFinished();
        }
    }

    protected void beforeNextProcessorFireFinished() {
    }

    /**
     * Transforms one buffered batch; the result is copied into a new list, and an empty result
     * adds nothing downstream.
     */
    protected abstract List<T2> process(List<T1> dataEntry);

    @Override
    public void setOwnedChain(BatchProcessorChain<?, ?> processorChain) {
        this.processorChain = processorChain;
    }

    @Override
    public BatchProcessorChain<?, ?> getOwnedChain() {
        return processorChain;
    }

    @Override
    public IBatchTransformer<?, ?> getNextProcessor() {
        return nextProcessor;
    }

    @Override
    public void setNextProcessor(IBatchTransformer<?, ?> processor) {
        this.nextProcessor = processor;
    }

    public int getBatchSeq() {
        return batchSeq;
    }

    public int getTotalItemCnt() {
        return totalItemCnt;
    }

    protected T1 getLastItemOfPreBatch(){
        return this.lastItemOfPreBatch;
    }

    public boolean isLastBatchFlag() {
        return lastBatchFlag;
    }

    @Override
    public ExportOption getExportOption() {
        return getOwnedChain().getExportOption();
    }
}
