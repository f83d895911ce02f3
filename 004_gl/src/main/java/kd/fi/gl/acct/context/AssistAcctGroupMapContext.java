/*
 * Cache from an assist-group key set to its AcctMapContext, plus a group counter that callers
 * advance with autoIncrease and read back with getSize.
 */
package kd.fi.gl.acct.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * @description 辅助组缓存 包含 辅助组 -> AcctMapContext
 */
public class AssistAcctGroupMapContext {

    /** size 辅助组个数*/
    private int size;

    private Map<Set<String>, AcctMapContext> groupMap = new HashMap<>(16);

    public AssistAcctGroupMapContext() {
        size = 0;
    }

    public Map<Set<String>, AcctMapContext> getGroupMap() {
        return groupMap;
    }

    public void setGroupMap(Map<Set<String>, AcctMapContext> groupMap) {
        this.groupMap = groupMap;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Before dropping the entries, each key set and each AcctMapContext is emptied in place. Any
     * references held elsewhere therefore see them empty too. size returns to 0.
     */
    public void clear() {
        this.size = 0;
        if (null != groupMap) {
            for (Map.Entry<Set<String>, AcctMapContext> entry : groupMap.entrySet()) {
                entry.getKey().clear();
                entry.getValue().clear();
            }
            groupMap.clear();
        }
    }

    public void autoIncrease() {
        this.size++;
    }
}
