// Stand-in for the host platform: AbstractReportColumn, written from its callers.
package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/** A column of a report list: its key and caption. */
public abstract class AbstractReportColumn implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldKey;
    private LocaleString caption = new LocaleString();
    private boolean hide;

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public LocaleString getCaption() { return caption; }
    public void setCaption(ILocaleString caption) {
        this.caption = caption instanceof LocaleString ? (LocaleString) caption : new LocaleString(caption == null ? null : caption.getLocaleValue());
    }
    public boolean isHide() { return hide; }
    public void setHide(boolean hide) { this.hide = hide; }
}
