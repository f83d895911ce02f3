// Stand-in for the host platform: ValidationErrorInfo, written from its callers.
package kd.bos.entity.validate;

public class ValidationErrorInfo {
}
