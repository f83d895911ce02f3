// Stand-in for the host platform: DecimalListColumn, written from its callers.
package kd.bos.list;

public class DecimalListColumn {
}
