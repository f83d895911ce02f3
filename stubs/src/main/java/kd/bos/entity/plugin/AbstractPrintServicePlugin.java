// Stand-in for the host platform: AbstractPrintServicePlugin, written from its callers.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

/** A print-service plug-in: the host's print part calls it with each data source's rows before printing. */
public abstract class AbstractPrintServicePlugin {
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
    }
}
