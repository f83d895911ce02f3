// Stand-in for the host platform: ServiceFactory, written from its callers.
package kd.bos.ext.fi.servicehelper;

public enum ServiceFactory {
}
