// Stand-in for the host platform: ConfirmCallBackListener, written from its callers.
package kd.bos.form;

public class ConfirmCallBackListener {
}
