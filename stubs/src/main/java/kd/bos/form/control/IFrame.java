// Stand-in for the host platform: IFrame, written from its callers.
package kd.bos.form.control;

public class IFrame {
}
