// Stand-in for the host platform: OperationColumn, written from its callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.operatecol.OperationColItem;

public class OperationColumn extends Control {
    private final List<OperationColItem> operationColItems = new ArrayList<>();
    public List<OperationColItem> getOperationColItems() { return operationColItems; }
}
