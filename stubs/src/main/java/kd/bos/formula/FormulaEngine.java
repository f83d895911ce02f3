// Stand-in for the host platform: FormulaEngine, written from its callers.
package kd.bos.formula;

public class FormulaEngine {
}
