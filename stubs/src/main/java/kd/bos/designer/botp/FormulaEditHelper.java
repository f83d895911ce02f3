// Stand-in for the host platform: FormulaEditHelper, written from its callers.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

/** Helpers of the formula editor. */
public class FormulaEditHelper {
    /** Appends the chosen tree node's expression (its id) to the expression field. */
    public static void insertExpression(IFormView view, String treeKey, String expressionKey, String nodeId) {
        Object old = view.getModel().getValue(expressionKey);
        view.getModel().setValue(expressionKey, (old == null ? "" : old.toString()) + nodeId);
    }
}
