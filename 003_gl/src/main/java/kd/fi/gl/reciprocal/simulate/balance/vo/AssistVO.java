/*
 * Holds one assist dimension entry: a flex field key, a name, a value source, a display property
 * and a set of Long values, built from the key alone or with every field given.
 */
package kd.fi.gl.reciprocal.simulate.balance.vo;

import java.util.HashSet;
import java.util.Set;

public class AssistVO {
    private String flexField;
    private String name;
    private String valueSource;
    private String dispprop;
    /**
     * Starts as an empty set of capacity 8, so the one-argument constructor yields a usable set;
     * the full constructor and setAssValue store the given reference instead, null included.
     */
    private Set<Long> assValue = new HashSet<>(8);

    public AssistVO(String flexField) {
        this.flexField = flexField;
    }

    public AssistVO(String flexField, String name, String valueSource, String dispprop, Set<Long> assValue) {
        this.flexField = flexField;
        this.name = name;
        this.valueSource = valueSource;
        this.dispprop = dispprop;
        this.assValue = assValue;
    }

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValueSource() {
        return valueSource;
    }

    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }

    public String getDispprop() {
        return dispprop;
    }

    public void setDispprop(String dispprop) {
        this.dispprop = dispprop;
    }

    /**
     * Returns the stored set itself, so adding to it changes this object's values.
     */
    public Set<Long> getAssValue() {
        return assValue;
    }

    public void setAssValue(Set<Long> assValue) {
        this.assValue = assValue;
    }
}
