// Stand-in for the host platform: OnGetControlArgs, written from its callers.
package kd.bos.form.events;

public class OnGetControlArgs {
}
