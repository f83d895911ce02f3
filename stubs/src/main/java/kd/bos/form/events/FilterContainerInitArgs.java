// Stand-in for the host platform: FilterContainerInitArgs, written from its callers.
package kd.bos.form.events;

public class FilterContainerInitArgs {
}
