// Stand-in for the host platform: AfterDoOperationEventArgs, written from its callers.
package kd.bos.form.events;

public class AfterDoOperationEventArgs {
}
