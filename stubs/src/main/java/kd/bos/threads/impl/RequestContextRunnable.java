// Stand-in for the host platform: RequestContextRunnable, written from its callers.
package kd.bos.threads.impl;

public class RequestContextRunnable {
}
