// Stand-in for the host platform: ValidateResultCollection, written from its callers.
package kd.bos.entity.validate;

public class ValidateResultCollection {
}
