// Stand-in for the host platform: RequestContextCreator, written from its callers.
package kd.bos.context;

public class RequestContextCreator {
}
