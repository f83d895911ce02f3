// Stand-in for the host platform: FormatTypes, written from its callers.
package kd.bos.entity.format;

public enum FormatTypes {
    Currency, Number, Date
}
