// Stand-in for the host platform: FormViewPluginProxy, written from its callers.
package kd.bos.form.plugin;

public class FormViewPluginProxy {
}
