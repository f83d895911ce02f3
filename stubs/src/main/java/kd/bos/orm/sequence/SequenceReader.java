// Stand-in for the host platform: SequenceReader, written from its callers.
package kd.bos.orm.sequence;

public class SequenceReader {
}
