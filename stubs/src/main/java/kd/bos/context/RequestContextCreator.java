// Stand-in for the host platform: RequestContextCreator, written from its callers.
package kd.bos.context;

/** Makes the context a pooled task runs under: a copy of the caller's. */
public class RequestContextCreator {
    public static RequestContext createForThreadPool() {
        return RequestContext.getOrCreate().copy();
    }
}
