/*
 * Keeps query conditions on a stack. add pushes a separate condition, and the and/or methods
 * attach a new condition to the one on top. toArray and toList return the conditions from bottom
 * to top, which is the order they were pushed, because Stack keeps Vector order. The and/or
 * overloads that take a QFilter or a QFBuilder call peek without checking the stack, so they need
 * at least one condition already present. The string overloads and and_null/or_null push instead
 * when the stack is empty.
 */
package kd.fi.gl.util;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import kd.bos.orm.query.QFilter;

/**
 * 链式可接续调用QFBuilder
 * add方法会压入一个新的独立条件, and/or方法将新的条件与最后一个条件连接
 */
public class QFBuilder {
    private Stack<QFilter> filters;

    public QFBuilder() {
        filters = new Stack<QFilter>();
    }

    public QFBuilder(String field, String qc, Object val) {
        filters = new Stack<QFilter>();
        filters.push(new QFilter(field, qc, val));
    }

    public QFBuilder add(String field, String qc, Object val) {
        filters.push(new QFilter(field, qc, val));
        return this;
    }

    public QFBuilder add(List<QFilter> ls) {
        for (QFilter filter : ls) {
            filters.push(filter);
        }
        return this;
    }

    public QFBuilder add(QFilter f) {
        filters.push(f);
        return this;
    }

    public QFBuilder and(String field, String qc, Object val) {
        if (filters.isEmpty()) {
            add(field, qc, val);
        } else {
            // The result of and() is not kept; the filter already on the stack is the one that is
            // later returned.
            filters.peek().and(new QFilter(field, qc, val));
        }
        return this;
    }

    public QFBuilder or(String field, String qc, Object val) {
        if (filters.isEmpty()) {
            add(field, qc, val);
        } else {
            filters.peek().or(new QFilter(field, qc, val));
        }
        return this;
    }

    public QFBuilder or(QFBuilder qfBuilder) {
        for (QFilter qFilter : qfBuilder.toArray()) {
            // Each filter of the other builder is joined onto the top one in turn. With top A and
            // the other builder holding [B, C], A is or-ed with B and then with C.
            filters.peek().or(qFilter);
        }
        return this;
    }

    public QFBuilder and(QFBuilder qfBuilder) {
        for (QFilter qFilter : qfBuilder.toArray()) {
            filters.peek().and(qFilter);
        }
        return this;
    }

    public QFBuilder and(QFilter f) {
        filters.peek().and(f);
        return this;
    }

    /**
     * The same as and(QFilter), except that on an empty stack the filter is pushed instead of
     * throwing EmptyStackException.
     */
    public QFBuilder and_null(QFilter f) {
        if (filters.size() == 0) {
            filters.push(f);
        } else {
            filters.peek().and(f);
        }
        return this;
    }

    public QFBuilder or_null(QFilter f) {
        if (filters.size() == 0) {
            filters.push(f);
        } else {
            filters.peek().or(f);
        }
        return this;
    }

    public QFBuilder or(QFilter f) {
        filters.peek().or(f);
        return this;
    }

    public int size() {
        return filters.size();
    }

    public void clear() {
        filters.clear();
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[]{});
    }

    public List<QFilter> toList() {
        // Arrays.asList gives a fixed-size list over a fresh array, so later changes to the
        // builder do not show in it.
        return Arrays.asList(toArray());
    }

}
