// Stand-in for the host platform (its other module, fi.bd): ConvertibleBufferedIterator, written from its callers.
package kd.fi.bd.util.iterators.impl;

import java.util.Arrays;
import java.util.Iterator;

/** Reads the source in batches of the buffer's size, converting each item; next gives one batch. */
public class ConvertibleBufferedIterator<T, U> implements Iterator<U[]> {
    private final Iterator<T> source;
    private final ArrayBufferContextWrapper<T, U> context;
    private long sequence;

    public ConvertibleBufferedIterator(Iterator<T> source, ArrayBufferContextWrapper<T, U> context) {
        this.source = source;
        this.context = context;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public U[] next() {
        U[] buf = context.buffer;
        int n = 0;
        while (n < buf.length && source.hasNext()) {
            buf[n++] = context.formatConvertFunc.apply(sequence++, source.next());
        }
        return n == buf.length && !context.copyOnNext ? buf : Arrays.copyOf(buf, n);
    }
}
