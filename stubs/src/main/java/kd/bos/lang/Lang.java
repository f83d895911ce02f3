// Stand-in for the host platform: Lang, written from its callers.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

/** The languages text comes in; get() is the current request's (zh_CN when it names none). */
public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), zh_TW(Locale.TRADITIONAL_CHINESE), en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public static Lang get() {
        Lang lang = RequestContext.get().getLang();
        return lang == null ? zh_CN : lang;
    }
}
