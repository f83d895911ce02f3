// Stand-in for the host platform: AbstractValidator, written from its callers.
package kd.bos.entity.validate;

public class AbstractValidator {
}
