// Stand-in for the host platform: DtxErrorCodeConstants, written from its callers.
package kd.bos.kdtx.common.exception;

public class DtxErrorCodeConstants {
}
