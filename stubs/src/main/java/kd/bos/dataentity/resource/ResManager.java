// Stand-in for the host platform: ResManager, written from its callers.
package kd.bos.dataentity.resource;

public class ResManager {
}
