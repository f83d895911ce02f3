// Stand-in for the host platform: CommonBaseDataFilterColumn, written from its callers.
package kd.bos.filter;

public class CommonBaseDataFilterColumn {
}
