// Stand-in for the host platform: CommonFilterColumn, written from its callers.
package kd.bos.filter;

public class CommonFilterColumn {
}
