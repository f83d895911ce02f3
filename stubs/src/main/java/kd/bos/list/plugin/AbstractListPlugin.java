// Stand-in for the host platform: AbstractListPlugin, written from its callers.
package kd.bos.list.plugin;

public class AbstractListPlugin {
}
