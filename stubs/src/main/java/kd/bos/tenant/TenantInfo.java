// Stand-in for the host platform: TenantInfo, written from its callers.
package kd.bos.tenant;

/** The current tenant's id and name. */
public class TenantInfo {
    private final String id;
    private final String name;

    public TenantInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
