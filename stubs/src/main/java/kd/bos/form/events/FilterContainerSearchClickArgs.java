// Stand-in for the host platform: FilterContainerSearchClickArgs, written from its callers.
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
}
