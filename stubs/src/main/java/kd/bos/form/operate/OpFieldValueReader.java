// Stand-in for the host platform: OpFieldValueReader, written from its callers.
package kd.bos.form.operate;

public class OpFieldValueReader {
}
