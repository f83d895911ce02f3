// Stand-in for the host platform: FlexColumnDesc, written from its callers.
package kd.bos.entity.list.column;

public class FlexColumnDesc {
}
