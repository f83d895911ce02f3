// Stand-in for the host platform: PluginProxy, written from its callers.
package kd.bos.extplugin;

public class PluginProxy<T> {
}
