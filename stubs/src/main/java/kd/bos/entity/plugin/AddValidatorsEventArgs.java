// Stand-in for the host platform: AddValidatorsEventArgs, written from its callers.
package kd.bos.entity.plugin;

public class AddValidatorsEventArgs {
}
