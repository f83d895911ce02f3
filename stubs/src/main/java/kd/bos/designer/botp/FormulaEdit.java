// Stand-in for the host platform: FormulaEdit, written from its callers.
package kd.bos.designer.botp;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The form plug-in of the formula editor; the host's own editing behaviour is not rebuilt. */
public class FormulaEdit extends AbstractFormPlugin {
}
