/*
 * A contract for handlers that receive shared caches through initData and return the master-id
 * DataSet for a group code.
 */
package kd.fi.gl.util.assistgroup;

import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * @Description 核算项辅助资料处理接口
 **/
public interface IAssistGroup {
    IAssistGroup initData(Map<String, Long> standardMap, Map<String, DataSet> groupMap);

    /*
     *  获取核算维度分组对应的辅助资料记录
     * @categoryNumber 分组编码
     * @entityId 核算项ID
     */
    DataSet queryAssistValByGroup(String categoryNumber, String entityId);
}
