// Stand-in for the host platform: MessageBoxOptions, written from its callers.
package kd.bos.form;

public class MessageBoxOptions {
}
