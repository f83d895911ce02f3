// Stand-in for the host platform: CommonParam, written from its callers.
package kd.bos.kdtx.common;

public class CommonParam {
}
