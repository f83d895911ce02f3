// Stand-in for the host platform: Field, written from its callers.
package kd.bos.algo;

public class Field {
}
