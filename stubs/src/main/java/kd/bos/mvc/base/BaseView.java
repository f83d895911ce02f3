// Stand-in for the host platform: BaseView, written from its callers.
package kd.bos.mvc.base;

public class BaseView {
}
