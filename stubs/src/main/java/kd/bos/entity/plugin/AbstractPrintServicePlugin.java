// Stand-in for the host platform: AbstractPrintServicePlugin, written from its callers.
package kd.bos.entity.plugin;

public class AbstractPrintServicePlugin {
}
