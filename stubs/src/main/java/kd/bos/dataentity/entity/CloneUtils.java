// Stand-in for the host platform: CloneUtils, written from its callers.
package kd.bos.dataentity.entity;

public class CloneUtils {
}
