// Stand-in for the host platform: CheckContext, written from its callers.
package kd.bos.ext.fi.fcm;

public class CheckContext {
}
