// Stand-in for the host platform: PWGridCellBo, written from its callers.
package kd.bos.print.core.plugin.event.bo;

public class PWGridCellBo {
}
