// Stand-in for the host platform: ECGlobalSession, written from its callers.
package kd.bos.kdtx.sdk.session.ec;

public class ECGlobalSession {
}
