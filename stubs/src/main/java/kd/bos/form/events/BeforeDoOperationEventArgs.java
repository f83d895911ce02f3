// Stand-in for the host platform: BeforeDoOperationEventArgs, written from its callers.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
}
