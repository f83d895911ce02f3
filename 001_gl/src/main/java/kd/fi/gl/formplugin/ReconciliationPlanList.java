/*
 * List plugin whose only behavior comes from the inherited AbstractListPlugin.
 */
package kd.fi.gl.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class ReconciliationPlanList extends AbstractListPlugin {

}
