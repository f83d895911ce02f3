/*
 * Routes a request map to a public method of ExcelSerivce chosen by name, passing the map's param
 * entry as the argument. A new ExcelSerivce is created reflectively on each call, while the
 * dispatcher itself is one lazily created shared instance.
 */
package kd.fi.gl.formplugin.excel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * 通过一个交互接口调用不同上送方法
 *
 */
public class ExcelDispatcher {

    private static ExcelDispatcher instance;

    public static ExcelDispatcher getInstance() {
        if (instance == null) {
            instance = new ExcelDispatcher();
        }
        return instance;
    }

    /**
     * 通过方法名调用不同逻辑
     *
     * @param params 参数map
     * @return
     * @throws Exception
     */
    public Object invoke(Map<String, Object> params) throws Exception {
        // 获取方法名
        String methodName = (String) params.get(ExcelConstant.METHOD_NAME);
        Object param = params.get(ExcelConstant.PARAM);
        // 反射调用方法
        try {
            Class<?> clazz = Class.forName("kd.fi.gl.formplugin.excel.ExcelSerivce");
            Object instance = clazz.newInstance();
            // The first method in getMethods order whose name matches and whose parameter count
            // equals the count derived from param is invoked; if none fits, null is returned.
            for (Method m : clazz.getMethods()) {
                if (m.getName().equals(methodName)) {
                    int count = m.getParameterCount();
                    int paramCount;
                    // The count is the list size, the array length, 1 for any other non-null value
                    // and 0 for null, so a Map param counts as 1 and matches one-argument methods.
                    if (param instanceof List) {
                        paramCount = ((List<?>) param).size();
                    } else if (param instanceof Object[]) {
                        paramCount = ((Object[]) param).length;
                    } else if (param != null) {
                        paramCount = 1;
                    } else {
                        paramCount = 0;
                    }
                    if (count == paramCount) {
                        return m.invoke(instance, param);
                    }
                }
            }
            // 没有方法匹配
            return null;
        }
        // 反射异常
        catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | InstantiationException e) {
            throw e;
        }
    }

}
