// Stand-in for the host platform: LoadCustomControlMetasArgs, written from its callers.
package kd.bos.form.events;

public class LoadCustomControlMetasArgs {
}
