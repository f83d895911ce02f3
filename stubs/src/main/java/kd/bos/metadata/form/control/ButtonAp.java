// Stand-in for the host platform: ButtonAp, written from its callers.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {
}
