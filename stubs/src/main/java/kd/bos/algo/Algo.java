// Stand-in for the host platform: Algo, written from its callers.
package kd.bos.algo;

public class Algo {
}
