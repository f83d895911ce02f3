// Stand-in for the host platform: FormulaEdit, written from its callers.
package kd.bos.designer.botp;

public class FormulaEdit {
}
