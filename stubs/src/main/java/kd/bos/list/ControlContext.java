// Stand-in for the host platform: ControlContext, written from its callers.
package kd.bos.list;

public class ControlContext {
}
