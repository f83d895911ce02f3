package kd.fi.gl.balancecarryover;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 辅助核算差异: how the assist dimensions of a balance's account differ between the balance and the account
 * version it is carried over to (flex fields): must-input dimensions added, dimensions deleted, and tree
 * base data dimensions that now take leaf values only.
 */
public class AssistDifferentMsgContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private Set<String> addMustInputAssists = new HashSet<>();
    private Set<String> deleteAssists = new HashSet<>();
    private Set<String> treeBaseAddLeaf = new HashSet<>();

    public Set<String> getAddMustInputAssists() {
        return addMustInputAssists;
    }

    public void setAddMustInputAssists(Set<String> addMustInputAssists) {
        this.addMustInputAssists = addMustInputAssists;
    }

    public Set<String> getDeleteAssists() {
        return deleteAssists;
    }

    public void setDeleteAssists(Set<String> deleteAssists) {
        this.deleteAssists = deleteAssists;
    }

    public Set<String> getTreeBaseAddLeaf() {
        return treeBaseAddLeaf;
    }

    public void setTreeBaseAddLeaf(Set<String> treeBaseAddLeaf) {
        this.treeBaseAddLeaf = treeBaseAddLeaf;
    }
}
