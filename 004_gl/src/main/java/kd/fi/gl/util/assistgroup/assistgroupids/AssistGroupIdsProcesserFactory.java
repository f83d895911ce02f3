/*
 * Chooses a strategy by hasParent: true gives one that also gathers the descendants of non-leaf
 * rows level by level, false gives one that keeps only the DataSet's own IDs.
 */
package kd.fi.gl.util.assistgroup.assistgroupids;

/**
 * @Classname: AssistGroupIdsProcesserFactory
 * @Description: 辅助核算维度组合策略工厂
 *     @see IAssistGroupIdsStrategy
 */
public class AssistGroupIdsProcesserFactory {

    public static IAssistGroupIdsStrategy getProcesser(boolean hasParent) {
        IAssistGroupIdsStrategy strategy = null;
        if (hasParent) {
            //包含下级，使用逐级查找下级数据的处理策略
            strategy = new LeafProcesser();
        } else {
            //不包含下级，只取dataSet中数据的处理策略
            strategy = new NoLeafProcesser();
        }
        // The strategy is new and not initialised, so init must run before getAllIds.
        return strategy;
    }

}
