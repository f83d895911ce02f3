package kd.fi.gl.util.assistgroup.assistgroupids;

import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * @Classname: IAssistGroupIdsStrategy
 * @Description: 获取所有末级数据ID接口
 *
 */
public interface IAssistGroupIdsStrategy {
    /**
     * 数据初始化
     *
     * @param dataSet
     * @param entityId
     * @return 当前策略
     */
    IAssistGroupIdsStrategy init(DataSet dataSet, String entityId);

    /**
     * 获取所有数据Id
     */
    void process();

    /**
     * 获取ids
     * @return 所有数据Id集合
     */
    Set<Long> getAllIds();
}
