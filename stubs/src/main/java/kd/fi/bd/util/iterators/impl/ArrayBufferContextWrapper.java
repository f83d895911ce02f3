// Stand-in for the host platform (its other module, fi.bd): ArrayBufferContextWrapper, written from its callers.
package kd.fi.bd.util.iterators.impl;

public class ArrayBufferContextWrapper<T, U> {
}
