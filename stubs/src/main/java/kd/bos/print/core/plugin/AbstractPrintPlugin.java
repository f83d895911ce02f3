// Stand-in for the host platform: AbstractPrintPlugin, written from its callers.
package kd.bos.print.core.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;

/**
 * Base of print plug-ins. Printing is not rebuilt: whoever drives a print fires these events
 * with the data it has; the plug-in's answers are read from the events.
 */
public abstract class AbstractPrintPlugin {
    private final Map<String, Object> extParam = new HashMap<>();
    public Map<String, Object> getExtParam() { return extParam; }
    public void loadCustomData(CustomDataLoadEvent evt) { }
    public void beforeLoadData(BeforeLoadDataEvent evt) { }
    public void afterLoadData(AfterLoadDataEvent evt) { }
    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) { }
    public void afterOutputWidget(AfterOutputWidgetEvent evt) { }
    public void endExport(EndExportEvent evt) { }
}
