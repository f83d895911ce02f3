// Stand-in for the host platform: BeforeCreateListDataProviderArgs, written from its callers.
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs {
}
