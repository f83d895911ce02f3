// Stand-in for the host platform: FieldFormatContext, written from its callers.
package kd.bos.form.field.format;

public class FieldFormatContext {
}
