// Stand-in for the host platform: AppParam, written from its callers.
package kd.bos.entity.param;

public class AppParam {
}
