// Stand-in for the host platform (its other module, fi.bd): MultiLangPunc, written from its callers.
package kd.fi.bd.util;

/** Punctuation in the current language. */
public class MultiLangPunc {
    public static String fullStop() {
        return "。";
    }
}
