/*
 * Shared state and call order for the ID-collecting strategies: init must come first, storing the
 * DataSet and entity and creating an empty ID set, then getAllIds runs process and returns that
 * set.
 */
package kd.fi.gl.util.assistgroup.assistgroupids;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * @Classname: AbstractAssistGroupIdsStrategy
 * @Description: 获取所有末级数据ID抽象类
 *     @see IAssistGroupIdsStrategy
 */
public abstract class AbstractAssistGroupIdsStrategy implements IAssistGroupIdsStrategy {

    protected String entityId;

    protected DataSet dataSet;

    protected Set<Long> allIds;

    @Override
    public IAssistGroupIdsStrategy init(DataSet dataSet, String entityId) {
        this.entityId = entityId;
        this.dataSet = dataSet;
        this.allIds = new HashSet<>(16);
        return this;
    }

    @Override
    public Set<Long> getAllIds() {
        process();
        return allIds;
    }
}
