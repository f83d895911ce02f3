// Stand-in for the host platform: DispatchService, written from its callers.
package kd.bos.service;

/** Calls a service of another application by name. */
public interface DispatchService {
    Object invoke(String factoryName, String serviceName, String methodName, Object... args);
}
