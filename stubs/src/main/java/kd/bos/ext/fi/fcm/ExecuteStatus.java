// Stand-in for the host platform: ExecuteStatus, written from its callers.
package kd.bos.ext.fi.fcm;

public class ExecuteStatus {
}
