/*
 * Walks the Cartesian product of several member steps like an odometer: the last step advances on
 * every call, and an earlier step advances only when all steps to its right are exhausted, after
 * which those steps are reset. Each step writes its current member into a shared row list at its
 * own position. next() returns that same list instance every time, so a caller that keeps a row
 * must copy it. The builder pre-advances the steps before the final position, which lets the first
 * next() yield the first full combination.
 */
package kd.fi.gl.acccurrent.iterator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.gl.acccurrent.iterator.IntArraySequenceIteratorBuilder.MemberStep;

/**
 * 迭代器, 用来遍历顺序的整数数组(位置从左往右, 步长从右往左)。<br>
 * 注意：传入的步进描述数组元素不允许为空.<br>
 * 因为每个步骤可能会是循环，需要注意构建的时候，几个步进的大小，比如[1,10] [a] [b,d],步长就应该是2,10,1
 *
 */
public class IntArraySequenceIterator implements Iterator<List<Object>>, Serializable {
    private static final long serialVersionUID = -3221594884552500253L;

    /**
     * 最后的步骤的位置.
     */
    protected int lastStepPos;

    /**
     * 步进描述数组
     */
    protected MemberStep[] stepItems;

    /**
     * 输出列结果内容(按顺序)
     */
    protected List<Object> currentRowValues;


    /**
     * 构建空迭代器.
     */
    protected IntArraySequenceIterator() {
    }

    /**
     * 构建
     *
     * @param stepItems 步进描述数组
     * @param outputRowValues 输出列结果内容(按顺序)
     */
    public IntArraySequenceIterator(MemberStep[] stepItems, List<Object> outputRowValues) {
        this.stepItems = stepItems;
        // lastStepPos is the index of the fastest-changing step; -1 marks an iterator with no
        // steps.
        this.lastStepPos = stepItems == null ? -1 : stepItems.length - 1;
        this.currentRowValues = outputRowValues;
    }


    /**
     * Clone的构造函数
     *
     * @param srcIterator 要Clone的源迭代器
     */
    public IntArraySequenceIterator(IntArraySequenceIterator srcIterator) {
        int stepCnt = 0;
        // Each copied step must be an ArrayStep, since the new row is seeded from its first value
        // through a cast; the copies are then pointed at this new list so the clone does not write
        // into the source's row.
        if (srcIterator.stepItems != null && (stepCnt = srcIterator.stepItems.length) > 0) {
            this.currentRowValues = new ArrayList<>(stepCnt);
            this.stepItems = new MemberStep[stepCnt];
            for (int i = 0; i < stepCnt; i++) {
                this.stepItems[i] = srcIterator.stepItems[i].copy();
                currentRowValues.add(((IntArraySequenceIteratorBuilder.ArrayStep) this.stepItems[i]).getValues()[0]);
            }
            for (int i = 0; i < stepCnt; i++) {
                this.stepItems[i].setResultArray(currentRowValues);
            }
            this.lastStepPos = stepCnt - 1;
        } else {
            stepItems = new MemberStep[0];
            lastStepPos = -1;
        }
    }

