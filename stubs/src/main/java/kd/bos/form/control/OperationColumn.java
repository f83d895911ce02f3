// Stand-in for the host platform: OperationColumn, written from its callers.
package kd.bos.form.control;

public class OperationColumn {
}
