// Stand-in for the host platform: Operations, written from its callers.
package kd.bos.entity.operate;

/** The operations an entity defines, by type; getAudit is the key of its audit operation (or null). */
public class Operations {
    private String audit;

    public String getAudit() {
        return audit;
    }

    public void setAudit(String audit) {
        this.audit = audit;
    }
}
