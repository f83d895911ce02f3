/*
 * Mutable holder for four fields: assEntity, assval, asstypeName and assvalName. The
 * three-argument constructor leaves assvalName unset, so it has to be filled through setAssvalName
 * before toString prints a real value.
 */
package kd.fi.gl.reciprocal;

public class AssistTypeValue {

    private String assEntity;
    private Long assval;
    private String asstypeName;
    private String assvalName;

    public AssistTypeValue() {
    }

    /**
     * assvalName stays null here.
     */
    public AssistTypeValue(String assEntity, Long assval, String asstypeName) {
        this.assEntity = assEntity;
        this.assval = assval;
        this.asstypeName = asstypeName;
    }

    public String getAssEntity() {
        return assEntity;
    }

    public void setAssEntity(String assEntity) {
        this.assEntity = assEntity;
    }

    public Long getAssval() {
        return assval;
    }

    public void setAssval(Long assval) {
        this.assval = assval;
    }

    public String getAsstypeName() {
        return asstypeName;
    }

    public void setAsstypeName(String asstypeName) {
        this.asstypeName = asstypeName;
    }

    public String getAssvalName() {
        return assvalName;
    }

    public void setAssvalName(String assvalName) {
        this.assvalName = assvalName;
    }

    @Override
    public String toString() {
        // String concatenation prints any null field as "null", for example "name:null" when
        // assvalName was never set.
        return asstypeName + ":" + assvalName;
    }
}
