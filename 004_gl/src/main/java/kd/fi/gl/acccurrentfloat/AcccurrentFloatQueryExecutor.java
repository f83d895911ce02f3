package kd.fi.gl.acccurrentfloat;

/**
 * Public entry point for the ACCTAGE aging float formula service.
 */
public interface AcccurrentFloatQueryExecutor {

    /**
     * 对外提供的获取服务实例的接口
     * @return 实例
     */
    static AcccurrentFloatQueryExecutor getInstance() {
        // Each call returns a new instance, so nothing is shared between callers.
        return new AcccurrentFloatQueryServiceImpl();
    }

    /**
     * 获取账龄分析表的浮动公式数据
     * @param param 取数参数
     * @return 公式结果
     */
    String getBalance(String param);
}
