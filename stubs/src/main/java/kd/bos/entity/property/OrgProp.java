// Stand-in for the host platform: OrgProp, written from its callers.
package kd.bos.entity.property;

/** A reference to an organization; orgFunc is the business function (tree type) its choices come from. */
public class OrgProp extends BasedataProp {
    private String orgFunc;

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
