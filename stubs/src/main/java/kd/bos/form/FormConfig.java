// Stand-in for the host platform: FormConfig, written from its callers.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** What a form's metadata says of it: its caption. */
public class FormConfig {
    private LocaleString caption = new LocaleString();
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
}
