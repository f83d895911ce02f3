// Stand-in for the host platform: FieldAp, written from its callers.
package kd.bos.metadata.form.control;

public class FieldAp {
}
