// Stand-in for the host platform: MapFunction, written from its callers.
package kd.bos.algo;

public class MapFunction {
}
