// Stand-in for the host platform: SaveServiceHelper, written from its callers.
package kd.bos.servicehelper.operation;

public class SaveServiceHelper {
}
