/*
 * Pulls batches from the producer while hasNext is true, gathers them in a buffer, and hands the
 * buffer to the consumer whenever it holds at least batchSize items, passing any remainder at the
 * end.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 分批处理管道：生产者逐批产出数据，攒够批量后交给消费者处理，最后不足一批的也处理
 */
public class BatchProcessPipe<T> {

    /**
     * Gives the data batch by batch; a null batch adds nothing.
     */
    public interface Producer<T> {
        List<T> nextBatch();

        boolean hasNext();
    }

    private final Producer<T> producer;
    private final Consumer<List<T>> consumer;
    private final int batchSize;

    public BatchProcessPipe(Producer<T> producer, Consumer<List<T>> consumer, int batchSize) {
        this.producer = producer;
        this.consumer = consumer;
        this.batchSize = Math.max(1, batchSize);
    }

    public void run() {
        List<T> buffer = new ArrayList<>(batchSize);
        while (producer.hasNext()) {
            List<T> batch = producer.nextBatch();
            if (batch != null) {
                buffer.addAll(batch);
            }
            // A producer batch is added whole, so a chunk can exceed batchSize: with batchSize 100
            // and batches of 60, the consumer gets 120 items after the second call.
            if (buffer.size() >= batchSize) {
                consumer.accept(buffer);
                // A fresh list, not clear(), so the list the consumer received is not changed
                // later.
                buffer = new ArrayList<>(batchSize);
            }
        }
        if (!buffer.isEmpty()) {
            consumer.accept(buffer);
        }
    }
}
