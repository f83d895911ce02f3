// Stand-in for the host platform: AbstractColumnDesc, written from its callers.
package kd.bos.entity.list.column;

public class AbstractColumnDesc {
}
