// Stand-in for the host platform: OrmLocaleValue, written from its callers.
package kd.bos.dataentity.entity;

/** The value a multi-language field holds. */
public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
