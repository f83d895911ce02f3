// Stand-in for the host platform: INoticeCheck, written from its callers.
package kd.sdk.fi.gl.extpoint.notice;

import kd.bos.form.control.Control;

/** Extension point: may veto the manual check of notices shown in the two report lists. */
public interface INoticeCheck {
    Boolean extCheck(Control send, Control receive);
}
