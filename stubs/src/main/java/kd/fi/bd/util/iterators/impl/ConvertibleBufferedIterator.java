// Stand-in for the host platform (its other module, fi.bd): ConvertibleBufferedIterator, written from its callers.
package kd.fi.bd.util.iterators.impl;

public class ConvertibleBufferedIterator<T, U> {
}
