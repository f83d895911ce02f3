// Stand-in for the host platform: ValidateResult, written from its callers.
package kd.bos.entity.validate;

public class ValidateResult {
}
