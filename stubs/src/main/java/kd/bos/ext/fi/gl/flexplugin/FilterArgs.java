// Stand-in for the host platform: FilterArgs, written from its callers.
package kd.bos.ext.fi.gl.flexplugin;

import java.util.List;
import java.util.Set;

/** What a custom flex filter filters for: the org, the bank orgs, the currencies and where it is shown. */
public class FilterArgs {
    private Long orgId;
    private Set<Long> bankOrgIds;
    private List<Long> curIds;
    private SourceType sourceType;

    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Set<Long> getBankOrgIds() { return bankOrgIds; }
    public void setBankOrgIds(Set<Long> bankOrgIds) { this.bankOrgIds = bankOrgIds; }
    public List<Long> getCurIds() { return curIds; }
    public void setCurIds(List<Long> curIds) { this.curIds = curIds; }
    public SourceType getSourceType() { return sourceType; }
    public void setSourceType(SourceType sourceType) { this.sourceType = sourceType; }
}
