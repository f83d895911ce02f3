// Stand-in for the host platform: LocaleString, written from its callers.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

/** A text in several languages, keyed by language name (zh_CN ...); reads in the current language. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(Lang.get().name(), value);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    /** The text in the current language, else in zh_CN, else any. */
    @Override
    public String getLocaleValue() {
        String v = get(Lang.get().name());
        if (v == null) {
            v = get(Lang.zh_CN.name());
        }
        if (v == null) {
            for (String s : values()) {
                if (s != null) {
                    return s;
                }
            }
        }
        return v;
    }

    public void setLocaleValue_zh_TW(String value) {
        put(Lang.zh_TW.name(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
