// Stand-in for the host platform: CloseCallBack, written from its callers.
package kd.bos.form;

public class CloseCallBack {
}
