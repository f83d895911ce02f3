// Stand-in for the host platform: HyperLinkClickArgs, written from its callers.
package kd.bos.form.events;

public class HyperLinkClickArgs {
}
