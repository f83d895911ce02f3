package kd.fi.gl.acct.combination;

import java.util.Map;

/**
 * @description 具体逻辑实现
 */
public interface IBiz {

    /**
     * description 处理一个完整的辅助项组合
     *
     * @param ret 辅助项到取值的组合
     */
    void deal(Map<String, Object> ret);

}
