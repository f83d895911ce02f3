// Stand-in for the host platform: ServiceFactory, written from its callers.
package kd.bos.service;

public enum ServiceFactory {
}
