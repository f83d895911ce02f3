// Stand-in for the host platform: IPageCache, written from its callers.
package kd.bos.form;

public class IPageCache {
}
