// Stand-in for the host platform: ListShowParameter, written from its callers.
package kd.bos.list;

public class ListShowParameter {
}
