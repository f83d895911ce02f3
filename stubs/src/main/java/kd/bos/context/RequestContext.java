// Stand-in for the host platform: RequestContext, written from its callers.
package kd.bos.context;

public class RequestContext {
}
