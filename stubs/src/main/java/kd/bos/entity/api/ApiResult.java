// Stand-in for the host platform: ApiResult, written from its callers.
package kd.bos.entity.api;

/** The result of a custom service call: its data. */
public class ApiResult {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
