// Stand-in for the host platform: Operations, written from its callers.
package kd.bos.entity.operate;

public class Operations {
}
