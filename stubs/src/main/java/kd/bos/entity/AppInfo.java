// Stand-in for the host platform: AppInfo, written from its callers.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An application: the stand-in uses its number as its id and has no display names. */
public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return null;
    }
}
