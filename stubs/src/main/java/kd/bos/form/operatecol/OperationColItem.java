// Stand-in for the host platform: OperationColItem, written from its callers.
package kd.bos.form.operatecol;

public class OperationColItem {
}