    @Override
    public boolean hasNext() {
        if (stepItems != null) {
            for (MemberStep step : stepItems) {
                // 只要有一个步骤还有下一个, 就返回true
                if (step != null && step.hasNext()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 重置指定范围内的步骤到初始值(也即第一个元素), 已经置为null的步骤项不处理.<br>
     * 包括设置到解析结果数组上
     *
     * @param startPos 需要重置的起始位置
     */
    protected void resetMemberSteps(int startPos) {
        for (int i = startPos; i < stepItems.length; i++) {
            if (stepItems[i] != null) {
                stepItems[i].reset();
                // 迭代到第二个位置, 准备在下一次next()中返回完整值的时候跳过第一个元素
                stepItems[i].next();
            }
        }
    }

    /**
     * 获取步骤数.
     *
     * @return 步骤数
     */
    public int getMemberStepCnt() {
        return lastStepPos + 1;
    }

    /**
     * 获取指定下标位置处的一个步骤中的成员数个数.
     *
     * @param index 指定下标
     * @return 成员个数, 空步骤为0, 下标越界为-1
     */
    public int getMemberStepSize(int index) {
        if (index >= 0 && index < stepItems.length) {
            return stepItems[index] != null ? stepItems[index].getMemberCnt() : 0;
        }
        return -1;
    }

    /**
     * 获取总的迭代到的步骤数.
     * <p>
     * 也即笛卡尔积的行条数。注意仅当操作前确认过没有被迭代过才能获取准确的数值。
     * <p>
     * 如果已迭代第一行，再次调用本程序，就很不准，所以不能在中间随意调用本方法。
     *
     * @return 总的步骤条数
     */
    public long getTotalStepCnt() {
        // Multiplies the member counts, skipping steps with no members; fixed positions are not
        // steps and add no factor. For [1,10] [a] [b,d] that is 10 × 2 = 20 rows.
        if (lastStepPos < 0) {
            return 0;
        }
        long totalCnt = 1l;
        for (MemberStep step : stepItems) {
            if (step != null && step.getMemberCnt() > 0) {
                totalCnt *= step.getMemberCnt();
            }
        }
        return totalCnt;
    }


    /**
     * 计算符合参数的批次，有可能溢出(不怕)
     */
    public int calculateBatchSize(int orginalBatchSize) {
        if (orginalBatchSize <= 0 || stepItems == null || stepItems.length <= 0) {
            return 0;
        }
        if (stepItems.length == 1) {
            //算法参考RangeStep，这里就先忽略外层的loop
            return Math.min(orginalBatchSize, stepItems[0].getMemberCnt());
        }
        // currentBatchSize is the number of rows in one full cycle of the steps right of idx. The
        // first position, scanning from the last, whose cycle times its member count reaches the
        // request is cut into chunks of whole inner cycles. With counts [3,4,5] and 12 requested,
        // idx 2 gives 5, then idx 1 tries 5, 10, 15 (4 % 3 is not 0) and returns 20.
        int currentBatchSize = 1;
        int resultBatchSize = 0;
        int memberCnt;
        for (int idx = stepItems.length - 1; idx >= 0; idx--) {
            if (currentBatchSize * (memberCnt = stepItems[idx].getMemberCnt()) >= orginalBatchSize) {
                //顺序不能乱
                for (int i = 0; i < memberCnt; i++) {
                    // On the last pass memberCnt % memberCnt is 0 and the sum equals
                    // currentBatchSize × memberCnt, which already reached the request, so this
                    // loop always returns.
                    if ((resultBatchSize += currentBatchSize) >= orginalBatchSize && memberCnt % (i + 1) == 0) {
                        return resultBatchSize;
                    }
                }
            } else {
                //下一position
                currentBatchSize *= memberCnt;
            }
        }
        // Reached only when no position attains the request; the value is then the product of all
        // counts, so every row fits in one batch.
        return currentBatchSize;
    }

    @Override
    public List<Object> next() {
        int stepIndex = lastStepPos;
        // Steps [a1,a2] and [b1,b2] give (a1,b1) and (a1,b2); then b is exhausted, a writes a2,
        // and b is reset and pre-advanced to b1, giving (a2,b1) and (a2,b2).
        for (; stepIndex >= 0; stepIndex--) {
            if (stepItems[stepIndex] == null) {
                continue;
            }
            // 每个步骤(步骤保存中间状态信息)只要有下个元素(或者第一个元素), 就马上返回前面所有步骤(包括自身)组合的值
            if (stepItems[stepIndex].hasNext()) {
                // 为了避免初始化时额外再重复消耗一次next()的开销,
                // 把消耗一次next()的操作放在next()中来异步处理
                stepItems[stepIndex].next();
                // Steps right of the advanced one are rewound only when it is not the last step,
                // since the last has nothing to its right.
                if (stepIndex < lastStepPos) {
                    // 如果发现有循环到初始状态, 就重置后面的所有步骤到初始状态
                    resetMemberSteps(stepIndex + 1);
                }
                return currentRowValues;
            }
        }
        // Exhaustion raises IndexOutOfBoundsException, not NoSuchElementException.
        throw new IndexOutOfBoundsException();
    }


    /**
     * Returns the live array, so changes to its steps affect this iterator.
     */
    public MemberStep[] getStepItems() {
        return stepItems;
    }
}
