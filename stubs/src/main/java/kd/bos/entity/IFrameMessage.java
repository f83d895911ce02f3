// Stand-in for the host platform: IFrameMessage, written from its callers.
package kd.bos.entity;

/** A message posted to an embedded page. */
public class IFrameMessage {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
