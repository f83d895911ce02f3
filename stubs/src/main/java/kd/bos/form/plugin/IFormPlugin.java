// Stand-in for the host platform: IFormPlugin, written from its callers.
package kd.bos.form.plugin;

public class IFormPlugin {
}
