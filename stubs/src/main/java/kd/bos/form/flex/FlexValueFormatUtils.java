// Stand-in for the host platform: FlexValueFormatUtils, written from its callers.
package kd.bos.form.flex;

public class FlexValueFormatUtils {
}
