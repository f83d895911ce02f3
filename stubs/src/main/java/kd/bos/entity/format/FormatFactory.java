// Stand-in for the host platform: FormatFactory, written from its callers.
package kd.bos.entity.format;

public class FormatFactory {
}
