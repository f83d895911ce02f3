// Stand-in for the host platform: ValidatePriority, written from its callers.
package kd.bos.entity.validate;

public class ValidatePriority {
}
