// Stand-in for the host platform: CodeRuleInfo, written from its callers.
package kd.bos.coderule.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A code rule of an entity (bizObjectId) for one org (orgId 0: every org): its entries make the number; its
 * condition entries (all must match the bill) or enable condition (a serialized filter) say when it applies.
 */
public class CodeRuleInfo {
    private String id;
    private String bizObjectId;
    private long orgId;
    private String enableCondition;
    private List<ConditionEntryInfo> conditionEntry = new ArrayList<>();
    private List<CodeRuleEntryInfo> ruleEntry = new ArrayList<>();
    private boolean isNonBreak;
    private boolean isModifiable = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public void setBizObjectId(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getEnableCondition() {
        return enableCondition;
    }

    public void setEnableCondition(String enableCondition) {
        this.enableCondition = enableCondition;
    }

    public List<ConditionEntryInfo> getConditionEntry() {
        return conditionEntry;
    }

    public void setConditionEntry(List<ConditionEntryInfo> conditionEntry) {
        this.conditionEntry = conditionEntry;
    }

    public List<CodeRuleEntryInfo> getRuleEntry() {
        return ruleEntry;
    }

    public void setRuleEntry(List<CodeRuleEntryInfo> ruleEntry) {
        this.ruleEntry = ruleEntry;
    }

    public boolean getIsNonBreak() {
        return isNonBreak;
    }

    public void setIsNonBreak(boolean isNonBreak) {
        this.isNonBreak = isNonBreak;
    }

    public boolean getIsModifiable() {
        return isModifiable;
    }

    public void setIsModifiable(boolean isModifiable) {
        this.isModifiable = isModifiable;
    }
}
