// Stand-in for the host platform: FormulaEditHelper, written from its callers.
package kd.bos.designer.botp;

public class FormulaEditHelper {
}
