// Stand-in for the host platform (its other module, fi.bd): ArrayBufferContextWrapper, written from its callers.
package kd.fi.bd.util.iterators.impl;

import java.util.function.BiFunction;

/** The buffer a ConvertibleBufferedIterator fills, and how each source item is turned into a buffer item. */
public class ArrayBufferContextWrapper<T, U> {
    final U[] buffer;
    final boolean copyOnNext;
    BiFunction<Long, T, U> formatConvertFunc;

    public ArrayBufferContextWrapper(U[] buffer, boolean copyOnNext) {
        this.buffer = buffer;
        this.copyOnNext = copyOnNext;
    }

    public void setFormatConvertFunc(BiFunction<Long, T, U> formatConvertFunc) {
        this.formatConvertFunc = formatConvertFunc;
    }
}
