/*
 * Plain mutable holder for one tree node: its id, its parent's id, number, long number, name,
 * level and leaf flag. The parent is kept only as an id, not as a reference, so links between
 * nodes come from matching parent to id.
 */
package kd.fi.gl.report.assistbalance.model;

/**
 * A node of the category or org tree the assist balance report groups assist values under.
 */
public class AssistTreeCategoryVO {

    private Long id;
    private Long parent;
    private String number;
    private String name;
    private String longNumber;
    private Integer level;
    /**
     * Starts as FALSE rather than null, but setIsLeaf stores whatever it is given, null included.
     */
    private Boolean isLeaf = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(Boolean isLeaf) {
        this.isLeaf = isLeaf;
    }
}
