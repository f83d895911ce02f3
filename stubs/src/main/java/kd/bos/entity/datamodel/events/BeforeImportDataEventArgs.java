// Stand-in for the host platform: BeforeImportDataEventArgs, written from its callers.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BeforeImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private boolean cancel;
    private final Map<Integer, List<String>> cancelMessages = new TreeMap<>();
    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) { super(source); this.sourceData = sourceData; }
    public Map<String, Object> getSourceData() { return sourceData; }
    private boolean checkImportable = true;
    public void setCheckImportable(boolean checkImportable) { this.checkImportable = checkImportable; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
    public void setCancelMessages(int startIndex, int endIndex, List<String> messages) { cancelMessages.put(startIndex, messages); }
    public Map<Integer, List<String>> getCancelMessages() { return cancelMessages; }
}
