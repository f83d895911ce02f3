// Stand-in for the host platform: AbstractFormPlugin, written from its callers.
package kd.bos.form.plugin;

public class AbstractFormPlugin {
}
