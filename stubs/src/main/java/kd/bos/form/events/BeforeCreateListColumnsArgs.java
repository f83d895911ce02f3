// Stand-in for the host platform: BeforeCreateListColumnsArgs, written from its callers.
package kd.bos.form.events;

public class BeforeCreateListColumnsArgs {
}
