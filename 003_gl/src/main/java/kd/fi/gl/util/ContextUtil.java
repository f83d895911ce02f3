/*
 * Returns the current request's user id parsed from its string form as a long.
 */
package kd.fi.gl.util;

import kd.bos.context.RequestContext;

/**
 * description: 上下文维度相关工具类
 */
public class ContextUtil {

    /**
     * 获取当前用户
     */
    public static long getUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

}
