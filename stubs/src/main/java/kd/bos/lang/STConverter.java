// Stand-in for the host platform: STConverter, written from its callers.
package kd.bos.lang;

public class STConverter {
}
