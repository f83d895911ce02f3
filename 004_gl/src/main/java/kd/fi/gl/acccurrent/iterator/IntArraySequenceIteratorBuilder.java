/*
 * Collects the positions of an output row one by one and builds an IntArraySequenceIterator that
 * yields every combination. Each position is a fixed value, an integer range walked forward or
 * backward, or an array of discrete values. Two parallel lists are kept in step: resultArray holds
 * each position's current value, and _stepItems holds the step that rewrites it, with null at
 * fixed positions. Steps write into resultArray by index, so a slot must exist before a step
 * targeting it is created or reset. build() hands out the builder's own resultArray as the row, so
 * the builder and its iterators share it.
 */
package kd.fi.gl.acccurrent.iterator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class IntArraySequenceIteratorBuilder {
    /**
     * Row list shared with every step and with the built iterator; after each add call its size
     * equals that of _stepItems.
     */
    private List<Object> resultArray;

    private List<MemberStep> _stepItems;
    /**
     * One shared instance is returned for builders with no positions.
     */
    public static final IntArraySequenceIterator EMPTY_Iterator = new EmptyIntArraySequenceIterator();

    /**
     * 空迭代器实现
     */
    protected static class EmptyIntArraySequenceIterator extends IntArraySequenceIterator {
        private static final long serialVersionUID = 2693549751283165957L;

        /**
         * The no-arg constructor leaves stepItems null; the overrides below never read it.
         */
        public EmptyIntArraySequenceIterator() {
            super();
        }

        public boolean hasNext() {
            return false;
        }

        public List<Object> next() {
            throw new IndexOutOfBoundsException();
        }

    }

    /**
     * 单步骤序列迭代器
     */
    protected static class SingleStepSequenceIterator extends IntArraySequenceIterator {

        private static final long serialVersionUID = 7050734892999987259L;

        public SingleStepSequenceIterator(List<Object> outputRowValues) {
            super(null, outputRowValues);
            // lastStepPos is reused as a countdown: it is 1 before the first next(), so hasNext()
            // is true exactly once for callers that check it.
            this.lastStepPos = 1;
        }

        public boolean hasNext() {
            return lastStepPos > 0;
        }

        public List<Object> next() {
            // The post-decrement returns the row while the counter is 1 or 0; a call at -1 throws.
            if (lastStepPos-- >= 0) {
                return currentRowValues;
            }
            throw new IndexOutOfBoundsException();
        }

    }

    public IntArraySequenceIteratorBuilder() {
        clear();
    }


    /**
     * 使用默认值初始化结果数组, 以便通过set方法按位置赋值
     *
     */
    public IntArraySequenceIteratorBuilder(int[] resultArray) {
        // Each int is boxed into the list so the set methods can overwrite positions by index.
        this.resultArray = new ArrayList(resultArray.length);
        for (int i : resultArray) {
            this.resultArray.add(i);
        }
        this._stepItems = new ArrayList(resultArray.length);
    }

    public List<Object> getResultArray() {
        return resultArray;
    }

    /**
     * 重置所有步骤到初始化状态, 主要用于对象重用.
     */
    public final void reset() {
        // Each step's reset() writes its first value back into resultArray, so afterwards the row
        // shows the first combination; fixed slots are untouched.
        if (_stepItems.isEmpty()) {
            return;
        }
        for (MemberStep step : _stepItems) {
            if (step == null) {
                continue;
            }
            step.reset();
        }
    }

    /**
     * 重置输出结果数组和所有步骤.
     */
    private void clear() {
        this.resultArray = new ArrayList<>();
        this._stepItems = new ArrayList<>();
    }

    /**
     * 添加固定元素值, 比如: [a]
     *
     * @param value     固定值
     */
    public IntArraySequenceIteratorBuilder addFixedValue(Object value) {
        // A null step keeps _stepItems aligned by index with resultArray.
        _stepItems.add(null);
        resultArray.add(value);
        return this;
    }

    /**
     * 设置某个位置的值为固定值, 并标记此位置不需要再参与迭代, 比如: [a]
     *
     * @param pos       位置
     * @param value     固定值
     * @return this
     */
    public IntArraySequenceIteratorBuilder setFixedValue(int pos, Object value) {
        // Nulling the step makes build() skip this position; pos must already exist in both lists.
        _stepItems.set(pos, null);
        resultArray.set(pos, value);
        return this;
    }

    /**
     * 设置某个位置的整型区间范围成员. 比如: [2...5]
     *
     * @param pos          位置
     * @param rangeStart   范围起始点
     * @param rangeEnd     范围结束点
     * @param isForwordLoop true:正向遍历范围(1,2...10);false:反向遍历范围(10,9...1)
     * @return this
     */
    public IntArraySequenceIteratorBuilder setRangeValue(int pos,
                                                         int rangeStart, int rangeEnd, boolean isForwordLoop) {
        // A one-member range becomes a fixed value, so it never counts as a step.
        if (rangeEnd == rangeStart) {
            setFixedValue(pos, rangeStart);
        } else if (isForwordLoop) {
            _stepItems.set(pos, new ForwardRangeStep(resultArray, pos,
                    rangeStart, rangeEnd));
        } else {
            _stepItems.set(pos, new BackwardRangeStep(resultArray, pos,
                    rangeStart, rangeEnd));
        }
        return this;
    }

    /**
     * 添加整型区间范围成员. 比如: [2...5]
     *
     * @param rangeStart   范围起始点
     * @param rangeEnd     范围结束点
     * @param isForwordLoop true:正向遍历范围(1,2...10);false:反向遍历范围(10,9...1)
     * @return this
     */
    public IntArraySequenceIteratorBuilder addRangeValue(int rangeStart, int rangeEnd, boolean isForwordLoop) {
        if (rangeEnd == rangeStart) {
            addFixedValue(rangeStart);
        } else {
            // The slot is added before the step is built because the step's constructor calls
            // reset(), which sets resultArray at writePos; _stepItems.size() is the new slot's
            // index since both lists grow together.
            resultArray.add(rangeStart);
            if (isForwordLoop) {
                _stepItems.add(new ForwardRangeStep(resultArray, _stepItems.size(), rangeStart, rangeEnd));
            } else {
                _stepItems.add(new BackwardRangeStep(resultArray, _stepItems.size(), rangeStart, rangeEnd));
            }
        }
        return this;
    }

    /**
     * 设置某个位置的离散数组成员(数组可长可短). 比如: [3,5,6], 本方法自动调整长度为1的数组为固定数值项.
     *
     * @param pos    位置
     * @param values 离散成员数据
     * @return this
     */
    public IntArraySequenceIteratorBuilder setArrayValue(int pos, Object[] values) {
        if (values.length == 1) {
            setFixedValue(pos, values[0]);
        } else {
            // The slot keeps its old value until reset() in build() writes values[0].
            _stepItems.set(pos, new ArrayStep(resultArray, pos, values));
        }
        return this;
    }

    /**
     * 添加离散数组成员(数组可长可短). 比如: [3,5,6], 本方法自动调整长度为1的数组为固定数值项.
     *
     * @param values 离散成员数据
     * @return this
     */
    public IntArraySequenceIteratorBuilder addArrayValue(Object[] values) {
        if (values.length == 1) {
            addFixedValue(values[0]);
        } else {
            // values[0] goes into the slot because ArrayStep's constructor, unlike the range
            // steps, writes nothing; an empty array fails here with ArrayIndexOutOfBoundsException
            // before ArrayStep's own check.
            resultArray.add(values[0]);
            _stepItems.add(new ArrayStep(resultArray, _stepItems.size(), values));
        }
        return this;
    }


    /**
     * 根据传入的参数构建一个新的循环器. **本步骤局部原则,不可随意调换顺序**
     *
     * @return IntArraySequenceIterator
     */
    public IntArraySequenceIterator build() {
        if (_stepItems == null || _stepItems.isEmpty()) {
            return EMPTY_Iterator;
        }
        // 构建中间计算步骤数组
        List<MemberStep> bufList = new ArrayList<>(_stepItems.size());
        // 重新重置步骤
        reset();
        // 除最后一个以外的步骤, 跳过固定值位置(null)
        MemberStep step;
        // Steps before the final position are copied so the stored ones stay at their start. Each
        // copy gets one next(), which writes its first value and moves it to its second, so the
        // iterator's roll-over call emits the second member.
        for (int i = 0; i < _stepItems.size() - 1; i++) {
            if ((step = _stepItems.get(i)) != null) {
                // 复制一份初始状态的步骤使用, 而不是直接拿原始的步骤使用, 以方便重用本对象
                step = step.copy();
                // 提前执行一次next()使迭代器指向第二个位置
                step.next();
                bufList.add(step);
            }
        }
        // The final position's step is added as the stored instance itself and is not advanced;
        // the iterator's first next() advances it to write its first value and so emits the first
        // row. If that position is fixed, nothing is added here.
        if ((step = _stepItems.get(_stepItems.size() - 1)) != null) {
            bufList.add(step);
        }
        if (bufList.isEmpty()) {
            // No steps means every position is fixed, so the single-row iterator returns the row
            // once.
            return new SingleStepSequenceIterator(resultArray);
        } else {
            return new IntArraySequenceIterator(bufList.toArray(new MemberStep[0]), resultArray);
        }
    }


    /**
     * 顺序步骤项(一层迭代).
     * <p>
     * 用来返回明显的i,2,3...n之类的顺序值
     */
    public abstract static class MemberStep implements Iterator<Integer>, Serializable {

        private static final long serialVersionUID = 3352113408812046890L;
        /**
         * 当前循环的索引(从0开始).
         */
        protected int currentIndex;
        /**
         * 结果数组的写入位置
         */
        protected int writePos;

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "MemberStep [currentIndex=" + currentIndex + ", writePos=" + writePos + ", resultArray=" + resultArray + "]";
        }

        /**
         * 输出结果数组
         */
        List<Object> resultArray;

        /**
         * @param resultArray 写入结果数组
         * @param writePos    写入位置
         */
        public MemberStep(List<Object> resultArray, int writePos) {
            // Nothing is written here; each subclass decides whether to write its first value on
            // construction.
            this.writePos = writePos;
            this.resultArray = resultArray;
        }

        /**
         * 输出当前循环到的索引值.
         *
         * @return 当前索引值
         */
        public int getCurrentIndex() {
            return currentIndex;
        }

        /**
         * 设置元素在写入结果值数组中对应位置处的结果值.
         *
         * @param value 本步骤真实内容在结果数组中对应的数字.
         */
        protected void setResultValue(Object value) {
            // List.set needs writePos within the list's current size, otherwise it throws
            // IndexOutOfBoundsException.
            resultArray.set(writePos, value);
        }

        protected String outOfBoundsMsg(int index, int end) {
            return "Index: " + index + ", Size: " + end;
        }

        /**
         * 重置本步骤为最初开始遍历的状态, 主要用于对象重用.
         */
        public abstract void reset();

        /**
         * 复制一个新的对象<br>
         * 新对象处于初始状态, 直接copy的话是返回第一个元素.
         *
         * @return 复制出的步骤
         */
        public abstract <T extends MemberStep> T copy();

        /**
         * 获取离散元素个数, 比如: [2,4,5], 值为3.
         *
         * @return 返回MemberStep的元素固定成员个数
         */
        public abstract int getMemberCnt();


        /**
         * Rebinds the step to another row list; the iterator's clone constructor uses it.
         */
        public void setResultArray(List<Object> resultArray) {
            this.resultArray = resultArray;
        }
    }

    /**
     * 整型范围步骤项(一层迭代).
     */
    class ForwardRangeStep extends MemberStep {

        private static final long serialVersionUID = 6451176381642209621L;
        /**
         * 范围起点和终点, 用来决定遍历的顺序和起始点.
         */
        protected int start, end;

        /**
         * 步长
         */
        protected int stepSize;

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "ForwardRangeStep [start=" + start + ", end=" + end + ", stepSize=" + stepSize + ", currentIndex=" + currentIndex + ", writePos=" + writePos + ", resultArray=" + resultArray + "]";
        }

        /**
         * 创建一个新的整型范围内顺序遍历的步骤
         *
         * @param resultArray 结果数组
         * @param pos         写入位置
         * @param start       范围起点
         * @param end         范围终点
         * @param step        步长
         */
        public ForwardRangeStep(List<Object> resultArray, int pos, int start, int end,int step) {
            super(resultArray, pos);
            validateRange();
            this.start = start;
            this.end = end;
            this.stepSize=step;
            // reset() writes start into the row at once, so the slot at pos must already exist.
            reset();
        }


        public ForwardRangeStep(List<Object> resultArray, int pos, int start, int end) {
            this(resultArray,pos,start,end,1);
        }

        private void validateRange() {
            if (this.start > this.end) {
                throw new IllegalArgumentException();
            }
        }

        @Override
        public final void reset() {
            setResultValue(start);
            // currentIndex holds the next value to write, not an offset from start.
            currentIndex = start;
        }

        @Override
        public boolean hasNext() {
            return currentIndex <= end;
        }

        @Override
        public Integer next() {
            // Writes the current value, then steps: start 2, end 5, step 1 writes 2, 3, 4, 5 and
            // stops at 6. The return value is the new currentIndex, not the member written.
            if (currentIndex <= end) {
                setResultValue(currentIndex);
                currentIndex += stepSize;
                return currentIndex;
            }
            throw new IndexOutOfBoundsException(outOfBoundsMsg(currentIndex, end));
        }


        @Override
        public int getCurrentIndex() {
            // Any index below start reads as start.
            return currentIndex < start ? start : currentIndex;
        }


        @Override
        public ForwardRangeStep copy() {
            return new ForwardRangeStep(this.resultArray, this.writePos, this.start, this.end,this.stepSize);
        }


        @Override
        public int getMemberCnt() {
            // Counts every integer in the range whatever stepSize is: [2,5] gives 4.
            return (end - start) + 1;
        }

    }

    /**
     * 整型反向范围步骤
     */
    class BackwardRangeStep extends ForwardRangeStep {

        private static final long serialVersionUID = 7469249027580339266L;


        /**
         * 新建函数.
         *
         * @param resultArray 结果数组
         * @param pos         结果位置
         * @param start       范围起点
         * @param end         范围终点
         * @param stepSize    步长
         */
        public BackwardRangeStep(List<Object> resultArray, int pos, int start, int end,int stepSize) {
            super(resultArray, pos, start, end,stepSize);
        }

        public BackwardRangeStep(List<Object> resultArray, int pos, int start, int end) {
            this(resultArray, pos, start, end,1);
        }

        @Override
        public boolean hasNext() {
            // Here start is the upper bound and end the lower: setRangeValue(pos, 10, 1, false)
            // walks 10 down to 1, and the inherited reset() writes 10.
            return currentIndex >= end;
        }

        @Override
        public Integer next() {
            if (currentIndex >= end) {
                setResultValue(currentIndex);
                currentIndex -= stepSize;
                return currentIndex;
            }
            throw new IndexOutOfBoundsException(outOfBoundsMsg(currentIndex, end));
        }


        @Override
        public int getCurrentIndex() {
            // Any index above start reads as start.
            return currentIndex > start ? start : currentIndex;
        }

        @Override
        public BackwardRangeStep copy() {
            return new BackwardRangeStep(resultArray, writePos, start, end,stepSize);
        }


        @Override
        public int getMemberCnt() {
            // start 10 and end 1 give 10 members.
            return (start - end) + 1;
        }

    }

    /**
     * 离散型数组步骤.
     * <p>
     * 和顺序步骤项不同的地方，顺序步骤项用来返回明显的i,2,3...n之类的顺序值。
     * <p>
     * 这里是用来返回，比如1,5,9,-1...等等，其中不符合顺序定义的数
     */
    public class ArrayStep extends MemberStep {

        private static final long serialVersionUID = 2159742806875910172L;

        /**
         * 成员值数组
         */
        private Object[] values;

        /**
         * 范围终点(从0开始).
         */
        private int end;
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "ArrayStep [values=" + Arrays.toString(values) + ", end=" + end + ", currentIndex=" + currentIndex + ", writePos=" + writePos + ", resultArray=" + resultArray + "]";
        }

        /**
         * 构建函数，成员数组必须要有元素，不可以为空
         *
         * @param resultArray 结果数组
         * @param pos         结果位置
         * @param values      成员值数据，这里的赋值应该在外面已经定义为肯定有数据，保存的时候，应该直接赋值，不要在里面的时候就考虑要不要copy
         */
        public ArrayStep(List<Object> resultArray, int pos, Object[] values) {
            super(resultArray, pos);
            this.values = values;
            if (values.length <= 0) {
                throw new IllegalArgumentException();
            }
            this.end = values.length - 1;
            // The row is left untouched here; the builder or a later reset() writes values[0].
            this.currentIndex = 0;
        }

        @Override
        public void reset() {
            // Writes values[0] and rewinds to position 0.
            setResultValue(this.values[0]);
            this.currentIndex = 0;
        }

        @Override
        public boolean hasNext() {
            // currentIndex is a position into values here, from 0 to end.
            return this.currentIndex <= end;
        }

        @Override
        public Integer next() {
            if (currentIndex <= end) {
                // For values {3,5,6}, successive calls write 3, 5, 6 and return 1, 2, 3.
                setResultValue(this.values[this.currentIndex]);
                this.currentIndex++;
                return this.currentIndex;
            }
            throw new IndexOutOfBoundsException(outOfBoundsMsg(currentIndex, end));
        }


        @Override
        public ArrayStep copy() {
            // The copy shares the same values array and row list and starts at position 0.
            return new ArrayStep(this.resultArray, this.writePos, this.values);
        }


        @Override
        public int getMemberCnt() {
            return this.values == null ? 0 : this.values.length;
        }

        public Object[] getValues() {
            return values;
        }
    }
}
