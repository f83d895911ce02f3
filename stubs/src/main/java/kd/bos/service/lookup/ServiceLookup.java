// Stand-in for the host platform: ServiceLookup, written from its callers.
package kd.bos.service.lookup;

import kd.bos.service.ServiceFactory;

/** Finds the service of an application (all applications run in the stand-in's one process). */
public class ServiceLookup {
    public static String getServiceAppId(String appId) {
        return appId;
    }

    public static <T> T lookup(Class<T> type, String appId) {
        return ServiceFactory.getService(type);
    }
}
