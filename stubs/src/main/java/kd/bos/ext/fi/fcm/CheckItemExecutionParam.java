// Stand-in for the host platform: CheckItemExecutionParam, written from its callers.
package kd.bos.ext.fi.fcm;

public class CheckItemExecutionParam {
}
