// Stand-in for the host platform: STConverter, written from its callers.
package kd.bos.lang;

/** Simplified to traditional Chinese conversion; the stand-in carries no conversion table and keeps the text. */
public class STConverter {
    public static String sc2tc(String text) {
        return text;
    }
}
