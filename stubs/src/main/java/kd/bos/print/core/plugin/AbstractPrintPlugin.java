// Stand-in for the host platform: AbstractPrintPlugin, written from its callers.
package kd.bos.print.core.plugin;

public class AbstractPrintPlugin {
}
