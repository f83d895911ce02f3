// Stand-in for the host platform: CodeRulePlugin, written from its callers.
package kd.bos.form.plugin;

public class CodeRulePlugin {
}
