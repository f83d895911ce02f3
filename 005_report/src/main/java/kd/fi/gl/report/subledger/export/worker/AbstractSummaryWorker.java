/*
 * Template for streaming summary workers. Each incoming row ("goods") may first close and emit the
 * product under construction, may then be merged into it, and is finally passed on or recycled.
 * Subclasses steer this through needOutputCurrent, needConsumeNext, needThrowNextGoods,
 * createNextProduct and consumeGoods. The pending product lives in current across batches, and
 * beforeNextProcessorFireFinished flushes it to the next processor when the stream ends.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.util.Collections;
import java.util.List;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.logging.LogFactory;
import kd.fi.gl.report.export.processor.IBatchTransformer;
import kd.fi.gl.report.subledger.export.ISummaryWorker;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;

public abstract class AbstractSummaryWorker<T1 extends T2,T2> extends AbstractWorker<T1,T2> implements ISummaryWorker<T1, T2> {

    private T1 current;

    /**
     * Cap on rows emitted per batch, read from a system property that defaults to 200000.
     */
    private final int maxOutSize = Integer.parseInt(System.getProperty("fi.gl.export.subledger.summarywoker.maxsize", "200000"));

    @Override
    protected List<T2> process(List<T2> batchEntries) {
        List<T2> res = super.process(batchEntries);
        batchEntries.forEach(nextGoods -> {
            //创建新商品
            if(current == null){
                // With no pending product, a new one is created from nextGoods. The previous
                // product passed in is null here.
                setCurrent(createNextProduct(current, nextGoods));
            }
            //输出当前::[商品本身为空,商品与商品不匹配]
            while (needOutputCurrent(current,nextGoods)){
                if(res.size() > maxOutSize){
                    LogFactory.getLog(this.getClass()).warn("break on max size.");
                    break;
                }
                beforeOutputCurrentProduct(current);
                res.add(current);
                //创建新商品
                setCurrent(createNextProduct(current, nextGoods));
            }
            //消耗next->current
            if(needConsumeNext(current, nextGoods)){
                consumeGoods(current, nextGoods);
            }
            //判断是否需要回收nextGoods
            if(!needThrowNextGoods(nextGoods)){
                // Emitted products precede the row that closed them, so output order is product
                // first, then nextGoods.
                res.add(nextGoods);
            }else{
                // Dropped rows go back to the row storage for reuse, which requires them to be
                // AbstractRow instances.
                SubLedgerQueryContext.getCurrent().getRowStorage().recycleOne((AbstractRow) nextGoods);
            }
        });
        return res;
    }

    /**
     * 输出条件
     * @param currentProduct 当前正在加工处理的商品
     * @param nextGoods 下一个生产商品
     * @return 是否需要输出
     */
    @Override
    public boolean needOutputCurrent(T1 currentProduct, T2 nextGoods){
        return currentProduct != null;
    }
    /**
     * 消费的充要条件
     * @param currentProduct 当前正在加工处理的商品
     * @param nextGoods 下一个生产商品
     * @return 是否需要合并两商品
     */
    @Override
    public boolean needConsumeNext(T1 currentProduct, T2 nextGoods){
        return currentProduct != null;
    }

    /**
     * 判断该商品是否应该被回收
     * @param goods 商品
     * @return 是否应该被回收
     */
    @Override
    public boolean needThrowNextGoods(T2 goods){
        return false;
    }

    /**
     * Yields at most one row, the pending product, prepared by the same hook as products emitted
     * mid-stream.
     */
    protected List<T2> outputWhenFinished(){
        if(current != null){
            beforeOutputCurrentProduct(current);
            return Collections.singletonList(current);
        }
        return Collections.emptyList();
    }

    protected void beforeOutputCurrentProduct(T1 current) {}

    private void setCurrent(T1 current) {
        this.current = current;
        if(current != null){
            logger.info(String.format("%s move to next current [%s].", this.getClass().getSimpleName(), current));
        }
    }

    public T1 getCurrent() {
        return current;
    }

    @Override
    protected void beforeNextProcessorFireFinished() {
        super.beforeNextProcessorFireFinished();
        // The pending product is pushed as one last batch before the next processor is told the
        // stream has finished.
        IBatchTransformer<T2,?> nextProcessor = (IBatchTransformer<T2,?>) getNextProcessor();
        List<T2> products = outputWhenFinished();
        nextProcessor.work(products);
    }
}
