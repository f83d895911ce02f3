// Stand-in for the host platform: PreOpenFormEventArgs, written from its callers.
package kd.bos.form.events;

public class PreOpenFormEventArgs {
}
