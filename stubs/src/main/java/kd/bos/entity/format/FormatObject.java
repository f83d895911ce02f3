// Stand-in for the host platform: FormatObject, written from its callers.
package kd.bos.entity.format;

public class FormatObject {
}
