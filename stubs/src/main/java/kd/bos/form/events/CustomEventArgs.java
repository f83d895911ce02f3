// Stand-in for the host platform: CustomEventArgs, written from its callers.
package kd.bos.form.events;

public class CustomEventArgs {
}
