// Stand-in for the host platform: ChangeData, written from its callers.
package kd.bos.entity.datamodel.events;

public class ChangeData {
}
