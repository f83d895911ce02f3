// Stand-in for the host platform: IFrame, written from its callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.IFrameMessage;

public class IFrame extends Control {
    private final List<IFrameMessage> messages = new ArrayList<>();
    public void postMessage(IFrameMessage message) { messages.add(message); }
    public List<IFrameMessage> getMessages() { return messages; }
}
