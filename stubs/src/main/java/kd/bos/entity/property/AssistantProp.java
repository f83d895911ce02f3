// Stand-in for the host platform: AssistantProp, written from its callers.
package kd.bos.entity.property;

/** A reference to an assistant-data item of one assistant type. */
public class AssistantProp extends BasedataProp {
    private String asstTypeId;

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
