// Stand-in for the host platform: Lang, written from its callers.
package kd.bos.lang;

public class Lang {
}
