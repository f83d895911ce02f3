// Stand-in for the host platform: ErrorLevel, written from its callers.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error
}
