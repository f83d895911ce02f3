package kd.fi.gl.formplugin.excel;

/**
 * 导入导出excel接口
 *
 */
public class ExcelConstant {
    /**
     * 要执行的方法名
     */
    public static final String METHOD_NAME = "method";
    /**
     * 参数对象
     */
    public static final String PARAM = "param";

}
