// Stand-in for the host platform: BeginDtxException, written from its callers.
package kd.bos.kdtx.sdk.exception;

public class BeginDtxException {
}
