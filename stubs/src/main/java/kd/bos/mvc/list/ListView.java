// Stand-in for the host platform: ListView, written from its callers.
package kd.bos.mvc.list;

public class ListView {
}
