// Stand-in for the host platform: AppMetadataCache, written from its callers.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return EntityMetadataCache.getAppInfo(appNumber);
    }
}
