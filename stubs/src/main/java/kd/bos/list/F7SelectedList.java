// Stand-in for the host platform: F7SelectedList, written from its callers.
package kd.bos.list;

public class F7SelectedList {
}
