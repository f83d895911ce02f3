package kd.fi.gl.report.subledger.export;

/**
 * T1 is the aggregated output and T2 is one input row; the methods together decide when one output
 * ends and the next begins.
 */
public interface ISummaryWorker<T1, T2> {

    /**
     * 根据下一行 T2 创建新的输出 T1
     */
    T1 createNextProduct(T1 previous, T2 row);

    /**
     * 是否需要输出 当前的 T1
     */
    boolean needOutputCurrent(T1 product, T2 row);

    /**
     * 是否需要消费下一行 T2
     */
    boolean needConsumeNext(T1 previous, T2 row);

    /**
     * 将 T2 消费到 T1 中
     */
    void consumeGoods(T1 product, T2 goods);

    /**
     * 是否需要丢弃T2
     */
    boolean needThrowNextGoods(T2 next);

}
