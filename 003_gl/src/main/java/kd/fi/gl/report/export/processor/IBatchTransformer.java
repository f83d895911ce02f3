package kd.fi.gl.report.export.processor;

import java.util.List;

import kd.fi.gl.report.export.ExportOption;

/**
 * 批处理链上的一个处理器：按批接收 T1，转换为 T2 交给下一个处理器
 */
public interface IBatchTransformer<T1, T2> {

    /**
     * Takes one batch of input.
     */
    void work(List<T1> dataEntry);

    /**
     * Processes what is still buffered and finishes the rest of the chain.
     */
    void fireFinished() throws Exception;

    /**
     * Clears the per-data-set counters before a new data set is fed.
     */
    void reset();

    int getBatchSize();

    int getCurBatchSize();

    void setLastBatchFlag(boolean lastBatchFlag);

    void setOwnedChain(BatchProcessorChain<?, ?> processorChain);

    BatchProcessorChain<?, ?> getOwnedChain();

    IBatchTransformer<?, ?> getNextProcessor();

    void setNextProcessor(IBatchTransformer<?, ?> processor);

    ExportOption getExportOption();
}
