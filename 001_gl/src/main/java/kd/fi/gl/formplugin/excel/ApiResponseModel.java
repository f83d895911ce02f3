/*
 * Serializable reply for the Excel interface, carrying a success flag and an untyped payload.
 */
package kd.fi.gl.formplugin.excel;

import java.io.Serializable;

/**
 * Excel 接口的应答：是否成功及返回数据
 */
public class ApiResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The flag defaults to true, so a reply reports success unless setSuccess(false) is called.
     */
    private boolean success = true;
    private Object backData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getBackData() {
        return backData;
    }

    public void setBackData(Object backData) {
        this.backData = backData;
    }
}
