// Stand-in for the host platform: AbstractTreeListPlugin, written from its callers.
package kd.bos.list.plugin;

public class AbstractTreeListPlugin {
}
